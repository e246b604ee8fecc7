// Stand-in for Crosswalk's navigation history (no registry serves Crosswalk): the URLs loaded.
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {
    private final List<String> urls = new ArrayList<>();

    void add(String url) {
        urls.add(url);
    }

    String current() {
        return urls.isEmpty() ? null : urls.get(urls.size() - 1);
    }

    public boolean canGoBack() {
        return urls.size() > 1;
    }

    public void clear() {
        String current = current();
        urls.clear();
        if (current != null) {
            urls.add(current);
        }
    }
}
