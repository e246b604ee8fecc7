// Stand-in for Crosswalk's preferences (no registry serves Crosswalk): the stand-in view runs no
// script and has no debugger, so the values set change nothing.
package org.xwalk.core;

public class XWalkPreferences {
    public static void setValue(String key, boolean enabled) {
    }
}
