/*
 * Hosts a single WebView built in code, with JavaScript and DOM storage on, that loads the given
 * url. A page calling window.close finishes the activity. Back walks the WebView history before
 * leaving, and the WebView is destroyed with the activity.
 */
package com.dorlero.android.lib.template.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlero.libdoyacutils.DYLegacyLog;

/**
 * Shows one page (a window the portal's page opened, or a video) in its own WebView.
 * Extras: "url", and "screenOrientation" (an ActivityInfo.SCREEN_ORIENTATION_* value).
 */
public class PopUpActivity extends AppCompatActivity {
    private static final String TAG = "PopUpActivity";

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("screenOrientation")) {
            // The fallback 0 is never used, since hasExtra was checked first.
            setRequestedOrientation(getIntent().getIntExtra("screenOrientation", 0));
        }

        webView = new WebView(this);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With a WebViewClient set, links open inside this WebView instead of an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                finish();
            }
        });
        setContentView(webView);

        String url = getIntent().getStringExtra("url");
        DYLegacyLog.e(TAG, "url=" + url);
        // A missing url ends the activity right after the empty WebView was set as its content.
        if (url == null) {
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is destroyed before super.onDestroy to release its resources.
            webView.destroy();
        }
        super.onDestroy();
    }
}
