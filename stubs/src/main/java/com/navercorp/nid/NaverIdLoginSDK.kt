/*
 * Stand-in for NaverIdLoginSDK of the Naver login SDK (com.navercorp.nid:oauth), which is not
 * served here. A sign-in service: it keeps the client settings it is given and starts no real
 * login, so authenticate always answers through the callback's onFailure.
 */
package com.navercorp.nid

import android.content.Context
import com.navercorp.nid.oauth.OAuthLoginCallback

object NaverIdLoginSDK {
    private var clientId: String? = null
    private var clientSecret: String? = null
    private var clientName: String? = null

    fun initialize(context: Context, clientId: String?, clientSecret: String?, clientName: String?) {
        this.clientId = clientId
        this.clientSecret = clientSecret
        this.clientName = clientName
    }

    fun authenticate(context: Context, callback: OAuthLoginCallback) {
        if (clientId.isNullOrEmpty() || clientSecret.isNullOrEmpty()) {
            callback.onError(-1, "네이버 로그인이 초기화되지 않았습니다.")
            return
        }
        callback.onFailure(-1, "네이버 로그인을 사용할 수 없습니다.")
    }

    fun logout() {
    }

    /** No login is made here, so there is never a token. */
    fun getAccessToken(): String? = null
}
