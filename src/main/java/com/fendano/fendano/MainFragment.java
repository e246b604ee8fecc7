/*
 * Runs the login screen, sends a Facebook login to the server, and opens the server's answer in
 * the web view. onResume either starts apiHttpJsonRequest with a saved access token or shows the
 * login controls, and the login button's mCallback sends a fresh token down the same path.
 * apiHttpJsonRequest fetches the Graph profile and posts it with the token. It then stores the
 * returned user_id and launches CrossWalkWebView with the chosen URL and cookie extras. All
 * methods share one SharedPreferences file named after the package, holding the keys
 * bManualLoginAttempt, facebookLogin, bActiveFbApiRequest and user_id.
 */
package com.fendano.fendano;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Lifecycle order matters: onCreate initialises the SDK and callback manager, and onViewCreated
 * wires the login button to them. onActivityResult must forward results to mCallbackManager, or
 * mCallback never fires.
 */
public class MainFragment extends Fragment {

    /**
     * Tag passed to LogWrapper.Logger on every log line of this fragment.
     */
    private String TAG = "FRAGMENT";
    /**
     * Created in onCreate; routes login activity results from onActivityResult to mCallback, which
     * onViewCreated registers on the login button.
     */
    private CallbackManager mCallbackManager;
    /**
     * Token tracker started in onCreate and stopped in onDestroy; the handler set there is empty,
     * so a token change triggers nothing in this class.
     */
    public AccessTokenTracker tokenTracker;
    /**
     * Profile tracker with the same start and stop points and an empty handler.
     */
    public ProfileTracker profileTracker;

    /**
     * Resets the manual-login flag, creates the callback manager and starts both trackers;
     * onResume reads the flag reset here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogWrapper.Logger(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The SDK is initialised before CallbackManager and the trackers are created, since they
        // rely on it.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        // The package name doubles as the preferences file name; every method here opens the same
        // file.
        String sPrefUsername = getActivity().getPackageName();
        SharedPreferences settings = getActivity().getSharedPreferences(sPrefUsername, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Reset on every creation, so onResume shows the controls when no token exists unless
        // something sets the flag again before then.
        editor.putBoolean("bManualLoginAttempt", false);
        // commit writes synchronously, so the value is stored before onResume reads it.
        editor.commit();

        mCallbackManager = CallbackManager.Factory.create();

        //FACEBOOK ACCESS and PROFILE TRACKER
        tokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {

            }
        };
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {

            }
        };

        // Tracking runs until onDestroy stops it; the start and stop calls must stay paired.
        tokenTracker.startTracking();
        profileTracker.startTracking();

    }

    /**
     * Pairs with activateApp in onResume so app event logging sees the app leave the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(getActivity().getBaseContext());
    }

    /**
     * Each resume has three possible outcomes. A saved token starts the server login; with no
     * token, the controls are shown unless a manual login is flagged. A pending facebookLogin flag
     * starts the Facebook login dialog.
     */
    @Override
    public void onResume() {
        LogWrapper.Logger(TAG, "onResume");
        super.onResume();

        AppEventsLogger.activateApp(getActivity().getBaseContext());
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        try {
            if (accessToken != null) {
                LogWrapper.Logger(TAG, "onResume accessToken is not null");

                // The bActiveFbApiRequest guard inside makes this a no-op if a request started
                // from login success is still running.
                apiHttpJsonRequest(accessToken);

            } else {
                LogWrapper.Logger(TAG, "access token is null");
                //login with xml layout or sign out
                String sPrefUsername = getActivity().getApplicationContext().getPackageName();

                SharedPreferences settings = getActivity().getSharedPreferences(
                        sPrefUsername, Context.MODE_PRIVATE);

                // A missing key reads as false, so the controls are shown by default.
                Boolean bManualLoginAttempt = settings.getBoolean("bManualLoginAttempt", false);
                if (bManualLoginAttempt == false) {
                    LogWrapper.Logger(TAG, "SHOW");
                    showControls();
                }
            }
        } catch (Exception e) {
            // Failures in either branch are only logged; the facebookLogin check below still runs.
            LogWrapper.Logger(TAG, "onResume exception " + e);
        }

        String sPrefUsername = getActivity().getApplicationContext().getPackageName();

        SharedPreferences settings = getActivity().getSharedPreferences(
                sPrefUsername, Context.MODE_PRIVATE);

        // One-shot flag set outside this class: it is cleared before the login starts, so a later
        // resume does not open the login again.
        Boolean bExtraFbLogin = settings.getBoolean("facebookLogin", false);
        if (bExtraFbLogin == true) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("facebookLogin", false);
            editor.commit();
            LogWrapper.Logger(TAG, "login with read permissions from sign up page.");

            // Passing the fragment makes the login result arrive in this fragment's
            // onActivityResult and so reach mCallback.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogWrapper.Logger(TAG, "onCreateView");

        // Inflates fragment_main; the controls toggled by hideControls and showControls and the
        // login button all come from this layout.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        return view;
    }

