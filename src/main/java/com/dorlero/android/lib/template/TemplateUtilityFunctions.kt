/*
 * Collects static helpers for an Android app. They build request query strings from stored
 * preferences, derive and cache a device UUID, check whether push messages can be received, hide
 * the system bars, and fetch IP details and presigned URLs over HTTP. Network work is wrapped in
 * RxJava Single values, so nothing is sent until a subscriber attaches. isFcmReceivable chains
 * getFcmToken into isFcmRegisteredOnServer. The "appSettings" preferences file is shared by
 * appendRequiredQueryString and getDeviceUUID, and getIpInfo uses AppSettings as a cache that its
 * own responses refresh.
 */
package com.dorlero.android.lib.template

import android.app.Activity
import android.content.Context
import android.provider.Settings.Secure
import android.telephony.TelephonyManager
import android.view.View
import com.dorlero.android.lib.template.activity.GenericMainActivity
import com.dorlero.android.lib.template.settings.AppSettings
import com.dorlero.libdoyacutils.ConnectionChecker
import com.dorlero.libdoyacutils.DYLog
import com.dorlero.libdoyacutils.NetworkUtility
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import io.reactivex.Single
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.Date
import java.util.LinkedHashMap
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object TemplateUtilityFunctions {
    private const val TAG = "TemplateUtility"
    @JvmStatic
    fun appendRequiredQueryString(baseUrl: String, context: Context): String {
        val spa = context.getSharedPreferences("appSettings", Context.MODE_PRIVATE)
        val registerInstallHistory = spa.getBoolean("needRegisterInstallHistory", false)
        // The separator depends on whether baseUrl already has a query, so "a?x=1" becomes
        // "a?x=1&registerInstallHistory=false&version=…". The flag reads false when it was never
        // stored.
        return baseUrl + (if (baseUrl.contains("?")) "&" else "?") + "registerInstallHistory=" + registerInstallHistory + "&version=" + context.getString(R.string.version)
    }

    @JvmStatic
    fun getDeviceUUID(context: Context): String {
        val spa = context.getSharedPreferences("appSettings", Context.MODE_PRIVATE)
        // The UUID is cached under "UUID" in the same "appSettings" preferences, so once it is
        // stored, later calls return it without reading any device identifier.
        val androidIdStr = spa.getString("UUID", null)
        // An empty stored string counts as absent and causes a new UUID to be derived.
        val uuid: UUID = if (androidIdStr != null && androidIdStr != "") {
            UUID.fromString(androidIdStr)
        } else {
            val androidId =
                Secure.getString(context.contentResolver, Secure.ANDROID_ID)
            try {
                // Some devices share this fixed Android ID, so the telephony device ID is used instead.
                if (androidId != "9774d56d682e549c") {
                    // nameUUIDFromBytes builds a name-based UUID, so the same Android ID always
                    // maps to the same UUID.
                    UUID.nameUUIDFromBytes(androidId.toByteArray(charset("utf8")))
                } else {
                    val deviceId =
                        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
                    // If the telephony ID is null, a random UUID is used; because it is persisted
                    // below, it stays the same until the preferences are cleared.
                    if (deviceId != null) UUID.nameUUIDFromBytes(deviceId.toByteArray(charset("utf8"))) else UUID.randomUUID()
                }
            } catch (e: UnsupportedEncodingException) {
                // UTF-8 is always supported, so this only turns the checked exception into an
                // unchecked one.
                throw RuntimeException(e)
            }.also {
                spa.edit().run {
                    putString("UUID", it.toString())
                    // commit writes synchronously, so the UUID is stored before the function
                    // returns.
                    commit()
                }
            }
        }
        return uuid.toString()
    }

    @JvmStatic
    fun getFcmToken(): Single<String> {
        // The listener is registered only on subscribe, so each subscription asks Firebase for the
        // token again.
        return Single.create { source ->
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // A failed task ends the stream with an error that carries the task's own
                    // exception as the cause.
                    source.onError(GenericMainActivity.MainActivityException("FCM 토큰 등록 확인 오류", task.exception))
                    return@addOnCompleteListener
                }
                val token = task.result?.token
                if (token != null) {
                    source.onSuccess(token)
                } else source.onError(IllegalStateException("FCM 토큰을 확인할 수 없습니다."))
            }
        }
    }

    @JvmStatic
    fun isFcmReceivable(context: Context): Single<Boolean> {
        val connectionChecker = ConnectionChecker(context)
        // With no connection, the result is false and neither Firebase nor the server is
        // contacted.
        return if (!connectionChecker.isConnected()) {
            Single.just(false)
        } else {
            getFcmToken().flatMap { token ->
                isFcmRegisteredOnServer(context, token)
            }.onErrorReturn {
                // 해당 함수 실행 중 에러가 발생하면 FCM을 사용할 수 없는 상황으로 반환한다.
                false
            }
        }
    }

    @JvmStatic
    fun isFcmRegisteredOnServer(context: Context, token: String): Single<Boolean> {
        val url =
            context.getString(R.string.domain) + context.getString(R.string.url__fcm_is_registered)
        return Single.create { source ->
            DYLog.e(TAG, "token ===>>> $token")
            val map: MutableMap<String, String> = LinkedHashMap()
            map["token"] = token
            NetworkUtility.post(url, map, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Failures are emitted only while the subscriber is still attached.
                    if (!source.isDisposed) source.onError(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // The result is true only when the body is exactly "true". Any other text, a
                    // missing body or a non-success status code yields false rather than an error.
                    val result = response.body?.string() == "true"
                    source.onSuccess(result)
                }
            })
        }
    }

    @JvmStatic
    fun hideSystemUI(activity: Activity) {
        // The flags are combined with bitwise or. IMMERSIVE keeps the bars hidden during
        // interaction until the user swipes from an edge.
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN


    }

    /**
     * Gson fills these lateinit fields by reflection, so a response missing either field leaves it
     * uninitialized, and reading it throws.
     */
    class IpInfo {
        lateinit var ip: String
        lateinit var country: String
    }

    /**
     *
     * @param refreshInterval milliseconds default : -> 2 hour
     */
    @JvmStatic
    fun getIpInfo(
        context: Context,
        refreshInterval: Long = 1000 * 60 * 60 * 2,
        syncSettings: Boolean = true
    ): Single<IpInfo> {
        val settings = AppSettings.getSettings(context)
        // An update is needed when there is no timestamp or when the elapsed time reaches
        // refreshInterval. With the default 7,200,000 ms, a value stored one hour ago is reused.
        val needUpdate =
            settings.recentIpUpdatedAt == null || (System.currentTimeMillis() - settings.recentIpUpdatedAt!!.time) >= refreshInterval
        // The cached path needs a stored IP. The country is then asserted non-null, so an IP
        // stored without a country throws here.
        if (settings.recentIp != null && !needUpdate) {
            val info = IpInfo()
            info.ip = settings.recentIp!!
            info.country = settings.recentCountry!!
            return Single.just(info)
        }
        val urlBuilder: HttpUrl.Builder =
            (context.getString(R.string.domain) + "/mer/api/ipinfo/simple").toHttpUrl().newBuilder()
        // Stored values are sent as beforeIp and beforeCountry, so the server receives the
        // previous result with each refresh.
        if (settings.recentIp != null) urlBuilder.addQueryParameter(
            "beforeIp",
            settings.recentIp!!
        )
        if (settings.recentCountry != null) urlBuilder.addQueryParameter(
            "beforeCountry",
            settings.recentCountry!!
        )

        return Single.create { emitter ->
            val client = OkHttpClient()
            val request: Request = Request.Builder()
                .url(urlBuilder.build().toString())
                .build()
            val call = client.newCall(request)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    emitter.onError(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // Non-success status codes become an IOException instead of being parsed.
                    if (!response.isSuccessful) {
                        emitter.onError(IOException("Unexpected code $response"))
                        return
                    }
                    val gson = Gson()
                    val info: IpInfo = try {
                        // A malformed body or a parse failure is reported through onError, and the
                        // callback returns without touching the settings.
                        gson.fromJson(response.body!!.string(), IpInfo::class.java)
                    } catch (e: Exception) {
                        emitter.onError(e)
                        return
                    }
                    // When syncSettings is false, the cache is not updated, so the next call goes
                    // to the network again.
                    if (syncSettings) {
                        settings.recentIp = info.ip
                        settings.recentCountry = info.country
                        settings.recentIpUpdatedAt = Date()
                    }

                    emitter.onSuccess(info)
                }

            })
        }
    }

    @JvmStatic
    fun getR2PresignedUrl(context: Context, bucketName: String, key: String): Single<String> {
        return Single.create { emitter ->
            val client = OkHttpClient()

            // toHttpUrlOrNull yields null for a malformed domain. The later url!! then throws
            // inside Single.create, which reports it as an error. The key is added as an encoded
            // query parameter.
            val url =
                "${
                    context.getString(R.string.domain)
                }/mer/api/cloud-flare/r2/$bucketName/presigned-url".toHttpUrlOrNull()
                    ?.newBuilder()
                    ?.addQueryParameter("key", key)
                    ?.build()
            val request = Request.Builder().url(url!!).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    emitter.onError(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (!response.isSuccessful) {
                        emitter.onError(IOException("Unexpected code $response"))
                        return
                    }
                    // The raw body text is emitted unchanged as the presigned URL. A null body
                    // becomes an IOException.
                    response.body?.run {
                        emitter.onSuccess(string())
                    } ?: emitter.onError(IOException("Response body is null"))
                }
            })
        }
    }

}
