/*
 * Drives CrossWalkWebView under Robolectric. It covers opening pages from the login screen's
 * sign-up and forgot-password controls, back navigation, a launcher start outside the task root,
 * session cookie injection, link routing through the view's resource client, and resuming a
 * notification page. Loads and injected scripts are checked by counting exact messages under the
 * XWalkView log tag. The open and view helpers are static so JsInterfaceTest can reuse them.
 */
package com.fendano.fendano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class CrossWalkWebViewTest extends PhoneSetup {
    /**
     * setup runs the whole startup lifecycle, so the returned controller holds a resumed, visible
     * activity.
     */
    static ActivityController<CrossWalkWebView> open(Intent intent) {
        return Robolectric.buildActivity(CrossWalkWebView.class, intent).setup();
    }

    static XWalkView view(ActivityController<CrossWalkWebView> web) {
        return (XWalkView) web.get().findViewById(R.id.xwalkWebView);
    }

    /**
     * Concatenates serverDomain and a path resource with no separator added.
     */
    private String page(int path) {
        return app.getString(R.string.serverDomain) + app.getString(path);
    }

    /**
     * Counts every matching message logged so far in the test, so later assertions expect running
     * totals, not deltas.
     */
    private long logged(String message) {
        return ShadowLog.getLogsForTag("XWalkView").stream().filter(l -> l.msg.equals(message)).count();
    }

    /**
     * Builds a fresh MainActivity, clicks the control and returns the intent it started, or null
     * if none started.
     */
    private Intent opened(int control) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(control).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void signUpAndForgotPasswordOpenTheirPagesAndBackReturnsToLogin() {
        // Each pair is a login-screen control id and the string resource of the page that control
        // should open.
        for (int[] control : new int[][]{{R.id.btn_sign_up, R.string.signUpUrl}, {R.id.textViewForgotPass, R.string.forgotPassUrl}}) {
            Intent intent = opened(control[0]);
            assertEquals(page(control[1]), intent.getStringExtra("Url"));
            ActivityController<CrossWalkWebView> web = open(intent);
            assertEquals(page(control[1]), view(web).getUrl());
            // Back from a page opened from the login screen starts MainActivity again.
            web.get().onBackPressed();
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // A dashboard page opened directly behaves differently: back goes to the home screen,
        // which shows up as an intent with the HOME category.
        ActivityController<CrossWalkWebView> web = open(new Intent(app, CrossWalkWebView.class).putExtra("Url", page(R.string.dashUrl)));
        web.get().onBackPressed();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void launcherStartOutsideTaskRootFinishes() {
        ActivityController<CrossWalkWebView> web = Robolectric.buildActivity(CrossWalkWebView.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Marking the activity as not the task root before create sends the launcher intent down
        // the branch that finishes it inside onCreate.
        shadowOf(web.get()).setIsTaskRoot(false);
        assertTrue(web.create().get().isFinishing());
        // Android throws SuperNotCalledException when onCreate leaves this false.
        assertTrue(ReflectionHelpers.<Boolean>getField(web.get(), "mCalled"));
    }

    @Test
    public void webViewLoadsPageWithSessionCookieAndHandlesLinks() {
        String dash = page(R.string.dashUrl);
        ActivityController<CrossWalkWebView> web = open(new Intent(app, CrossWalkWebView.class)
                .putExtra("Url", dash).putExtra("PHPSESSID", "abc"));
        XWalkView view = view(web);
        assertEquals(dash, view.getUrl());
        assertTrue(CookieManager.getInstance().getCookie(dash).contains("PHPSESSID=abc"));
        // The foreground trigger has been injected once after the first load.
        assertEquals(1, logged("script $('body').trigger('app_foreground');"));

        // The resource client is read from the view's private field so its callbacks can be called
        // directly.
        XWalkResourceClient client = ReflectionHelpers.getField(view, "resourceClient");
        // A foreign host is intercepted (true) and handed to an ACTION_VIEW intent with the same
        // url.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://elsewhere.example/help"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://elsewhere.example/help", browser.getDataString());

        // A serverDomain page is not intercepted (false), stays in the view, and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(view, page(R.string.signUpUrl)));
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Load error code -2 shows the connection toast and reloads, so the dashboard's load count
        // reaches 2.
        client.onReceivedLoadError(view, -2, "offline", dash);
        assertEquals(app.getString(R.string.internetConnectionError), ShadowToast.getTextOfLatestToast());
        assertEquals(2, logged("load " + dash));

        // The login url is intercepted: the web view finishes and starts MainActivity.
        assertTrue(client.shouldOverrideUrlLoading(view, page(R.string.loginUrl)));
        assertTrue(web.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resumeLoadsNotificationPageAndTriggersForeground() {
        ActivityController<CrossWalkWebView> web = open(new Intent(app, CrossWalkWebView.class)
                .putExtra("notification", true).putExtra("Url", "http://elsewhere.example/page/5"));
        assertEquals(app.getString(R.string.serverDomain) + "page/5", view(web).getUrl());
        // After pause and resume, exactly one load line names the rewritten url and the foreground
        // script count reaches two.
        web.pause().resume();
        assertEquals(1, logged("load " + app.getString(R.string.serverDomain) + "page/5"));
        assertEquals(2, logged("script $('body').trigger('app_foreground');"));
    }
}
