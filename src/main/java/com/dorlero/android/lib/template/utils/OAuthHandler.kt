package com.dorlero.android.lib.template.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.webkit.CookieManager
import com.dorlero.android.lib.template.R
import com.dorlero.android.lib.template.SessionNetworker
import com.dorlero.libdoyacutils.DorleroLogger
import com.dorlero.libdoyacutils.UtilityFunctions
import com.dorlero.libdoyacutils.security.AESCryptor
import com.google.gson.Gson
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response

/**
 * Dorlero OAuth 핸들러 클래스
 *
 * <p>
 * 사용예
 * <pre>
 *
 *     OAuthHandler.getInstance(this)
 *           .login()
 *           .onSuccess {
 *               mUserName.text = it.name
 *           }
 *           .onFailure { msg, e ->
 *               DorleroLogger.e(TAG, msg, e)
 *           }
 *
 * </pre>
 *
 */
class OAuthHandler private constructor(private val mContext: Context) {
    private val mPreferences: SharedPreferences
    private var mOnLoginSuccess: OnLoginSuccess? = null // 로그인 성공했을 때의 콜백 리스너
    private var mOnLoginFailure: OnLoginFailure? = null // 로그인 실패했을 때의 콜백 리스너
    private val mTokenUtils: TokenUtils

    /**
     * 로그인 작업 시작
     *
     * @return OAuthHandler
     */
    fun login(): OAuthHandler {

        // The session is set up first and auto login runs only from its success callback. A
        // failure reaches the failure listener.
        this.prepare({ networker, response ->  // 데이터 요청 성공
            Log.e(TAG, "로그인 시도...")
            autoLogin() // 로그인시도
        }, { networker, e ->  // 데이터 요청 실패
            Log.e(TAG, "에러")
            mOnLoginFailure?.onFailure(e.message, e)
        })
        // Returns this so onSuccess/onFailure can be chained. The handlers read the listener
        // fields when they run, so listeners set after this call are used if no answer came first.
        return this
    }

    interface OnLoginSuccess {
        fun onSuccess(userInfo: UserInfo?)
    }

    interface OnLoginFailure {
        fun onFailure(message: String?, e: Throwable?)
    }

    /**
     * 로그인 성공했을 때의 콜백 리스너 등록
     *
     * @param onSuccess 콜백 리스너
     * @return OAuthHandler 객체
     */
    fun onSuccess(onSuccess: OnLoginSuccess?): OAuthHandler {
        mOnLoginSuccess = onSuccess
        return this
    }

    /**
     * 로그인 실패했을 때의 콜백 리스너 등록
     *
     * @param onFailure 콜백 리스너
     * @return OAuthHandler 객체
     */
    fun onFailure(onFailure: OnLoginFailure?): OAuthHandler {
        mOnLoginFailure = onFailure
        return this
    }

    private fun prepare(
        onResponse: SessionNetworker.OnResponseListener?,
        onFailure: SessionNetworker.OnFailureListener?
    ) {
        Log.e(TAG, "로그인을 위해 서버에서 세션 키 할당 중...")
        SessionNetworker.getInstance(mContext)
            .runAfterSession(onResponse, onFailure)
    }

    /**
     * The refresh path calls this again with false, so each login() makes at most one refresh
     * attempt and cannot loop between refresh and auto login.
     */
    private fun autoLogin(autoRefresh: Boolean = true) {
        Log.e(TAG, "액세스 토큰을 통한 자동 로그인 시도 중...")
        val url = mContext.getString(R.string.domain) + "/mer/oauth/autoLogin"

        // 요청 만들기
        val request = Request.Builder()
            .url(url)
            .headers(tokenUtils().authorizationHeader())
            .build()

        SessionNetworker.getInstance(mContext)
            .call(request, { networker, response -> handleAutoLoginResponse(response, autoRefresh) }, { networker, e ->
                mOnLoginFailure?.onFailure(e.message, e)
            })

    }

