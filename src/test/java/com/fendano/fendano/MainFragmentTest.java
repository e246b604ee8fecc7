/*
 * Tests the Facebook login in MainFragment. It checks that the LoginButton is bound to the
 * fragment, and that the facebookLogin preference starts the Facebook login activity and is then
 * cleared. It also checks that a cancelled result reopens MainActivity and that each call with a
 * cached token sends a Graph /me request. Requests are counted from the Facebook SDK's request
 * log, which only fills once debug mode and REQUESTS logging are switched on.
 */
package com.fendano.fendano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class MainFragmentTest extends PhoneSetup {
    /**
     * MainActivity hosts the fragment in its R.id.fragment container.
     */
    private static MainFragment fragment(ActivityController<MainActivity> main) {
        return (MainFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Counts logged requests whose message contains the /me endpoint.
     */
    private long graphRequests() {
        return ShadowLog.getLogsForTag("FacebookSDK.Request").stream().filter(l -> l.msg.contains("/me?")).count();
    }

    @Test
    public void loginButtonAndFlagStartFacebookLoginAndCancelReopensLogin() {
        prefs.edit().putBoolean("facebookLogin", true).commit();
        MainFragment fragment = fragment(Robolectric.buildActivity(MainActivity.class).setup());
        assertSame(fragment, ((LoginButton) fragment.getView().findViewById(R.id.btn_fb_log_in)).getFragment());
        assertFalse(prefs.getBoolean("facebookLogin", true));
        assertEquals("com.facebook.FacebookActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Delivers the login flow's request code with a cancelled result, as the SDK's activity
        // would.
        fragment.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cachedTokenSendsOneGraphRequestAndRetriesAfterGraphError() throws Exception {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainFragment fragment = fragment(main);
        // The token expires one hour (3600000 ms) from now.
        AccessToken token = new AccessToken("token", app.getString(R.string.facebook_app_id), "1001",
                Arrays.asList("email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000), new Date(), new Date());
        AccessToken.setCurrentAccessToken(token);
        main.pause().resume();
        // The call hides the login controls until bActiveFbApiRequest turns false.
        fragment.apiHttpJsonRequest(token);
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.btn_log_in).getVisibility());
        await(() -> !prefs.getBoolean("bActiveFbApiRequest", true));
        // Exactly one /me request after the resume and the call, and the login button is visible
        // again.
        assertEquals(1, graphRequests());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.btn_log_in).getVisibility());
        // A second call sends a new request, so an answer that ended the first one does not stop
        // retries.
        fragment.apiHttpJsonRequest(token);
        await(() -> graphRequests() == 2);
        // Clears the static current token so it does not carry over into other tests.
        AccessToken.setCurrentAccessToken(null);
    }
}
