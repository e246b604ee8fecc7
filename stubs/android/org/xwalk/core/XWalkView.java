// Stand-in for Crosswalk's XWalkView (no registry serves Crosswalk): a plain View, not a browser.
// It fetches and draws nothing; it keeps the URL it loaded and its navigation history, calls the
// UI client's page-load callbacks around each navigation, and logs each navigation and script.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class XWalkView extends View {
    private static final String TAG = "XWalkView";
    private final XWalkNavigationHistory navigationHistory = new XWalkNavigationHistory();
    private final Map<String, Object> javascriptInterfaces = new HashMap<>();
    private XWalkResourceClient resourceClient;
    private XWalkUIClient uiClient;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(String url, String content) {
        if (url != null && url.startsWith("javascript:")) {
            Log.d(TAG, "script " + url.substring("javascript:".length()));
            return;
        }
        navigationHistory.add(url);
        navigate(url);
    }

    public void reload(int mode) {
        navigate(getUrl());
    }

    private void navigate(String url) {
        Log.d(TAG, "load " + url);
        if (uiClient != null) {
            uiClient.onPageLoadStarted(this, url);
            uiClient.onPageLoadStopped(this, url, XWalkUIClient.LoadStatus.FINISHED);
        }
    }

    public String getUrl() {
        return navigationHistory.current();
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return navigationHistory;
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void resumeTimers() {
    }

    public void pauseTimers() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onDestroy() {
        javascriptInterfaces.clear();
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