    private fun handleAutoLoginResponse(
        response: Response,
        autoRefresh: Boolean
    ) {
        // Any status other than 200 counts as failure. With autoRefresh false, a failure here ends
        // without calling either listener.
        if (response.code != 200) { // 로그인 실패
            Log.e(TAG, "액세스 토큰을 통한 자동 로그인 실패!")
            if (autoRefresh) refresh()
        } else {
            Log.e(TAG, "액세스 토큰을 통한 자동 로그인 성공")
            try {
                val userInfo = parseAutoLoginResponse(response)
                // Parsing sits inside the try so that a missing body or user and any decrypt error
                // reach the failure listener, not the caller.
                if (mOnLoginSuccess != null) { // 성공 콜백리스너가 등록되어 있으면 콜백
                    mOnLoginSuccess!!.onSuccess(userInfo)
                }
            } catch (ex: Exception) {
                Log.e(TAG, ex.message, ex)
                if (mOnLoginFailure != null) {
                    mOnLoginFailure!!.onFailure(ex.message, ex)
                }
            }
        }
    }

    /**
     * Only userId and name arrive encrypted and are decrypted in place. The other UserInfo fields
     * are returned exactly as parsed.
     */
    @Throws(IOException::class, AESCryptor.AESCryptorException::class)
    private fun parseAutoLoginResponse(
        response: Response
    ): UserInfo {
        val gson = Gson() // 응답을 파싱하기 위한 Gson 파서 생성
        val userInfoResponse = gson.fromJson(
            response.body!!.string(),
            UserInfoResponse::class.java
        ) // 응답 Json 파싱
        val cryptor = AESCryptor() // 암호화된 데이터 해독을 위한 컨버터
        val user = userInfoResponse.user!!
        user.userId = cryptor.decrypt(user.userId)
        user.name = cryptor.decrypt(user.name)
        return user
    }

    private fun refresh() {
        Log.e(TAG, "리프레시 토큰으로 갱신 시도 중...")

        // 요청 만들기
        val url: HttpUrl = (mContext.getString(R.string.domain) + "/mer/oauth/refresh")
            .toHttpUrl()

        // The refresh token goes in the form body, never in the URL.
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .post(FormBody.Builder().add("refresh_token", tokenUtils().refreshToken() ?: "").build())
            .build()

        SessionNetworker.getInstance(mContext)
            .call(request, { networker, response -> handleRefreshToken(response) }, { networker, e ->
                mOnLoginFailure?.onFailure(e.message, e)
            })

    }

    private fun handleRefreshToken(
        response: Response
    ) {
        Log.e(TAG, "서버에서 리프레시 토큰 요청 응답 받음. 상태 코드: ${response.code}")
        // On 200, both tokens are stored and auto login is retried once with refresh disabled.
        if (response.code == 200) {
            try {
                val gson = Gson()
                val refreshTokenResponse = gson.fromJson(
                    response.body!!.string(),
                    RefreshTokenResponse::class.java
                )
                Log.e(TAG, "서버에서 access_token 수신")
                Log.e(TAG, "서버에서 refresh_token 수신")
                // Both values are written even if a field is absent from the JSON, which stores
                // null. apply() updates the in-memory preferences at once, so the following
                // autoLogin already sends the new access token.
                tokenUtils()
                    .accessToken(refreshTokenResponse.access_token)
                    .refreshToken(refreshTokenResponse.refresh_token)

                autoLogin(false)
            } catch (ex: Exception) {
                // Logout and the callback happen only when a failure listener is registered. An
                // unreadable or malformed body is caught here.
                if (mOnLoginFailure != null) {
                    mOnLoginFailure!!.onFailure("리프레시 토큰 갱신 실패!", ex)
                    DorleroLogger.e(TAG, "리프레시 토큰 갱신 실패! CASE 1", ex)
                    AccountManager(mContext).logout()
                }
            }
        } else if (mOnLoginFailure != null) {
            // Stored login state is cleared before the failure callback runs. As above, this
            // happens only when a listener exists.
            AccountManager(mContext).logout()
            DorleroLogger.e(TAG, "리프레시 토큰 갱신 실패! CASE 2")
            mOnLoginFailure!!.onFailure(
                "리프레시 토큰 갱신 실패!",
                RuntimeException("토큰이 만료되었습니다. 다시 로그인해주세요.")
            )
        }
    }

