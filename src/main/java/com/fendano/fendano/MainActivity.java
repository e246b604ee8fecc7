/*
 * A login screen that sends the typed username, password and a configured group id as JSON to the
 * server's auth endpoint, then opens CrossWalkWebView on the URL the server returns, copying the
 * session cookies into that intent. After a successful login the credentials are stored in
 * package-named SharedPreferences, with the password encrypted by TripleDESTest and Base64
 * encoded. onResume decrypts them to log in again automatically, unless a stored logout flag asks
 * it to wipe the password and sign out of Facebook first. The HTTP callback runs off the main
 * thread, so every UI restoration is posted back to the main looper. A notification path extra or
 * an intent data URI can replace the returned URL, but only when it resolves to the server's host.
 */
package com.fendano.fendano;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private String TAG = "MAINACTIVITY";
    /**
     * Request code handed to the Play Services error dialog so a resolution result can be matched
     * to it; nothing in this class reads it back.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LogWrapper.Logger(TAG, "onCreate");
        //Making progress bar invisible
        ProgressBar mProgress = findViewById(R.id.progress_bar_fragment);
        // The progress bar starts hidden and is only made visible by apiLoginCall once a request
        // is actually sent.
        mProgress.setVisibility(View.INVISIBLE);
        //Show android UI controls
        showControls();
        printHashKey();
    }
    @Override
    public void onResume() {
        LogWrapper.Logger(TAG, "onResume");
        super.onResume();
        //Facebook call to onResume
        AppEventsLogger.activateApp(this);
        // The preferences file is named after the package; apiLoginCall opens the same file
        // through getPackageName, so both methods share the logout, username, password, user_id
        // and bManualLoginAttempt keys.
        String sPrefUsername = getApplicationContext().getPackageName();
        SharedPreferences settings = getSharedPreferences(sPrefUsername, MODE_PRIVATE);
        //Retrieve flag that indicates if user logging out
        boolean bExtraLogout = settings.getBoolean("logout", false);
        LogWrapper.Logger(TAG, "bExtraLogoutValue " + String.valueOf(bExtraLogout));
        //If logout flag is set, trigger log out
        if (bExtraLogout == true) {
            LogWrapper.Logger(TAG, "LOGOUT");
            SharedPreferences.Editor editor = settings.edit();
            //Set logout flag to false
            editor.putBoolean("logout", false);
            // The flag is cleared and committed before anything else runs, so the logout branch
            // runs only once even if a later step throws.
            editor.commit();
            //Log out native account
            try {
                TripleDESTest tdt = new TripleDESTest();
                // The key is not removed; it is overwritten with the encryption of an empty
                // string. The check below still finds a password, decrypts it to empty, and
                // apiLoginCall then takes its no-values branch, so no request is sent after a
                // logout.
                String sPassword = "";
                byte[] bCodedPassword = tdt.encrypt(sPassword);
                String sCodedPassword = Base64.encodeToString(bCodedPassword, Base64.DEFAULT);
                editor.putString("password", sCodedPassword);
                editor.commit();
                //Reset facebook session
                MainFragment fragment = (MainFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragment);
                fragment.facebookLogout();

                //Making progress bar invisible
                LogWrapper.Logger(TAG, "SHOW");
                fragment.showControls();
                LogWrapper.Logger(TAG, "LOGOUT AFTER SHOW CONTROLS");
                ProgressBar mProgress = findViewById(R.id.progress_bar_fragment);
                mProgress.setVisibility(View.INVISIBLE);
                //Show android UI controls
                showControls();
            } catch (Throwable t) {
                LogWrapper.Logger(TAG, "ACCOUNT DETAILS LOGOUT: " + t);
            }
        }
        //See if we have credentials to attempt a login
        LogWrapper.Logger(TAG, "native login attempt");
            String sEncodedPass = settings.getString("password", null);
            String sUsername = settings.getString("username", null);
        // In the code shown, the username and password keys are written together only after a
        // successful login, so both being present means a login has succeeded before.
        if (sEncodedPass != null && sUsername != null) {
            //Decrypt password
            try {
                TripleDESTest tdt = new TripleDESTest();
                byte[] bEncodedPass = Base64.decode(sEncodedPass, Base64.DEFAULT);
                String decodedPass = tdt.decrypt(bEncodedPass);
                // bManualLogin is false here, so the web view intent gets no bManualLogin extra
                // for an automatic login.
                apiLoginCall(sUsername, decodedPass, false);
            } catch (Exception e)
            {
                // A bad Base64 string or a failed decrypt only skips the automatic login and
                // leaves the form showing.
                LogWrapper.Logger(TAG, "Pass decrypt failed: " + e);
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        //Facebook call to onPause
        AppEventsLogger.deactivateApp(this);
    }
    /**
     * Static so other activities can reuse it. It returns true only on SUCCESS; a recoverable
     * error shows the resolution dialog, and any other error finishes the given activity. Both
     * failure cases return false, and the caller then skips push registration.
     */
    public static boolean checkPlayServices(String TAG, Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                LogWrapper.Logger(TAG, "Google play services are out of date.");
                activity.finish();
            }
            return false;
        }
        return true;
    }
    public void login(View view) {
        LogWrapper.Logger(TAG, "LOGIN BUTTON");
        // Controls are hidden before validation, so every exit path below must show them again.
        MainFragment fragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        //Hide all controls
        fragment.hideControls();
        Button btnLogin = findViewById(R.id.btn_log_in);
        btnLogin.setEnabled(false);
        //Collect username/password input
        EditText etUserName = findViewById(R.id.editTextEmail);
        EditText etPassWord = findViewById(R.id.editTextPassword);
        // Only the email is lowercased, and that lowercased value is what a successful login
        // stores as username; the password is kept exactly as typed.
        String sEmail = etUserName.getText().toString().toLowerCase();
        String sPassword = etPassWord.getText().toString();
        //Check if values are entered
        if(sEmail.isEmpty()==false && sPassword.isEmpty()==false) {
            apiLoginCall(sEmail, sPassword, true);
        }
        else
        {
            // With an empty field, apiLoginCall is never called, so only the fragment's controls
            // need restoring; the progress bar was never shown.
            Toast.makeText(this, getString(R.string.noCredentialsSuppliedError), Toast.LENGTH_LONG).show();
            //Show android UI controls
            fragment.showControls();
        }
        // apiLoginCall only starts an asynchronous request, so the button is enabled again before
        // the server answers.
        btnLogin.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back opens the home screen instead of finishing, so this activity stays in its task and
        // onResume runs again when the user returns.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }
    public void signUp(View view) {
        LogWrapper.Logger(TAG, "Sign up");
        Intent intent = new Intent(getApplicationContext(), CrossWalkWebView.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The page URL is the server domain string with the sign-up path appended. The noAuth and
        // notification extras are passed to CrossWalkWebView unchanged.
        intent.putExtra("Url", getString(R.string.serverDomain) + getString(R.string.signUpUrl));
        intent.putExtra("notification", true);
        intent.putExtra("noAuth", true);
        getApplicationContext().startActivity(intent);
    }
    public void forgotPassword(View view) {
        LogWrapper.Logger(TAG, "forgot password");
        // Same launch pattern as signUp, pointed at the forgot-password path.
        Intent intent = new Intent(getApplicationContext(), CrossWalkWebView.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Url", getString(R.string.serverDomain) + getString(R.string.forgotPassUrl));
        intent.putExtra("notification", true);
        intent.putExtra("noAuth", true);
        getApplicationContext().startActivity(intent);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent in apiLoginCall read the extras and data of
        // the newest intent, not the one that created the activity.
        setIntent(intent);
    }
    /**
     * Logs a Base64 digest of every signing certificate of this package, one line per signature;
     * either checked exception is only logged.
     */
    public void printHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // The JCA name "SHA" selects SHA-1, so each logged value is a 20-byte digest in
                // Base64.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                LogWrapper.Logger(TAG, "Key Hash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogWrapper.Logger(TAG, "Key Hash failed: " + e);
        } catch (NoSuchAlgorithmException e) {
            LogWrapper.Logger(TAG, "Key Hash failed: " + e);
        }
    }
    public void showControls()
    {
        LinearLayout linearLayout = findViewById(R.id.linearLayout);
        // Lifting the layout above its siblings puts it over the progress bar that apiLoginCall
        // brought to the front, which is how the form comes back after a request.
        linearLayout.bringToFront();
    }
    /**
     * Accepts only http or https URLs whose host equals the host of the serverDomain resource,
     * ignoring case. A URL with no host, such as a bare path, yields a null host and is rejected,
     * and so is a matching host reached over any other scheme.
     */
    private boolean isServerUrl(String sCandidate)
    {
        Uri server = Uri.parse(getString(R.string.serverDomain));
        Uri candidate = Uri.parse(sCandidate);
        String sScheme = candidate.getScheme();
        String sHost = candidate.getHost();
        return ("http".equalsIgnoreCase(sScheme) || "https".equalsIgnoreCase(sScheme))
                && sHost != null
                && sHost.equalsIgnoreCase(server.getHost());
    }
    public void apiLoginCall(String sEmail, final String sPassword, final Boolean bManualLogin)
    {
        LogWrapper.Logger(TAG, "apiLoginCall");
        // A second emptiness check, because onResume calls this with stored values that can
        // decrypt to an empty password after a logout.
        if(sEmail.isEmpty()==false && sPassword.isEmpty()==false) {
            //Set preference that there is a manual login attempt
            String sPrefUsername = getPackageName();
            SharedPreferences settings = getSharedPreferences(sPrefUsername, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The flag is set on every attempt that passes validation, including automatic logins
            // from onResume, and in the code shown it is never set back to false.
            editor.remove("bManualLoginAttempt");
            editor.putBoolean("bManualLoginAttempt", true);
            editor.commit();
            //Setting up progress bar
            final ProgressBar mProgress = findViewById(R.id.progress_bar_fragment);
            //Making progress bar visually the most upfront thing
            mProgress.setVisibility(View.VISIBLE);
            // The progress bar is raised above the form until showControls brings the layout back
            // in front.
            mProgress.bringToFront();
            try {
                PostHttp objPost = new PostHttp();
                String sUrl = getString(R.string.serverDomain) + getString(R.string.apiAuthUrl);
                String sGroupId = getString(R.string.group_id);
                // JSONObject.quote adds the surrounding quotes and escapes each value, so a
                // password such as a"b is sent as "a\"b" and keeps the body valid JSON.
                String jsonRequestString = "{\"username\": " + JSONObject.quote(sEmail) + ", \"password\": " + JSONObject.quote(sPassword) + ", \"group_id\": " + JSONObject.quote(sGroupId) + "}";
                LogWrapper.Logger(TAG, "COMUNE API REQUEST: " + sUrl);
                // OkHttp calls this callback on a worker thread, not the main thread.
                objPost.post(sUrl, jsonRequestString, new Callback() { // Obtain URL for user/pass
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // The toast and view changes must run on the main thread, so the whole
                        // restore is posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                LogWrapper.Logger(TAG, "Connection error: " + String.valueOf(e));
                                Toast.makeText(getApplicationContext(), getString(R.string.internetConnectionError), Toast.LENGTH_LONG).show();
                                //Making progress bar invisible
                                LogWrapper.Logger(TAG, "SHOW");
                                MainFragment fragment = (MainFragment) getSupportFragmentManager()
                                        .findFragmentById(R.id.fragment);
                                fragment.showControls();
                                ProgressBar mProgress = findViewById(R.id.progress_bar_fragment);
                                mProgress.setVisibility(View.INVISIBLE);
                                //Show android UI controls
                                showControls();
                            }
                        });
                    }
                    @Override
                    public void onResponse(Response response) throws IOException {
                        //Read the response body
                        String sResponse = response.body().string();
                        LogWrapper.Logger(TAG, "COMUNE API RESPONSE: " + sResponse);
                        //Parse the JSON login response
                        try {
                            JSONObject jsonUrl = new JSONObject(sResponse);
                            //Setting url response
                            String sUrl = jsonUrl.get("response").toString();
                            LogWrapper.Logger(TAG, "SURL: " + sUrl);
                            //Setting error response
                            String sError = jsonUrl.get("error").toString();
                            LogWrapper.Logger(TAG, "SERROR: " + sError);
                            //Setting user ID response
                            String sUser_id = jsonUrl.get("user_id").toString();
                            LogWrapper.Logger(TAG, "SUSER_ID: " + sUser_id);

                            //Setting up the shared preferences
                            String sPrefUsername = getPackageName();
                            SharedPreferences settings = getSharedPreferences(sPrefUsername, MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            //Storing user ID
                            editor.putString("user_id", sUser_id);
                            editor.commit();
                            //Check if Google Play Services is available (its dialog needs the UI thread)
                            runOnUiThread(new Runnable() { @Override public void run() {
                            if (checkPlayServices(TAG, MainActivity.this)) {
                                // Start IntentService to register this application.
                                Intent intent = new Intent(MainActivity.this, RegistrationIntentService.class);
                                startService(intent);
                            }
                            }});
                            //If sError is empty let user into app
                            if(sError.isEmpty()==true)
                            {
                                Intent intent = new Intent(getApplicationContext(), CrossWalkWebView.class);
                                //Check if notification is for getting url via notification
                                final Intent intentNotification = getIntent();
                                // The domain is prefixed before the check, so a plain path extra
                                // passes, while a value that makes the combined string parse to a
                                // different host is rejected.
                                if (intentNotification.getStringExtra("sUrl") != null
                                        && isServerUrl(getString(R.string.serverDomain) + intentNotification.getStringExtra("sUrl"))) {
                                    sUrl = intentNotification.getStringExtra("sUrl");
                                    sUrl = getString(R.string.serverDomain) + sUrl;
                                    LogWrapper.Logger(TAG, "Notification url: " + sUrl);
                                    intent.putExtra("notification", true);
                                    // The extra is removed after use so a later login, for example
                                    // the next automatic one from onResume, does not open the same
                                    // page again.
                                    intentNotification.removeExtra("sUrl");
                                }
                                // The data URI is checked after the notification extra, so when
                                // both are valid the data URI wins over the extra and over the
                                // server's URL.
                                if(intentNotification.getDataString() != null){
                                    String sDataUrl = intentNotification.getDataString();
                                    if (isServerUrl(sDataUrl)) {
                                        sUrl = sDataUrl;
                                        intent.putExtra("notification", true);
                                    } else {
                                        LogWrapper.Logger(TAG, "Ignoring link outside server domain: " + sDataUrl);
                                    }
                                }

                                // The try catch is so app does not crash if no cookies are provided
                                try {
                                    OkHttpClient okHttpClient = objPost.getOkHttpClient();
                                    // The cast assumes PostHttp gave the client a CookieManager; a
                                    // failed cast, a null handler or any other error is caught
                                    // below, and the web view still opens without cookies.
                                    CookieManager cm = (CookieManager) okHttpClient.getCookieHandler();
                                    List<HttpCookie> cookies = cm.getCookieStore().getCookies();
                                    LogWrapper.Logger(TAG, "PreCookies: " + String.valueOf(cookies.size()));
                                    for (int i = 0; i < cookies.size(); i++) {
                                        HttpCookie thisCookie = cookies.get(i);
                                        LogWrapper.Logger(TAG, "COOKIE: " + thisCookie.getName());
                                        // Each cookie becomes an extra keyed by its own name, so
                                        // two cookies with the same name leave only the later
                                        // value.
                                        intent.putExtra(thisCookie.getName(), thisCookie.getValue());
                                    }
                                } catch (Throwable e) {
                                    LogWrapper.Logger(TAG, "There are no cookies in the response");
                                }
                                //Store credentials for automatic login
                                try {
                                    //Store user
                                    editor.putString("username", sEmail);
                                    //Store password
                                    TripleDESTest tdt = new TripleDESTest();
                                    // The password is stored only after the server accepted it,
                                    // using the same encrypt-then-Base64 steps that onResume
                                    // reverses.
                                    byte[] bCodedPassword = tdt.encrypt(sPassword);
                                    String sCodedPassword = Base64.encodeToString(bCodedPassword, Base64.DEFAULT);
                                    editor.putString("password", sCodedPassword);
                                    editor.commit();
                                }catch(Throwable t)
                                {
                                    LogWrapper.Logger(TAG, "Account issues: " + t);
                                } finally {
                                    try {
                                        // Running in finally means the web view opens even when
                                        // storing the credentials fails, so a failed save costs
                                        // only the next automatic login.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("Url", sUrl);
                                        // The extra is added only for logins typed into the form;
                                        // automatic logins from onResume pass false and send no
                                        // extra.
                                        if(bManualLogin == true)
                                            intent.putExtra("bManualLogin", bManualLogin);
                                        startActivity(intent);
                                    } catch (Throwable t) {
                                        LogWrapper.Logger(TAG, "INTENT WEBVIEW Could not move through time and space: " + t);
                                    }
                                }
                            }
                            else
                            {
                                // A rejected login hides the progress bar and shows the form again
                                // on the main thread, with the server's error text as the toast.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), sError, Toast.LENGTH_LONG).show();
                                        //Making progress bar invisible
                                        MainFragment fragment = (MainFragment) getSupportFragmentManager()
                                                .findFragmentById(R.id.fragment);
                                        LogWrapper.Logger(TAG, "SHOW");
                                        fragment.showControls();
                                        ProgressBar mProgress = findViewById(R.id.progress_bar_fragment);
                                        mProgress.setVisibility(View.INVISIBLE);
                                        //Show android UI controls
                                        showControls();
                                    }
                                });
                            }
                        }
                        catch(Throwable t)
                        {
                            // Any failure while parsing or handling the answer is sent through
                            // onFailure, so the user sees the connection-error toast and gets the
                            // form back.
                            LogWrapper.Logger(TAG, "Could not parse malformed JSON: " + sResponse + " Actual error: " + t);
                            //A malformed answer fails the call: toast, controls back
                            onFailure(response.request(), new IOException(t));
                        }
                    }
                });
            }
            catch(IOException e){
                // Covers an IOException thrown while sending. Here only the progress bar and the
                // layout are restored; the fragment's showControls is not called.
                LogWrapper.Logger(TAG, "OKHTTP FAIL: " + e);
                //Making progress bar invisible
                mProgress.setVisibility(View.INVISIBLE);
                //Show android UI controls
                showControls();
            }
        }
        else
        {
            // Reached after a logout or a stored empty value, since login filters empty fields
            // before calling this method.
            LogWrapper.Logger(TAG, "No values inputted");
            //Showing android UI controls
            MainFragment fragment = (MainFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment);
            fragment.showControls();
            //Making progress bar invisible
            ProgressBar mProgress = findViewById(R.id.progress_bar_fragment);
            mProgress.setVisibility(View.INVISIBLE);
            //Show android UI controls
            showControls();
        }
    }
}
