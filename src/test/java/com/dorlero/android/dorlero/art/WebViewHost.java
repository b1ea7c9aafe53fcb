package com.dorlero.android.dorlero.art;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCookieSyncManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The WebView's part that Robolectric leaves out, as Android does it: each page load (loadUrl, reload) reports
 * onPageStarted, and onPageFinished on a later pass of the main looper, to the client set at that time; a loaded
 * page enters the history, and goBack shows the previous one, loading it again; a
 * {@code javascript:} URL runs in the page (kept in {@link #scripts}) and loads no page.
 * Use with {@code @Config(shadows = WebViewHost.class)}, and {@link CookieSync} for CookieSyncManager.
 */
@Implements(WebView.class)
public class WebViewHost extends ShadowWebView {
    @RealObject private WebView webView;
    /** The scripts the app ran in the page, without "javascript:", oldest first. */
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url.startsWith("javascript:")) {
            scripts.add(url.substring("javascript:".length()));
            return;
        }
        super.loadUrl(url, additionalHttpHeaders);
        pushEntryToHistory(url);
        loadPage(url);
    }

    @Implementation
    @Override
    protected void goBack() {
        if (!canGoBack()) return;
        super.goBack();
        loadPage(getUrl());
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        if (getUrl() != null) loadPage(getUrl());
    }

    private void loadPage(String url) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) client.onPageStarted(webView, url, null);
            main.post(() -> {
                WebViewClient finishing = getWebViewClient();
                if (finishing != null) finishing.onPageFinished(webView, url);
            });
        });
    }

    /**
     * CookieSyncManager as Android has it: once a WebView has been created (its constructor allows it),
     * getInstance works without createInstance; Robolectric's wants createInstance first.
     */
    @Implements(CookieSyncManager.class)
    public static class CookieSync extends ShadowCookieSyncManager {
        @Implementation
        protected static CookieSyncManager getInstance() {
            boolean webViewCreated = ReflectionHelpers.getStaticField(CookieSyncManager.class, "sGetInstanceAllowed");
            return webViewCreated ? createInstance(null) : ShadowCookieSyncManager.getInstance();
        }
    }
}
