package com.allalin.pageslibrary.views.webview;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

// Records whether the view turns on remote debugging of its web content
@Implements(WebView.class)
public class DebuggingShadowWebView extends ShadowWebView {
    /**
     * Boxed, so null means the switch was never called; each later call overwrites it.
     */
    static Boolean debuggingEnabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debuggingEnabled = enabled;
    }
}
