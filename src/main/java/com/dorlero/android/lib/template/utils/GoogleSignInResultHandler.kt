package com.dorlero.android.lib.template.utils

import android.webkit.WebView
import com.dorlero.libdoyacutils.DYLog
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import org.json.JSONObject

/**
 * Hands the result of the Google sign-in (RC_SIGN_IN) to the page, as the Facebook login does:
 * googleLogin.checkGoogleId(account json, id token).
 */
class GoogleSignInResultHandler {
    companion object {
        private const val TAG = "GoogleSignInResultHandler"

        fun handle(task: Task<GoogleSignInAccount>, webView: WebView) {
            try {
                val account = task.getResult(ApiException::class.java)
                val json = JSONObject()
                        .put("id", account.id)
                        .put("email", account.email)
                        .put("name", account.displayName)
                        .put("serverAuthCode", account.serverAuthCode)
                webView.loadUrl("javascript:googleLogin.checkGoogleId(" + JSONObject.quote(json.toString()) + ", " + JSONObject.quote(account.idToken) + ")")
            } catch (e: ApiException) {
                // 취소 또는 실패: 페이지는 그대로 둔다
                DYLog.e(TAG, "Google 로그인 실패 statusCode=${e.statusCode}", e)
            }
        }
    }
}