    /**
     * Clears the current Facebook login, so the next onResume finds a null token and shows the
     * controls.
     */
    public void facebookLogout() {
        LogWrapper.Logger(TAG, "LOGOUT");
        LoginManager.getInstance().logOut();
    }

    /**
     * Registered on the login button in onViewCreated; results reach it only through
     * mCallbackManager.onActivityResult.
     */
    private FacebookCallback<LoginResult> mCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            LogWrapper.Logger(TAG, "FACEBOOK SUCCESSFUL LOGIN");
            // The new token goes through the same guarded request as a saved token in onResume.
            apiHttpJsonRequest(loginResult.getAccessToken());
        }

        @Override
        public void onCancel() {
            LogWrapper.Logger(TAG, "Facebook onCancel ");

            // Sends MainActivity a LOGOUT extra; FLAG_ACTIVITY_CLEAR_TOP removes activities
            // stacked above an existing MainActivity instance.
            Intent intent = new Intent(getActivity().getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("LOGOUT", true);
            startActivity(intent);

        }

        @Override
        public void onError(FacebookException e) {
            // The toast and visibility changes are posted to the main looper so they run on the UI
            // thread wherever this callback is invoked.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.internetConnectionError), Toast.LENGTH_LONG).show();
                    showControls();
                }
            });
            LogWrapper.Logger(TAG, "onError " + e);

        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LogWrapper.Logger(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        // setFragment makes the button start login from this fragment, so the result returns to
        // its onActivityResult instead of the activity's.
        LoginButton loginButton = view.findViewById(R.id.btn_fb_log_in);
        loginButton.setFragment(this);

        // The email permission lets the Graph request in apiHttpJsonRequest return the email
        // field; without it, optString yields an empty string.
        loginButton.setReadPermissions("email");
        loginButton.registerCallback(mCallbackManager, mCallback);
    }

    @Override
    public void onDestroy() {
        LogWrapper.Logger(TAG, "onDestroy");
        // The trackers started in onCreate stop listening here once the fragment is destroyed.
        tokenTracker.stopTracking();
        profileTracker.stopTracking();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogWrapper.Logger(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Must run for every result, since it is the only path by which LoginButton and
        // LoginManager results reach mCallback.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hides every login control while a server login is in progress. getView() must be non-null,
     * so call only between onCreateView and the view's destruction.
     */
    public void hideControls() {
        LogWrapper.Logger(TAG, "Hide controls");
        EditText etEmail = getView().findViewById(R.id.editTextEmail);
        etEmail.setVisibility(View.INVISIBLE);
        EditText etPass = getView().findViewById(R.id.editTextPassword);
        etPass.setVisibility(View.INVISIBLE);
        Button btnLogin = getView().findViewById(R.id.btn_log_in);
        btnLogin.setVisibility(View.INVISIBLE);
        Button btnFbLogin = getView().findViewById(R.id.btn_fb_log_in);
        btnFbLogin.setVisibility(View.INVISIBLE);
        TextView tvForgotPass = getView().findViewById(R.id.textViewForgotPass);
        tvForgotPass.setVisibility(View.INVISIBLE);
        Button btnSignUp = getView().findViewById(R.id.btn_sign_up);
        btnSignUp.setVisibility(View.INVISIBLE);
    }

    /**
     * Mirror of hideControls with the same six IDs; called whenever a login attempt ends without
     * opening the web view.
     */
    public void showControls() {
        LogWrapper.Logger(TAG, "Show controls");
        EditText etEmail = getView().findViewById(R.id.editTextEmail);
        etEmail.setVisibility(View.VISIBLE);
        EditText etPass = getView().findViewById(R.id.editTextPassword);
        etPass.setVisibility(View.VISIBLE);
        Button btnLogin = getView().findViewById(R.id.btn_log_in);
        btnLogin.setVisibility(View.VISIBLE);
        Button btnFbLogin = getView().findViewById(R.id.btn_fb_log_in);
        btnFbLogin.setVisibility(View.VISIBLE);
        TextView tvForgotPass = getView().findViewById(R.id.textViewForgotPass);
        tvForgotPass.setVisibility(View.VISIBLE);
        Button btnSignUp = getView().findViewById(R.id.btn_sign_up);
        btnSignUp.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the Graph profile for the token and posts it with the token to the server. The
     * bActiveFbApiRequest preference keeps overlapping calls (from onResume and from login
     * success) from starting a second request. The flag is cleared when the Graph request fails
     * and in the OkHttp onFailure and onResponse callbacks.
     */
    public void apiHttpJsonRequest(final AccessToken accessToken) {

        String sPrefUsername = getActivity().getApplicationContext().getPackageName();

        SharedPreferences settings = getActivity().getSharedPreferences(
                sPrefUsername, Context.MODE_PRIVATE);

        // The flag lives in preferences rather than a field, so it is shared by every instance of
        // this fragment and kept until a callback clears it.
        Boolean bActiveFbApiRequest = settings.getBoolean("bActiveFbApiRequest", false);
        LogWrapper.Logger(TAG, "apiHttpJsonRequest ACTIVE REQUEST " + bActiveFbApiRequest.toString());

        // When the flag is already true, the call returns with no effect. Otherwise the flag is
        // set and committed before the Graph request starts.
        if (bActiveFbApiRequest == false) {
            bActiveFbApiRequest = true;
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("bActiveFbApiRequest", bActiveFbApiRequest);
            editor.commit();

            // Controls stay hidden until a failure path calls showControls or the web view opens.
            hideControls();
            GraphRequest request = GraphRequest.newMeRequest(
                    accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject me, GraphResponse response) {
                            // On a Graph error the flag is cleared here directly, since no HTTP
                            // callback will run to clear it.
                            if (response.getError() != null) {
                                LogWrapper.Logger(TAG, "Graph api is not playing nice");
                                settings.edit().putBoolean("bActiveFbApiRequest", false).commit();
                                showControls();
                            } else {
                                //send the facebook profile to the server, then open the web view
                                try {
                                    synchronized (this) {
                                        // The profile fields are read and the post is started on
                                        // the UI thread, where getString and the view lookups
                                        // below run.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // Endpoint for the post, built from two string
                                                // resources; a separate sUrl inside onResponse holds
                                                // the server's answer.
                                                String sUrl = getString(R.string.serverDomain) +
                                                        getString(R.string.apiFBAuthUrl);
                                                // ANDROID_ID is sent as device_id.
                                                String sAndroid_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                                                // optString returns an empty string for a missing
                                                // field, so a profile without email still produces a
                                                // request with "email": "".
                                                String email = me.optString("email");
                                                String first_name = me.optString("first_name");
                                                String last_name = me.optString("last_name");
                                                String fId = me.optString("id");
                                                String sGroupId = getString(R.string.group_id);
                                                //everything but the token, so the token is not logged
                                                String jsonFields = "\"device_id\": " + JSONObject.quote(sAndroid_id) +
                                                        ", \"fb_id\": " + JSONObject.quote(fId) + ", \"email\": " + JSONObject.quote(email) + ", \"first_name\": " + JSONObject.quote(first_name) + ", \"last_name\": " + JSONObject.quote(last_name) +
                                                        ", \"group_id\": " + JSONObject.quote(sGroupId) + "}";
                                                // JSONObject.quote adds the surrounding quotes and
                                                // escapes quotes and backslashes, so a name
                                                // containing a quote keeps the body valid JSON.
                                                // Example: token T and id 42 give {"token": "T",
                                                // "device_id": ..., "fb_id": "42", ..., "group_id":
                                                // ...}.
                                                String jsonRequestString = "{\"token\": " + JSONObject.quote(accessToken.getToken()) + ", " + jsonFields;
                                                // Logs the body without the token. The leading {
                                                // completes jsonFields, which ends with } but lacks
                                                // the opening brace.
                                                LogWrapper.Logger(TAG, "Api string: {" + jsonFields);

                                                try {

                                                    // Kept as a final local so onResponse can read this
                                                    // same client's cookie store after the call.
                                                    final PostHttp objPost = new PostHttp();

                                                    // The callback clears bActiveFbApiRequest on both
                                                    // outcomes; onFailure also restores the controls.
                                                    objPost.post(sUrl, jsonRequestString, new Callback() {
                                                        @Override
                                                        public void onFailure(Request request, final IOException e) {
                                                            LogWrapper.Logger(TAG, "OKHTTP call failed: " + e);

                                                            // The toast and the controls are posted to the main
                                                            // looper; the flag below is cleared right away,
                                                            // without waiting for the post to run.
                                                            Handler mHandler = new Handler(Looper.getMainLooper());
                                                            mHandler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.internetConnectionError) , Toast.LENGTH_LONG).show();
                                                                    showControls();
                                                                }
                                                            });

                                                            String sPrefUsername = getActivity().getApplicationContext().getPackageName();

                                                            SharedPreferences settings = getActivity().getSharedPreferences(sPrefUsername, Context.MODE_PRIVATE);

                                                            SharedPreferences.Editor editor = settings.edit();
                                                            editor.putBoolean("bActiveFbApiRequest", false);
                                                            editor.commit();
                                                        }

                                                        @Override
                                                        public void onResponse(final Response response) throws IOException {
                                                            // The body can be read only once, so it is kept in
                                                            // sResponse for parsing and for the error log.
                                                            String sResponse = response.body().string();
                                                            LogWrapper.Logger(TAG, "Api response: " + sResponse);
                                                            try {
                                                                // get throws when a key is missing, so the answer
                                                                // must contain response, error and user_id;
                                                                // otherwise the catch below treats it as a failure.
                                                                JSONObject jsonUrl = new JSONObject(sResponse);
                                                                String sUrl = jsonUrl.get("response").toString();
                                                                LogWrapper.Logger(TAG, "sUrl: " + sUrl);

                                                                final String sError = jsonUrl.get("error").toString();
                                                                LogWrapper.Logger(TAG, "sError: " + sError);

                                                                final String sUser_id = jsonUrl.get("user_id").toString();
                                                                LogWrapper.Logger(TAG, "SUSER_ID: " + sUser_id);

                                                                String sPrefUsername = getActivity().getApplicationContext().getPackageName();

                                                                SharedPreferences settings = getActivity().getSharedPreferences(sPrefUsername, Context.MODE_PRIVATE);

                                                                SharedPreferences.Editor editor = settings.edit();
                                                                // user_id is stored before the error check, so it is
                                                                // written even when error is non-empty.
                                                                editor.putString("user_id", sUser_id);
                                                                editor.commit();

                                                                // An empty error string means success. Example:
                                                                // {"response": "U", "error": "", "user_id": "7"}
                                                                // stores 7 and opens the web view on U, while a
                                                                // non-empty error is shown as a toast instead.
                                                                if (sError.isEmpty() == true) {

                                                                    getActivity().runOnUiThread(new Runnable() { @Override public void run() {
                                                                    // Push registration starts only when
                                                                    // MainActivity.checkPlayServices approves, and it
                                                                    // runs on the UI thread separately from the web view
                                                                    // launch.
                                                                    if (MainActivity.checkPlayServices(TAG, getActivity())) {

                                                                        Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
                                                                        getActivity().startService(intent);
                                                                    }
                                                                    }});

                                                                    // The URL, notification flag and cookie extras are
                                                                    // collected on this intent below before it is
                                                                    // started.
                                                                    final Intent intent = new Intent(getActivity().getApplicationContext(), CrossWalkWebView.class);

                                                                    try {
                                                                        synchronized (this) {
                                                                            getActivity().runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {

                                                                                    // Shows the fragment's progress bar above the hidden
                                                                                    // controls while the web view launches.
                                                                                    ProgressBar mProgress = getView().findViewById(R.id.progress_bar_fragment);
                                                                                    mProgress.setVisibility(View.VISIBLE);
                                                                                    mProgress.bringToFront();
                                                                                }
                                                                            });
                                                                        }
                                                                    } catch (Exception e) {
                                                                        LogWrapper.Logger(TAG, "Control hiding: \"" + e);
                                                                    }

                                                                    Intent intentNotification = getActivity().getIntent();

                                                                    // A notification's sUrl extra replaces the server
                                                                    // URL when the server domain plus that path still
                                                                    // has the server host.
                                                                    if(intentNotification.getStringExtra("sUrl") != null
                                                                            && isServerUrl(getString(R.string.serverDomain) + intentNotification.getStringExtra("sUrl"))){

                                                                        sUrl = intentNotification.getStringExtra("sUrl");
                                                                        sUrl = getString(R.string.serverDomain) + sUrl;

                                                                        LogWrapper.Logger(TAG, "Notification url: " + sUrl);
                                                                        intent.putExtra("notification", true);
                                                                        // Removed so a later login through the same activity
                                                                        // intent does not reopen the notification page.
                                                                        intentNotification.removeExtra("sUrl");
                                                                        LogWrapper.Logger(TAG, "Notification url after remove: " + sUrl);
                                                                    }

                                                                    // Checked after the notification extra, so a data
                                                                    // URI on the server host wins when both are present.
                                                                    // It is used as given, without the domain prefix.
                                                                    if( getActivity().getIntent().getDataString() != null
                                                                            && isServerUrl(getActivity().getIntent().getDataString())){

                                                                        sUrl = getActivity().getIntent().getDataString();
                                                                        intent.putExtra("notification", true);
                                                                    }

                                                                    try {
                                                                        OkHttpClient okHttpClient = objPost.getOkHttpClient();
                                                                        // Expects the client's cookie handler to be a
                                                                        // CookieManager. A failed cast or a missing store
                                                                        // throws and is caught below, and the web view then
                                                                        // starts without cookie extras.
                                                                        CookieManager cm = (CookieManager) okHttpClient.getCookieHandler();

                                                                        List <HttpCookie> cookies = cm.getCookieStore().getCookies();

                                                                        for (int i=0; i<cookies.size(); i++){

                                                                            HttpCookie thisCookie  = cookies.get(i);

                                                                            LogWrapper.Logger(TAG, "Cookie" + thisCookie.getName());

                                                                            // Each cookie becomes an extra keyed by its name, so
                                                                            // when two cookies share a name the later one in the
                                                                            // list wins.
                                                                            intent.putExtra(thisCookie.getName(), thisCookie.getValue());
                                                                        }

                                                                    }
                                                                    catch(Throwable e)
                                                                    {
                                                                        LogWrapper.Logger(TAG, "There are no cookies in the response");
                                                                    }

                                                                    // NEW_TASK is required because the start uses the
                                                                    // application context, not an activity.
                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                    // Url holds whichever of the server answer,
                                                                    // notification path or data URI was chosen above.
                                                                    intent.putExtra("Url", sUrl);
                                                                    getActivity().getApplicationContext().startActivity(intent);

                                                                } else {

                                                                    // The server's error text is shown as given and the
                                                                    // login controls return.
                                                                    Handler mHandler = new Handler(Looper.getMainLooper());
                                                                    mHandler.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(getActivity().getApplicationContext(), sError, Toast.LENGTH_SHORT).show();
                                                                            showControls();
                                                                        }
                                                                    });
                                                                }

                                                            } catch (Throwable t) {
                                                                // Catches parse errors, missing keys and anything
                                                                // thrown while launching, not only malformed JSON.
                                                                LogWrapper.Logger(TAG, "JSON conversion error. Could not parse malformed JSON: \"" + sResponse + "\" " + t);
                                                                // A malformed answer fails the call: toast, controls back.
                                                                onFailure(response.request(), new IOException(t));
                                                            }

                                                            // Runs after both branches and after the catch, so
                                                            // every response clears the flag; after the catch's
                                                            // onFailure call it is simply cleared twice.
                                                            String sPrefUsername = getActivity().getApplicationContext().getPackageName();

                                                            SharedPreferences settings = getActivity().getSharedPreferences(sPrefUsername, Context.MODE_PRIVATE);

                                                            SharedPreferences.Editor editor = settings.edit();
                                                            editor.putBoolean("bActiveFbApiRequest", false);
                                                            editor.commit();
                                                        }
                                                    });

                                                } catch (IOException e) {
                                                    // Covers an IOException thrown by post itself,
                                                    // before any callback runs.
                                                    LogWrapper.Logger(TAG, "OKHTTP connection error: " + e);
                                                    showControls();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // Reached when the UI-thread hand-off throws, for example when
                                    // the fragment is detached and getActivity() is null.
                                    LogWrapper.Logger(TAG, "Run on ui thread wrapper: \"" + e);
                                    showControls();
                                }
                            }
                        }
                    });
            // fields asks Graph for exactly the four values read with optString in the callback; a
            // field removed here arrives as an empty string.
            Bundle parameters = new Bundle();
            parameters.putString("fields", "email, first_name, last_name, id");
            request.setParameters(parameters);
            // Runs asynchronously: onCompleted above continues the chain, and this method returns
            // at once.
            request.executeAsync();
        }
    }

    /**
     * Returns true only for http or https URLs, in any case, whose host equals the host of
     * serverDomain, ignoring case. Example: a bare path has a null scheme and yields false, while
     * serverDomain followed by a path starting with / keeps the server host and yields true.
     */
    private boolean isServerUrl(String sCandidate) {
        Uri candidate = Uri.parse(sCandidate);
        Uri server = Uri.parse(getString(R.string.serverDomain));
        String sScheme = candidate.getScheme();
        String sHost = candidate.getHost();
        return sScheme != null && ("http".equalsIgnoreCase(sScheme) || "https".equalsIgnoreCase(sScheme))
                && sHost != null && sHost.equalsIgnoreCase(server.getHost());
    }
}
