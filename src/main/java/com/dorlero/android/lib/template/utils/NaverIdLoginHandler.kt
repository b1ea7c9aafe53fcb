/*
 * Joins the activity and the page's WebView in one Naver SDK login callback. The caller passes
 * loginCallback to the SDK. Errors take the same path as failures: a log line and a short toast.
 */
package com.dorlero.android.lib.template.utils

import android.app.Activity
import android.webkit.WebView
import android.widget.Toast
import com.dorlero.libdoyacutils.DYLog
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.OAuthLoginCallback
import org.json.JSONObject

/**
 * Hands the result of the Naver login to the page: naverLogin.checkNaverToken(access token).
 */
class NaverIdLoginHandler(private val activity: Activity, private val webView: WebView) {

    val loginCallback: OAuthLoginCallback = object : OAuthLoginCallback {
        override fun onSuccess() {
            // JSONObject.quote turns the token into a quoted, escaped JavaScript string literal,
            // so the call stays valid even if the token holds quote characters.
            webView.loadUrl("javascript:naverLogin.checkNaverToken(" + JSONObject.quote(NaverIdLoginSDK.getAccessToken()) + ")")
        }

        override fun onFailure(httpStatus: Int, message: String) {
            DYLog.e(TAG, "네이버 로그인 실패: $httpStatus $message")
            Toast.makeText(activity, "네이버 로그인에 실패했습니다. $message", Toast.LENGTH_SHORT).show()
        }

        override fun onError(errorCode: Int, message: String) {
            onFailure(errorCode, message)
        }
    }

    companion object {
        private const val TAG = "NaverIdLoginHandler"
    }
}
