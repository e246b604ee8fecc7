/*
 * Hosts the app's web content in a Crosswalk XWalkView and connects it to native Android
 * behaviour. onCreate sets up the view, adds the JsInterface bridge as NativeInterface, may seed a
 * PHPSESSID cookie from the launching intent, and loads the intent's Url; the view stays hidden
 * until the first page finishes loading. The resource client keeps links to the configured server
 * domains inside the view and hands other hosts to the system, while the login path sends the user
 * back to MainActivity. The lifecycle callbacks pass pause, resume, new-intent, activity-result
 * and destroy events on to the view, and onResume also loads notification URLs.
 */
package com.fendano.fendano;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/*
    Main Webview for the application
*/
public class CrossWalkWebView extends AppCompatActivity {
    /**
     * Spinner made visible when a page load starts and hidden again when it stops.
     */
    private ProgressBar mProgress;
    /**
     * Set in onCreate right after the view is hidden; the first onPageLoadStopped shows the view
     * and clears the flag, so later loads leave visibility alone.
     */
    private boolean bLogin = false;
    /**
     * Tag passed to every LogWrapper call in this activity.
     */
    private String TAG = "XWALK";

    /*
        Back button functionality for the webview
    */
    @Override
    public void onBackPressed() {
        XWalkView xWalkWebView = findViewById(R.id.xwalkWebView);

        // History is empty on the sign-up and forgot-password pages because onPageLoadStopped
        // clears it there, so this branch covers those pages as well as the first page loaded.
        if ( !xWalkWebView.getNavigationHistory().canGoBack() ) {
            if ( xWalkWebView.getUrl().equals(getString(R.string.serverDomain) + getString(R.string.signUpUrl)) ||
                    xWalkWebView.getUrl().equals(getString(R.string.serverDomain) + getString(R.string.forgotPassUrl))) {
                // From sign-up or forgot-password, back opens the native MainActivity rather than
                // leaving the app.
                Intent i = new Intent(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else {
                // Any other page with no history shows the home screen instead of finishing, so
                // the activity and its page stay alive in the background.
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        } else {
            super.onBackPressed();
        }
    }

    /*
        Detect the key menu which is single maps to the native menu button
    */
    @Override
    public boolean onKeyUp(int iKeyCode, KeyEvent objEvent){
        switch(iKeyCode){
            case KeyEvent.KEYCODE_MENU:
                // Returning true consumes the menu key, so the default menu handling never runs.
                return true;
        }
        return super.onKeyUp(iKeyCode, objEvent);
    }

    /*
        Activity restart with a new intent
    */
    @Override
    protected void onNewIntent(Intent objIntent) {
        super.onNewIntent(objIntent);
        XWalkView xWalkView = findViewById(R.id.xwalkWebView);
        // The view receives the intent first; setIntent then makes it the one onResume reads
        // through getIntent, so a notification tapped while this activity exists is loaded there.
        xWalkView.onNewIntent(objIntent);
        setIntent(objIntent);
    }

    /*
        Main native application pause functionality
    */
    @Override
    protected void onPause(){
        super.onPause();
        LogWrapper.Logger(TAG, "onPause");
        XWalkView xWalkView = findViewById(R.id.xwalkWebView);
        // Pausing timers and hiding stop page scripts and rendering while in the background;
        // onResume reverses both.
        xWalkView.pauseTimers();
        xWalkView.onHide();
    }

    /*
        When the application is clicked on it goes to this page.
        If notification intent is detected the load the url
    */
    @Override
    protected void onResume(){
        super.onResume();
        LogWrapper.Logger(TAG , "onResume");
        Intent objIntent = getIntent();
        XWalkView xWalkView = findViewById(R.id.xwalkWebView);
        xWalkView.resumeTimers();
        xWalkView.onShow();

        // Notification intent
        Boolean bNotification = objIntent.getBooleanExtra("notification", false);
        // Load URL
        if (bNotification == true) {
            // Removing the flag makes the notification URL load once, not again on every later
            // resume.
            objIntent.removeExtra("notification");
            String sUrl = objIntent.getStringExtra("Url");
            try {
                // Only the path is kept and joined to serverDomain without its leading slash, so a
                // path of /a/b becomes serverDomain + "a/b" and any query string is dropped. If
                // parsing fails, the raw extra is loaded as given.
                URL objNotificationUrl = new URL(sUrl);
                String sNotificationPath = objNotificationUrl.getPath();
                sUrl = getString(R.string.serverDomain) + sNotificationPath.substring(1);

            } catch (Exception ex) {
                LogWrapper.Logger(TAG, "On resume notification url parse issue: " + ex);
            }

            LogWrapper.Logger(TAG, "onResume notification URL " + sUrl);
            xWalkView.load(sUrl, null);
        }

        // On the sign-up or forgot-password page, a PHPSESSID extra in the intent switches the
        // view to the dashboard URL.
        if ( xWalkView.getUrl().equals(getString(R.string.serverDomain) + getString(R.string.signUpUrl)) ||
                xWalkView.getUrl().equals(getString(R.string.serverDomain) + getString(R.string.forgotPassUrl))) {
            LogWrapper.Logger(TAG, "1");
            if ( objIntent.getStringExtra("PHPSESSID") != null) {
                LogWrapper.Logger(TAG, "2");
                xWalkView.load(getString(R.string.serverDomain) + getString(R.string.dashUrl), null);
            }
        }

        // on resume javascript function
        String javaScriptString = "$('body').trigger('app_foreground');";
        // Loading a javascript: URL runs the snippet in the current page, firing an app_foreground
        // event on body so the page can react to the app returning to the foreground.
        xWalkView.load("javascript:"+javaScriptString, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogWrapper.Logger(TAG,"onDestroy");
        XWalkView xWalkView = findViewById(R.id.xwalkWebView);
        // The view can be absent when onCreate finished early for a non-root launcher start,
        // before setContentView ran.
        if ( xWalkView != null ) {
            xWalkView.onDestroy();
        }
    }

    /*
        True when the host is the server domain itself or a parent domain of it
    */
    private static boolean isAppHost(String sHost, String sServerDomain) {
        // A null or empty host, or a null domain, gives false.
        if (sHost == null || sHost.isEmpty() || sServerDomain == null) {
            return false;
        }
        String sHostLower = sHost.toLowerCase(Locale.ROOT);
        String sDomainLower = sServerDomain.toLowerCase(Locale.ROOT);
        // Example: host b.c with domain a.b.c matches through the ".b.c" suffix, and B.C matches
        // after lowercasing; host a.b.c with domain b.c does not.
        return sDomainLower.equals(sHostLower) || sDomainLower.endsWith("." + sHostLower);
    }

    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent objIntent) {
        LogWrapper.Logger(TAG, "onActivityResult");
        XWalkView xWalkView = findViewById(R.id.xwalkWebView);
        // Passed on so the view can complete requests it started, such as the file chooser opened
        // through openFileChooser.
        xWalkView.onActivityResult(iRequestCode, iResultCode, objIntent);
    }

    /*
        Create the native application webview with crosswalk webview.
        This includes the cookie and resource client interactions
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogWrapper.Logger(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Make sure this is the Main Activity
        // Remove multiple MAIN activities ( SUPER IMPORTANT )
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            // A second launcher start into an existing task ends here, so only one instance hosts
            // the web view.
            LogWrapper.Logger(TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
            finish();
            return;
        }

        // Content View
        setContentView(R.layout.activity_cross_walk_web_view);

        // Loading spinner
        mProgress = findViewById(R.id.progress_bar);
        // Hidden until onPageLoadStarted shows it.
        mProgress.setVisibility(ProgressBar.INVISIBLE);

        // Application url
        Intent objIntent = getIntent();
        // The Url extra is both the page loaded below and the address the session cookie is set
        // for.
        String sUrl = objIntent.getStringExtra("Url");
        LogWrapper.Logger(TAG, "onCreate sUrl: " + sUrl);

        // Final so the anonymous UI client below can change its visibility; page scripts reach
        // JsInterface through the name NativeInterface.
        final XWalkView xWalkView = findViewById(R.id.xwalkWebView);

        // Crosswalk webview details
        XWalkPreferences.setValue("enable-javascript", true);
        XWalkPreferences.setValue("remote-debugging", false);

        // Jsinterface javascript connection
        xWalkView.addJavascriptInterface(new JsInterface(getApplicationContext(), xWalkView), "NativeInterface");

        // cookie persistence
        if ( objIntent.getStringExtra("PHPSESSID") != null ) {
            XWalkCookieManager xcm = new XWalkCookieManager();
            xcm.setAcceptCookie(true);
            DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("gmt"));
            Date now = new Date();
            // 31536000000 ms is 365 days (365 × 24 × 3600 × 1000), so the cookie expires one year
            // from now, formatted as a GMT date.
            now.setTime(now.getTime() + 31536000000L);
            String gmtTime = df.format(now);
            xcm.setCookie(sUrl, "PHPSESSID=" + objIntent.getStringExtra("PHPSESSID") + "; path=/; "
                    + "expires=" + gmtTime + ";");
            LogWrapper.Logger(TAG, "New Cookiew phpsessid: " + objIntent.getStringExtra("PHPSESSID") );
        }

        // Resource Client
        xWalkView.setResourceClient(new XWalkResourceClient(xWalkView) {

            // Error handling
            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
                // Every load error shows a connection toast and reloads, so each failed reload
                // brings the toast back.
                LogWrapper.Logger(TAG, "AN ERROR OCCURED: " + description, "e");
                Toast.makeText(getApplicationContext(), getString(R.string.internetConnectionError), Toast.LENGTH_LONG).show();
                view.reload(0);
            }

            // Url handling for default intent functions
            // or make sure it is executed in the application
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                // Returning true stops the view from loading the URL; false lets it load.
                Boolean bContains = false;
                Boolean bReturn = false;

                try {
                    URL objUrl = new URL(url);
                    String sHost = objUrl.getHost();

                    // Every configured domain is checked without an early exit, so a match on any
                    // one marks the host as in-app.
                    String[] aServerDomains = ServerDomainManager.getServerDomains( getApplicationContext() );
                    for (String sValue : aServerDomains){
                        URL objValueUrl = new URL(sValue);
                        String sValueDomain = objValueUrl.getHost();

                        if (isAppHost(sHost, sValueDomain)) {
                            bContains = true;
                        }

                        LogWrapper.Logger(TAG, "APP/SERVER ALLOWED DOMIANS " + sValueDomain);
                    }

                    LogWrapper.Logger(TAG, "Url HOST " + sHost);
                    LogWrapper.Logger(TAG, "APP Url " + bContains.toString());

                    if ( !bContains ) {
                        LogWrapper.Logger(TAG, "NON APP DOMAIN " + sHost);
                        // Hosts outside the app open in whatever app handles ACTION_VIEW, and the
                        // view stays on its current page.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        bReturn = true;
                    } else {
                        String sUrlPath = objUrl.getPath();
                        LogWrapper.Logger(TAG, "111: " + sUrlPath);

                        // An in-app URL whose path is exactly "/" + loginUrl closes this activity
                        // and returns to MainActivity; CLEAR_TOP removes activities above an
                        // existing MainActivity.
                        if ( sUrlPath.equals("/" + getString(R.string.loginUrl)) ) {
                            finish();

                            LogWrapper.Logger(TAG, "333 LOGIN DETECTED");

                            Intent objIntentMainActivity = new Intent( getApplicationContext(), MainActivity.class );
                            objIntentMainActivity.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                            startActivity(objIntentMainActivity);
                            bReturn = true;
                        }
                    }

                } catch (Exception ex) {
                    // A URL that fails to parse leaves bReturn false, so the view loads it itself.
                    LogWrapper.Logger(TAG, "Non Comune url parse issue: " + ex);
                }

                return bReturn;
            }
        });


        // UI Client
        xWalkView.setUIClient(new XWalkUIClient(xWalkView) {

            // Image upload functionality of the webview
            @Override
            public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                LogWrapper.Logger(TAG, "openFIleChooser");
                // Uses the default chooser; the chosen file comes back through onActivityResult.
                super.openFileChooser(view, uploadFile, acceptType, capture);
            }

            @Override
            public void onPageLoadStarted(XWalkView view, String url) {
                // bringToFront keeps the spinner drawn above the web view while loading.
                mProgress.setVisibility(ProgressBar.VISIBLE);
                mProgress.bringToFront();
            }

            @Override
            public void onPageLoadStopped(XWalkView view, String url, XWalkUIClient.LoadStatus status) {
                // First load after onCreate: reveal the view hidden there.
                if ( bLogin == true ) {
                    xWalkView.setVisibility(View.VISIBLE);
                    bLogin = false;
                }
                mProgress.setVisibility(ProgressBar.INVISIBLE);
                view.bringToFront();

                if ( view.getUrl() != null && ( view.getUrl().equals(getString(R.string.serverDomain) + getString(R.string.signUpUrl)) ||
                        view.getUrl().equals(getString(R.string.serverDomain) + getString(R.string.forgotPassUrl))) ) {
                    // Clearing history on sign-up and forgot-password makes canGoBack false there,
                    // which routes back presses to MainActivity in onBackPressed.
                    view.getNavigationHistory().clear();
                }
            }
        });

        LogWrapper.Logger(TAG, "CURRENT URL: " + xWalkView.getUrl());
        // Hide webview
        xWalkView.setVisibility(View.INVISIBLE);
        bLogin = true;

        LogWrapper.Logger(TAG, "Before on create load sUrl : " + sUrl);

        // Notification intent
        Boolean bNotification = objIntent.getBooleanExtra("notification", false);
        // Load URL unless it is notification. Then the onresume will fetch the url for notifications
        if (bNotification == false) {
            // With the notification flag set, onResume loads the URL instead, so skipping it here
            // avoids loading twice.
            xWalkView.load(sUrl, null);
        }

        if (xWalkView != null) {
            xWalkView.resumeTimers();
            xWalkView.onShow();
        }
    }
}
