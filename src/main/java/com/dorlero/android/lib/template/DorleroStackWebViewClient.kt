/*
 * Drives a WebView hosted by GenericWebViewActivity: it shows a loading dialog fragment while a
 * page loads, then on finish dismisses it, saves the auth token from a cookie and flushes cookies
 * to disk. Every navigation passes through _shouldOverrideUrlLoading, which decides where the URL
 * goes. Depending on its shape, a URL may load in place, open a new copy of the activity, open
 * PopUpActivity, go to an external app or a market listing, or be replaced by
 * NoNetworkConnectionActivity. The urlLoaded flag links the two halves: until a page finishes
 * loading or an http(s) link passes, that first link loads in place without any routing.
 */
package com.dorlero.android.lib.template

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dorlero.android.lib.template.activity.GenericWebViewActivity
import com.dorlero.android.lib.template.activity.NoNetworkConnectionActivity
import com.dorlero.android.lib.template.activity.PopUpActivity
import com.dorlero.android.lib.template.fragment.WebViewLoadingDialogFragment
import com.dorlero.android.lib.template.utils.KakaoLinkHandler
import com.dorlero.android.lib.template.utils.OAuthHandler
import com.dorlero.libdoyacutils.ConnectionChecker
import com.dorlero.libdoyacutils.DYLog
import com.dorlero.libdoyacutils.UtilityFunctions
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.net.URISyntaxException

/**
 * Subclasses can replace the routing by overriding _shouldOverrideUrlLoading; both platform
 * overloads call it.
 */
open class DorleroStackWebViewClient(protected var mActivity: GenericWebViewActivity) : WebViewClient() {
    /**
     * Set by onPageFinished or by the first http(s) link; while false, that link loads in the
     * current WebView without any routing.
     */
    private var urlLoaded = false
    private var mPageFinished = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        DYLog.e(TAG, "onPageStarted() called with url=$url")
        mPageFinished = false
        mActivity.setWebViewPageFinished(false)
        // Both page-finished flags are reset before this check, so they are cleared even when no
        // dialog is added to a finishing or destroyed activity.
        if ((mActivity.isFinishing) || (mActivity.isDestroyed)) {
            return
        }
        val fmgr = mActivity.fragmentManager
        val transaction = fmgr.beginTransaction()
        // Removing any dialog under the same tag in the same transaction means repeated page
        // starts replace the old dialog instead of stacking another.
        fmgr.findFragmentByTag("loadingDialog")?.apply { transaction.remove(this) }
        mActivity.loadingFragment = WebViewLoadingDialogFragment()
        transaction.add(mActivity.loadingFragment, "loadingDialog")

        // The transaction is not committed yet, so this lookup sees the earlier dialog, not the
        // one just added; show is queued when there was none or it was hidden.
        val f = fmgr.findFragmentByTag("loadingDialog")
        if ((f == null) || (!f.isVisible)) {
            transaction.show(mActivity.loadingFragment)
        }
        // Allows the commit even after the activity saved its state; the change can then be lost
        // on restore.
        transaction.commitAllowingStateLoss()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        DYLog.e(TAG, "onPageFinished(WebView, String) called!")
        super.onPageFinished(view, url)
        mActivity.run {
            // The dialog is dismissed only while resumed; otherwise it stays attached until the
            // next onPageStarted removes it by tag.
            this.loadingFragment?.run {
                if (this.isResumed)
                    this.dismiss()
            }
            setWebViewPageFinished(true)
        }
        mPageFinished = true
        // From now on, http(s) links go through the full routing instead of the first-load
        // shortcut.
        urlLoaded = true
        val refreshToken = UtilityFunctions.getCookie(mActivity.getString(R.string.domain), "auth._token_refresh.laravelPassport")
        // Only the presence of the token is logged, never its value
        val refreshTokenState = if (refreshToken == null) "NULL" else "****"

        DYLog.e(TAG, "refreshToken ==>> $refreshTokenState")
        FirebaseCrashlytics.getInstance().log("refreshToken ==>> $refreshTokenState")

