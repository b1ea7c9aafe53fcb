package com.dorlero.android.lib.template.utils

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import com.dorlero.android.lib.template.LoginManager
import com.google.gson.JsonParser
import io.reactivex.Completable

/**
 * 계정 정보. 토큰 로그인과 사용자 정보는 OAuthHandler, 세션의 로그인 상태 조회는 LoginManager 가 맡는다.
 *
 * 사용자 정보는 AppSettings 와 같은 "appSettings" 설정(userId, userName, userFlag)에 저장되므로
 * AppSettings.userId 와 항상 같은 값을 가리킨다.
 */
class AccountManager(private val mContext: Context) {

    private val mPreferences: SharedPreferences =
        mContext.getSharedPreferences("appSettings", Context.MODE_PRIVATE)

    interface LoginCallback {
        fun onSuccess()
        fun onFail(e: Throwable)
    }

    interface CheckLoginStatusCallback {
        fun onSuccess(result: LoginResult)
        fun onFail(result: LoginResult)
    }

    class LoginResult : LoginManager.LoginResult()

    fun userId(): String? {
        return mPreferences.getString("userId", null)
    }

    fun name(): String? {
        return mPreferences.getString("userName", null)
    }

    fun userFlag(): Int {
        return mPreferences.getInt("userFlag", -1)
    }

    /**
     * 리프레시 토큰이 있으면 자동 로그인을 시도할 수 있다.
     */
    fun canAutoLogin(): Boolean {
        return OAuthHandler.getInstance(mContext).tokenUtils().refreshToken() != null
    }

    /**
     * 저장된 토큰으로 로그인하고 사용자 정보를 저장한다.
     */
    fun login(callback: LoginCallback) {
        // The listeners are set before login() starts, since a refused connection can fail it
        // before a chained onFailure would be set.
        OAuthHandler.getInstance(mContext)
            .onSuccess(object : OAuthHandler.OnLoginSuccess {
                override fun onSuccess(userInfo: OAuthHandler.UserInfo?) {
                    userInfo?.let {
                        mPreferences.edit()
                            .putString("userId", it.userId)
                            .putString("userName", it.name)
                            .putInt("userFlag", it.userFlag ?: -1)
                            .apply()
                    }
                    callback.onSuccess()
                }
            })
            .onFailure(object : OAuthHandler.OnLoginFailure {
                override fun onFailure(message: String?, e: Throwable?) {
                    callback.onFail(e ?: IllegalStateException(message))
                }
            })
            .login()
    }

    /**
     * 웹에서 받은 토큰 응답 JSON(access_token, refresh_token, expires_in 초)을 저장하고 로그인한다.
     */
    fun loginV2(json: String): Completable {
        return Completable.create { emitter ->
            val token = JsonParser.parseString(json).asJsonObject
            val tokenUtils = OAuthHandler.getInstance(mContext).tokenUtils()
            tokenUtils.accessToken(token.get("access_token")?.asString)
                .refreshToken(token.get("refresh_token")?.asString)
                .expiresIn(token.get("expires_in")?.let { System.currentTimeMillis() + it.asLong * 1000 } ?: 0L)

            login(object : LoginCallback {
                override fun onSuccess() {
                    emitter.onComplete()
                }

                override fun onFail(e: Throwable) {
                    emitter.tryOnError(e)
                }
            })
        }
    }

    /**
     * 토큰, 사용자 정보, 세션 쿠키를 지운다.
     */
    fun logout() {
        OAuthHandler.getInstance(mContext).tokenUtils()
            .accessToken(null)
            .refreshToken(null)
            .expiresIn(0L)

        mPreferences.edit()
            .remove("userId")
            .remove("userName")
            .remove("userFlag")
            .apply()

        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    /**
     * 서버 세션의 로그인 상태를 조회한다.
     */
    fun checkLoginStatusAsync(callback: CheckLoginStatusCallback) {
        LoginManager(mContext).checkLoginStatusAsync(object : LoginManager.CheckLoginStatusCallback {
            override fun onSuccess(loginResult: LoginManager.LoginResult) {
                callback.onSuccess(loginResult.toAccountResult())
            }

            override fun onFail(loginResult: LoginManager.LoginResult) {
                callback.onFail(loginResult.toAccountResult())
            }
        })
    }

    private fun LoginManager.LoginResult.toAccountResult(): LoginResult {
        val result = LoginResult()
        result.status = status
        result.userId = userId
        result.userName = userName
        result.userFlag = userFlag
        result.moveTo = moveTo
        result.error = error
        return result
    }
}
