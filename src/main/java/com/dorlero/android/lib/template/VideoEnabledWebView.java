package com.dorlero.android.lib.template;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The portal's WebView (layout activity_web_view). HTML5 fullscreen video is shown by
 * DorleroWebChromeClient through onShowCustomView.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