        // The token is read from the cookie store, then flush writes cookies to persistent storage
        // so they survive process death.
        OAuthHandler.getInstance(mActivity).tokenUtils().storeTokenFromCookie()
        CookieManager.getInstance().flush()
    }

    /**
     * 해당 intent 가 Activity 가 없으면 Market App 으로 연동
     */
    private fun startSchemeIntent(url: String): Boolean {
        // Reads an intent: URL into an Intent; a malformed one returns false, so the WebView
        // handles the URL itself.
        val startIntent: Intent = try {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
            return false
        }
        startIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        // The BROWSABLE category and the cleared component and selector let the system pick only a
        // browsable activity, not a component named inside the URL.
        startIntent.component = null
        startIntent.selector = null
        return try {
            mActivity.startActivity(startIntent)
            true
        } catch (e: ActivityNotFoundException) {
            val packageName = startIntent.getPackage()
            if (!TextUtils.isEmpty(packageName)) {
                try {
                    mActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    true
                } catch (e: ActivityNotFoundException) {
                    false
                }
            } else false
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        return _shouldOverrideUrlLoading(view, url, request)
    }

    @Deprecated(message = "Deprecated in Java", ReplaceWith("_shouldOverrideUrlLoading(view, url, null)"))
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return _shouldOverrideUrlLoading(view, url, null)
    }

    @Suppress("NAME_SHADOWING")
    protected open fun _shouldOverrideUrlLoading(view: WebView, url: String, request: WebResourceRequest?): Boolean {
        DYLog.e(TAG, "_shouldOverrideUrlLoading(WebView, String) called!")
        DYLog.e(TAG, "url: $url")
        DYLog.e(TAG, "webView.getOriginalUrl(): ${view.originalUrl}")
        DYLog.e(TAG, "webView.getUrl(): ${view.url}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            DYLog.e(TAG, "request.isRedirect() ====>>>> ${request!!.isRedirect}")

        // While offline, every navigation is consumed and the no-network screen opens instead.
        if (!ConnectionChecker(mActivity).isConnected()) {
            val noNetIntent = Intent(mActivity, NoNetworkConnectionActivity::class.java)
            mActivity.startActivity(noNetIntent)
            return true
        }

        if (KakaoLinkHandler.handleKakaoLink(url, mActivity))
            return true

        // OAuth URLs go to the base client, which returns false, so the flow stays in this WebView
        // ahead of the domain routing.
        if (url.contains("/mer/oauth/"))
            return super.shouldOverrideUrlLoading(view, url)

        val uri: Uri? = Uri.parse(url)

        return when {
            (url.contains("mobile_pc=y") || url.contains("desktopMode=1")) -> {
                val intent =
                        Intent()
                                .run {
                                    action = Intent.ACTION_VIEW
                                    addCategory(Intent.CATEGORY_BROWSABLE)
                                    setData(uri)
                                    this
                                }
                mActivity.startActivity(intent)
                return true
            }
            (url.contains("/upFolder/") && url.contains(".mp4")) || (url.contains("playlist.m3u8")) -> {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                mActivity.startActivity(intent)
                return true
            }
            URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url) -> {
                // javascript: URLs land here and return false, so the WebView runs them.
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    false

                else if (url.contains(".mp4") || url.contains("/player/mobileVideojsPlayer.php")) {
                    val intent = Intent(mActivity, PopUpActivity::class.java)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.selector = null
                    intent.putExtra("url", url)
                    if (url.contains("/player/mobileVideojsPlayer.php")) {
                        intent.putExtra("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    }
                    mActivity.startActivity(intent)
                    true
                } else if (!urlLoaded) {
                    DYLog.e(TAG, "urlLoaded : false when : $url")
                    urlLoaded = true

                    false
                }
                else if (view.url != null && view.url == url) {
                    DYLog.e(TAG, "새로고침??")
                    false
                } else {
                    val domain = mActivity.getString(R.string.domain)
                    // Off-domain links load in the same WebView.
                    if (!(url.contains(domain))) {
                        false
                    } else {
                        var bypassedUrl: String? = null
                        // Listed paths load in place; for example a URL containing
                        // "/dorlero/downloadFile.php" sets bypassedUrl and returns false.
                        arrayOf(
                                "/renewal_ingang/player/playerVerification.php"
                                , "/renewal_ingang/08milk/process/member_register.php"
                                , "/renewal_ingang/08milk/process/jungmember2.php"
                                , "/dorlero/downloadFile.php"
                        ).forEach { if (url.contains(it)) bypassedUrl = it }
                        if (bypassedUrl == null) {
                            // On API 24+, a redirect reloads this activity's WebView with
                            // appendRequiredQueryString applied. Any other link starts a new copy
                            // of the same activity class with the URL as an extra. Below API 24
                            // the result is false.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                if (request!!.isRedirect)
                                    mActivity.loadUrl(mActivity.appendRequiredQueryString(url))
                                else {
                                    val intent = Intent(mActivity, mActivity.javaClass)
                                    intent.putExtra("url", mActivity.appendRequiredQueryString(url))
                                    mActivity.startActivity(intent)
                                }
                                true
                            } else
                                false
                        } else false
                    }
                }
            }
            else -> {
                // Non-network schemes: a parse failure hands the URL back to the WebView.
                val uri = try {
                    Uri.parse(url)
                } catch (e: Exception) {
                    return false
                }
                when {
                    "intent" == uri.scheme -> {
                        startSchemeIntent(url)
                    }
                    else -> {
                        // Other schemes, such as tel: or app-specific ones, go to whatever app
                        // resolves them; if none does, the result is false.
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        /*해당 intent 는 외부 App 연결 실패시 Exception 발생하므로 try ~ catch 로 예외 처리 함.*/

                        try {
                            //해당 uri 가 phone android 의 activity 나 intent 가 연결할 수 있는 App 있으면 연결 됨.
                            mActivity.startActivity(intent)
                        } catch (e: Exception) {
                            return false
                        }

                        true
                    }
                }
            }
        }
    }

    /**
     * The base implementation cancels the load by default; goBack then returns to the previous
     * page, and the error is logged to Crashlytics first.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        FirebaseCrashlytics.getInstance().log("SSL ERROR!!!!!!!!! ========>>>>>> $error")
        super.onReceivedSslError(view, handler, error)
        view?.goBack()
    }


    @Deprecated("")
    private fun handleUrlLoading(url: String, isRedirect: Boolean, request: WebResourceRequest?): Boolean {
        DYLog.e(TAG, "handleUrlLoading(String, boolean, WebResourceRequest) fired with redirected=$isRedirect")
        if (isRedirect)
            return false

        if (request != null) {
            DYLog.e(TAG, "request.getMethod()=" + request.method)
            if (request.method == "POST")
                return false
        }

        val i = Intent(mActivity, mActivity.javaClass)
        i.putExtra("url", mActivity.appendRequiredQueryString(url))
        mActivity.startActivity(i)

        return true
    }

    companion object {
        private const val TAG = "AppWebViewClient"
    }

}