    class UserInfo {
        var no: Int? = null // 사용자 번호
        var userId: String? = null // 아이디
        var name: String? = null // 사용자 이름
        var profileImageUrl: String? = null // 사용자 프로필 이미지
        var allowOfflinePlay: Boolean? = null // 오프라인 재생 가능 여부
        var userFlag: Int? = null // 사용자 권한 플래그
        var streamingQuality: String? = null // 스트리밍 품질 등급
        var streamingProtocol: String? = null // 스트리밍 프로토콜
    }

    /**
     * Gson fills these fields by reflection, so the private setters do not block parsing.
     */
    private class UserInfoResponse {
        var user: UserInfo? = null // 사용자 정보
            private set
        private var message: String? = null // 서버에서 전송되는 에러 메세지
    }

    private class RefreshTokenResponse {
        var access_token: String? = null // 서버에서 수신된 엑세스 토큰
            private set
        var refresh_token: String? = null // 서버에서 수신 된 리프레시 토큰
            private set
        private var expires_in: Long? = null
        private var token_type: String? = null // OAuth 토큰 종류
    }

    inner class TokenUtils {
        /**
         * HTTP 헤더에 포함시켜 서버로 전송 시킬 Authorization 반환
         *
         *
         * <pre>
         *  // Authorization 헤더 생성
         * Headers headers = new Headers.Builder()
         * .add("Authorization", "Bearer " + accessToken)
         * .add("Accept", "application/json")
         * .build();
         * </pre>
         *
         * @return 액세스 토큰이 포함된 OkHttp Headers
         */
        fun authorizationHeader(): Headers {
            // A missing access token is concatenated as the text "Bearer null".
            return Headers.Builder()
                .add("Authorization", "Bearer " + accessToken())
                .add("Accept", "application/json")
                .build()
        }

        /**
         * 액세스 토큰 반환
         *
         * @return 'accessToken' 쉐어드 프리퍼런스에서 반환. 값이 없으면 null 반환
         */
        fun accessToken(): String? {
            return mPreferences.getString("accessToken", null)
        }

        /**
         * 액세스 토큰 등록
         *
         * @param accessToken 엑세스 토큰
         * @return TokenUtils 객체
         */
        fun accessToken(accessToken: String?): TokenUtils {
            val editor = mPreferences.edit()
            editor.putString("accessToken", accessToken)
            editor.apply()
            return this
        }

        fun expiresIn(): Long {
            // Returns 0 when no expiry has been stored.
            return mPreferences.getLong("accessTokenExpiresIn", 0)
        }

        fun expiresIn(value: Long): TokenUtils {
            val editor = mPreferences.edit()
            editor.putLong("accessTokenExpiresIn", value)
            editor.apply()
            return this
        }

        /**
         * 리프레시 토큰 반환
         *
         * @return 'refreshToken' 설정에서 가져옴. 값이 없으면 null 반환
         */
        fun refreshToken(): String? {
            return mPreferences.getString("refreshToken", null)
        }

        /**
         * 리프레시 토큰 등록
         *
         * @param refreshToken 리프레시 토큰
         * @return TokenUtils 객체
         */
        fun refreshToken(refreshToken: String?): TokenUtils {
            val editor = mPreferences.edit()
            editor.putString("refreshToken", refreshToken)
            editor.apply()
            return this
        }

        /**
         * 내부에 저장되어있는 액세스토큰 및 리플래시토큰을 쿠키에 세팅
         *
         * @param full 액세스 토큰 정보 포함 여부 (안드로이드 쪽에서 저장한 웹에서 필요한 데이터)
         */
        fun setTokenOnCookie(full: Boolean = true) {

            // 웹뷰 쿠키 초기화하지 않음
            val cookieManager = CookieManager.getInstance()
            cookieManager.setCookie(
                mContext.getString(R.string.domain),
                "auth.strategy=laravelPassport; Path=/;"
            )

            // 만료 날짜 설정
            val current = Date()
            // Adds 180 days in milliseconds: 86,400,000 × 180 = 15,552,000,000. The 1000L makes
            // the product Long, since it would overflow Int.
            current.time = current.time + (1000L * 60 * 60 * 24) * 180
            // Formats in the device's default time zone. The text "000Z" is a literal suffix after
            // the seconds, not a real offset.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'000Z'")
            val exp = sdf.format(current)

            // 리플래시 토큰 쿠키 설정
            if (refreshToken() != null)
            cookieManager.setCookie(
                mContext.getString(R.string.domain),
                "auth._token_refresh.laravelPassport=" + refreshToken() + "; Expires=" + exp + "; Path=/; HttpOnly;"
            )
            // With full false, only the strategy cookie and the refresh token cookie are written.
            if (full) {

                // 액세스 토큰 정보 설정
                cookieManager.setCookie(
                    mContext.getString(R.string.domain),
                    "auth._token.laravelPassport=Bearer%20" + accessToken() + "; Path=/;"
                )
                cookieManager.setCookie(
                    mContext.getString(R.string.domain),
                    "auth._token_expiration.laravelPassport=" + expiresIn() + "; Path=/;"
                )
            }
            // Persists the cookies set above to storage instead of waiting for the periodic sync.
            cookieManager.flush()
        }

        /**
         * 액세스 토큰 정보를 쿠키에서 추출하여 내부 쉐어드 프리퍼런스에 저장
         */
        fun storeTokenFromCookie() {
            // Each stored value is replaced only when its cookie exists. An absent cookie leaves
            // the earlier value in place.
            val refreshToken = UtilityFunctions.getCookie(
                mContext.getString(R.string.domain),
                "auth._token_refresh.laravelPassport"
            )

            // 새로운 리플래시 토큰이 있다면
            if (refreshToken != null) {
                refreshToken(refreshToken)
            }
            val token = UtilityFunctions.getCookie(
                mContext.getString(R.string.domain),
                "auth._token.laravelPassport"
            )

            // 액세스 토큰이 쿠키에 있으면
            if (token != null) {
                // 액세스 토큰 추출
                accessToken(token.replace("Bearer ", ""))
            }
            val expiration = UtilityFunctions.getCookie(
                mContext.getString(R.string.domain),
                "auth._token_expiration.laravelPassport"
            )

            // 액세스 토큰 유효시간을 가져오는데 성공
            if (expiration != null) {
                // 액세스 토큰 유효 시간이 있으면 만료 날짜 등록
                expiresIn(expiration.toLong())
            }
        }
    }

    fun tokenUtils(): TokenUtils {
        return mTokenUtils
    }

    companion object {
        private var mInstance: OAuthHandler? = null
        private const val TAG = "OAuthHandler"

        /**
         * OAuthHandler 객체 반환
         *
         * @param context 컨텍스트
         * @return OAuthHandler
         */
        @JvmStatic
        fun getInstance(context: Context): OAuthHandler {
            // Not synchronized. The application context of the first call is kept for the life of
            // the singleton, and later contexts are ignored.
            if (mInstance == null) {
                mInstance = OAuthHandler(context.applicationContext)
            }
            return mInstance!!
        }
    }

    init {
        // mPreferences must be assigned before TokenUtils is used, because every TokenUtils method
        // reads it.
        mPreferences = mContext.getSharedPreferences("appSettings", Context.MODE_PRIVATE)
        mTokenUtils = TokenUtils()
    }
}
