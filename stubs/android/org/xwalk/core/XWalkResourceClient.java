// Stand-in for Crosswalk's resource client (no registry serves Crosswalk): the callbacks the app
// overrides, with the defaults of a view that handles every URL itself.
package org.xwalk.core;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }
}
