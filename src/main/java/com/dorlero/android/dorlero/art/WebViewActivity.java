/*
 * Supplies this app's settings to WebViewActivityIngang. ready fills shared fields, and each URL
 * hook assigns a base-class field with R.string.domain followed by that page's path. onCreate
 * registers the JavaScript bridge once the base class has set up the activity.
 */
package com.dorlero.android.dorlero.art;

import android.os.Bundle;

import com.dorlero.android.lib.template.ingang.activity.AppSettingActivityIngang;
import com.dorlero.android.lib.template.ingang.activity.WebViewActivityIngang;

/**
 * The web portal: the pages of R.string.domain with the JavaScript bridge "android"
 * (window.android.method() on the page).
 */
public class WebViewActivity extends WebViewActivityIngang {

    @Override
    protected void ready() {
        webViewActivity = this;
        appSettingActivityClass = AppSettingActivityIngang.class;
        naverClientId = getString(R.string.naver_client_id);
        naverClientSecret = getString(R.string.naver_client_secret);
    }

    @Override
    protected void default_url() {
        // The hooks assign rather than return. The domain and path strings are joined with no
        // separator added between them.
        default_url = getString(R.string.domain) + getString(R.string.url__root_path);
    }

    @Override
    protected void my_letter_url() {
        my_letter_url = getString(R.string.domain) + getString(R.string.url__my_letter);
    }

    @Override
    protected void my_page_url() {
        my_page_url = getString(R.string.domain) + getString(R.string.url__my_page);
    }

    @Override
    protected void file_receiver_url() {
        file_receiver_url = getString(R.string.domain) + getString(R.string.url__file_receiver);
    }

    @Override
    protected String getVersion() {
        return getString(R.string.version);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // webView is read after super.onCreate. If it is still null at that point, no bridge is
        // added and window.android is absent on the page.
        if (webView != null) {
            webView.addJavascriptInterface(new WebViewJavascriptMethodsIngang(this, appSettingActivityClass), "android");
        }
    }
}
