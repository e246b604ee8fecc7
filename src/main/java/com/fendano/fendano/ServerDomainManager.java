/*
 * Reads the list of server domains from the app's string-array resources.
 */
package com.fendano.fendano;

import android.content.Context;

public class ServerDomainManager {
    public static String[] getServerDomains(Context context) {
        String[] aServerDomains = context.getResources().getStringArray(R.array.server_domains);
        return aServerDomains;
    }
}
