/*
 * Checks MainActivity's login screen against the server started in PhoneSetup. It covers control
 * visibility, manual login and its error paths, automatic login from stored credentials, the
 * logout flag, and opening notification and link urls. Login answers arrive through OkHttp off the
 * main thread, so tests wait with await, which drains the main looper until a started activity or
 * toast appears. Stored passwords are written and read as Base64 of DESede, using TripleDESTest
 * directly, the same form the app keeps in preferences.
 */
package com.fendano.fendano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends PhoneSetup {
    /**
     * These six login controls are shown and hidden together, so every visibility check covers all
     * of them.
     */
    private static final int[] CONTROLS = {R.id.editTextEmail, R.id.editTextPassword, R.id.btn_log_in,
            R.id.btn_fb_log_in, R.id.textViewForgotPass, R.id.btn_sign_up};

    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity launch() {
        // Uses the package's launch intent so the test enters the activity the way the launcher
        // does.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private void assertControls(MainActivity activity, int visibility) {
        for (int id : CONTROLS) {
            assertEquals(visibility, activity.findViewById(id).getVisibility());
        }
    }

    private void logIn(MainActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.btn_log_in).performClick();
    }

    /**
     * The one-element array lets the lambda keep the intent it pops, because
     * getNextStartedActivity removes it. The intent must be for CrossWalkWebView.
     */
    private Intent awaitWebView() throws Exception {
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(CrossWalkWebView.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private void awaitToast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Writes the username and password keys the activity reads for automatic login, with the
     * password encrypted and then Base64 encoded.
     */
    private void storeCredentials(String email, String password) throws Exception {
        prefs.edit().putString("username", email).putString("password",
                Base64.encodeToString(new TripleDESTest().encrypt(password), Base64.DEFAULT)).commit();
    }

    @Test
    public void launcherShowsLoginControls() {
        MainActivity activity = launch();
        assertControls(activity, View.VISIBLE);
        // The progress bar starts INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar_fragment).getVisibility());
    }

    @Test
    public void manualLoginOpensWebViewAndStoresCredentials() throws Exception {
        String userId = server.addAccount("ann@example.com", "s3cret", null);
        // A mixed-case email still logs in, and the username stored afterwards is the lowercase
        // form.
        logIn(launch(), "Ann@example.com", "s3cret");
        Intent web = awaitWebView();
        // The web view gets the dashboard url and a session id, and the server's user id is saved
        // under user_id.
        assertEquals(app.getString(R.string.serverDomain) + app.getString(R.string.dashUrl), web.getStringExtra("Url"));
        assertNotNull(web.getStringExtra("PHPSESSID"));
        assertEquals(userId, prefs.getString("user_id", null));
        assertEquals("ann@example.com", prefs.getString("username", null));
        assertEquals("s3cret", new TripleDESTest().decrypt(Base64.decode(prefs.getString("password", null), Base64.DEFAULT)));
    }

    @Test
    public void manualLoginErrorsToastAndShowControls() throws Exception {
        server.addAccount("ann@example.com", "s3cret", null);
        MainActivity activity = launch();
        logIn(activity, "ann@example.com", "wrong");
        awaitToast("Wrong e-mail or password");
        assertControls(activity, View.VISIBLE);

        // An empty password gives the no-credentials toast instead of the server's error text.
        logIn(activity, "ann@example.com", "");
        awaitToast(app.getString(R.string.noCredentialsSuppliedError));

        // With the server stopped the request fails: the connection toast shows, the controls come
        // back, and no web view starts.
        server.stop();
        logIn(activity, "ann@example.com", "s3cret");
        awaitToast(app.getString(R.string.internetConnectionError));
        assertControls(activity, View.VISIBLE);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A bare HTTP server on serverDomain's port answers 502 with HTML. That reply is not JSON
        // and must also give the connection toast.
        HttpServer html = HttpServer.create(new InetSocketAddress("localhost", Uri.parse(app.getString(R.string.serverDomain)).getPort()), 0);
        html.createContext("/", exchange -> { exchange.sendResponseHeaders(502, 0); exchange.getResponseBody().write("<html>Bad gateway</html>".getBytes()); exchange.close(); });
        html.start();
        // Clears the toast left by the stopped-server case, so the wait cannot match that older
        // toast.
        ShadowToast.reset();
        logIn(activity, "ann@example.com", "s3cret");
        try {
            awaitToast(app.getString(R.string.internetConnectionError));
        } finally {
            html.stop(0);
        }
        assertControls(activity, View.VISIBLE);
        // The progress bar is hidden again after the failure.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar_fragment).getVisibility());
    }

    @Test
    public void resumeLogsInWithStoredCredentials() throws Exception {
        server.addAccount("ann@example.com", "s3cret", null);
        storeCredentials("ann@example.com", "s3cret");
        launch();
        Intent web = awaitWebView();
        assertEquals(app.getString(R.string.serverDomain) + app.getString(R.string.dashUrl), web.getStringExtra("Url"));
    }

    @Test
    public void logoutFlagClearsPasswordAndShowsControls() throws Exception {
        server.addAccount("ann@example.com", "s3cret", null);
        storeCredentials("ann@example.com", "s3cret");
        prefs.edit().putBoolean("logout", true).commit();
        MainActivity activity = launch();
        // The logout flag replaces the stored password with the encryption of an empty string and
        // resets the flag to false.
        assertEquals(Base64.encodeToString(new TripleDESTest().encrypt(""), Base64.DEFAULT), prefs.getString("password", null));
        assertEquals(false, prefs.getBoolean("logout", true));
        assertControls(activity, View.VISIBLE);
        // Waits, then drains the main looper, so any login the resume might have started would
        // have surfaced; none may start a web view.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationAndServerLinksOpenTheirPage() throws Exception {
        server.addAccount("ann@example.com", "s3cret", null);
        storeCredentials("ann@example.com", "s3cret");
        String domain = app.getString(R.string.serverDomain);
        // An sUrl extra, as a notification tap sends, is joined to serverDomain, and the web view
        // intent is marked with notification true.
        launch(new Intent(app, MainActivity.class).putExtra("sUrl", "page/7"));
        Intent web = awaitWebView();
        assertEquals(domain + "page/7", web.getStringExtra("Url"));
        assertEquals(true, web.getBooleanExtra("notification", false));

        // A VIEW link on serverDomain opens that same url.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(domain + "page/9")));

        web = awaitWebView();
        assertEquals(domain + "page/9", web.getStringExtra("Url"));

        // A VIEW link to another host falls back to the dashboard url.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://elsewhere.example/page/9")));

        web = awaitWebView();
        assertEquals(domain + app.getString(R.string.dashUrl), web.getStringExtra("Url"));
    }
}
