// Stand-in for GCM's GoogleCloudMessaging (no registry serves play-services-gcm): the scope name.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
