package com.getcapacitor;

import android.webkit.WebView;

/** Ranplasan Capacitor (pa sou Maven Central): pon an kenbe WebView paj la. */
public class Bridge {

    private final WebView webView;

    public Bridge(WebView webView) { this.webView = webView; }

    public WebView getWebView() { return webView; }
}
