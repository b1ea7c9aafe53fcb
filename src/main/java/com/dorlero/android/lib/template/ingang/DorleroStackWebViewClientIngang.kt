/*
 * Web view client for the Ingang web activity that also dismisses that activity's loading
 * indicators. After each page finishes, the parent's handling runs and then any loading snackbar
 * is dismissed. URL overrides send certain mp4 links to a native screen instead of the web view
 * and hand every other URL to the parent.
 */
package com.dorlero.android.lib.template.ingang

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.dorlero.android.lib.template.DorleroStackWebViewClient
import com.dorlero.android.lib.template.ingang.activity.DownloadManagerIngangActivity
import com.dorlero.android.lib.template.ingang.activity.FullscreenPlayerIngangActivity
import com.dorlero.android.lib.template.ingang.activity.WebViewActivityIngang
import com.dorlero.libdoyacutils.DYLog
import com.google.android.material.snackbar.Snackbar

// inGang에서는 Loading Dialog를 가지고 있으므로 이 Loading Dialog를 닫아주는 작업이 필요하다.
class DorleroStackWebViewClientIngang(activity: WebViewActivityIngang) : DorleroStackWebViewClient(activity) {
    companion object {
        const val TAG = "DorleroStackWebViewClientIngang"
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        val loadingSnackBar: Snackbar? = (mActivity as WebViewActivityIngang).loadingSnackbar
        loadingSnackBar?.dismiss()
    }

    override fun _shouldOverrideUrlLoading(view: WebView, url: String, request: WebResourceRequest?): Boolean {
        // Only mp4 links that contain doyacplayer qualify. Paths under /upFolder/ and HLS playlist
        // URLs stay in the web view.
        if (url.contains("doyacplayer") && url.contains(".mp4")
                && !url.contains("/upFolder/")
                && !url.contains("playlist.m3u8")) {
            var activityClass: Class<*>
            // A query such as video.mp4?t=download opens the download manager. Any other value, or
            // no t parameter at all, opens the full-screen player.
            if (Uri.parse(url).getQueryParameter("t") == "download") {
                activityClass = DownloadManagerIngangActivity::class.java
            } else {
                activityClass = FullscreenPlayerIngangActivity::class.java
            }
            var intent: Intent = Intent(mActivity.applicationContext, activityClass)
            DYLog.e(TAG, "shouldOverrideUrlLoading::url=$url")
            intent.data = Uri.parse(url)
            this.mActivity.startActivity(intent)
            // Closes the loading fragment only while it is resumed, because the native screen now
            // takes over.
            val fragment = this.mActivity.loadingFragment
            fragment?.let {
                if (fragment.isResumed) {
                    fragment.dismiss()
                }
            }
            // Returning true tells the WebView the URL was handled, so the WebView does not load
            // it itself.
            return true
        }
        return super._shouldOverrideUrlLoading(view, url, request)
    }
}
