package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Ranplasan Capacitor (com.getcapacitor pa sou Maven Central): yon Activity ki fè WebView paj la
 * (JavaScript aktive), montre l epi kenbe l nan `bridge`.
 */
public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView w = new WebView(this);
        w.getSettings().setJavaScriptEnabled(true);
        setContentView(w);
        bridge = new Bridge(w);
    }
}
