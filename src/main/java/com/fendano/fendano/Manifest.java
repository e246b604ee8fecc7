/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.fendano.fendano;

public final class Manifest
{
    public final static class permission
    {
        public final static java.lang.String C2D_MESSAGE = "com.fendano.cockatiel.permission.C2D_MESSAGE";
    }
}
