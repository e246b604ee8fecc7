/*
 * Before each test it fetches the Robolectric application, gives the package a signature, grants
 * the listed permissions, starts AppServer and opens the preferences file named after the package.
 * After each test it stops the server. Subclasses share the resulting app, server and prefs
 * fields.
 */
package com.fendano.fendano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.fendano.server.AppServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's part for the tests and the start: a signed package with its install-time
 *  permissions, and the server stand-in at serverDomain. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneSetup {
    protected Application app;
    protected AppServer server;
    protected SharedPreferences prefs;

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        server = new AppServer(app);
        // Mode 0 is MODE_PRIVATE; the tests read the values the app writes, so this is the same
        // file the app uses.
        prefs = app.getSharedPreferences(app.getPackageName(), 0);
    }

    @After
    public void tearDownPhone() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as OkHttp's answers arrive. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 seconds, draining the main looper between checks so
        // posted callbacks run. The condition is checked once before the first idle.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
