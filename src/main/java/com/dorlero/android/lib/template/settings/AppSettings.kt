/*
 * Wraps the "appSettings" shared preferences as a set of typed properties plus generic key access,
 * and keeps a record of the last trusted time. Instances come only from getSettings, which reads
 * the stored keys into a fresh object. Properties with custom setters write straight back on each
 * assignment, so loading also rewrites those keys, while the others live only in memory. syncTime
 * refreshes lastSystemTime and lastOnline from the server when a connection exists; otherwise it
 * only moves lastSystemTime forward from the device clock.
 */
package com.dorlero.android.lib.template.settings

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.dorlero.android.lib.template.R
import com.dorlero.android.lib.template.SessionNetworker
import com.dorlero.libdoyacutils.ConnectionChecker
import com.dorlero.libdoyacutils.DYLog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import java.util.Date

class AppSettings
private constructor(private val mContext: Context) {

    private val mPreferences: SharedPreferences = mContext.getSharedPreferences(
            "appSettings", Context.MODE_PRIVATE
    )

    // Properties without a custom setter, such as this one, are loaded by getSettings but never
    // written back by this class.
    var launchCount: Int = 0

    var gcmId: String? = null
    var userFlag: Int = 0
    var userProfileImageUrl: String? = null
    @Deprecated("OAuth 방식으로 변경된 {@link AccountManager#userId()}를 사용할 것!")
    var userId: String? = null
    @Deprecated("OAuth 방식으로 변경된 {@link AccountManager#name()}을 사용할 것!")
    var userName: String? = null
    var lastOnline: Date? = null
        set(d) {
            field = d
            // A null assignment clears the field in memory but leaves the stored value, so the
            // next getSettings reads the old time back.
            if (d != null) {
                val editor = mPreferences.edit()
                editor.putLong("lastOnline", d.time)
                editor.apply()
            }
        }

    var lastSystemTime: Date? = null
        set(d) {
            field = d
            if (d != null) {
                val editor = mPreferences.edit()
                editor.putLong("lastSystemTime", d.time)
                editor.apply()
            }
        }

    // getSettings defaults this to 11 and, through this setter, stores that default on the first
    // load.
    var lastExecutedRevision: Int = 0
        set(value) {
            field = value
            val editor = mPreferences.edit()
            editor.putInt("lastExecutedRevision", value)
            editor.apply()
        }
    var isStreamingAllowed: Boolean = false
    var lastVersionCode: Int = 0
        set(value) {
            field = value
            val editor = mPreferences.edit()
            editor.putInt("lastVersionCode", value)
            editor.apply()
        }

    var recentIp: String? = null
        set(value) {
            field = value
            val editor = mPreferences.edit()
            editor.putString("recentIp", value)
            editor.apply()
        }
    var recentCountry: String? = null
        set(value) {
            field = value
            val editor = mPreferences.edit()
            editor.putString("recentCountry", value)
            editor.apply()
        }
    /**
     * {recentIp}, {country}가 설정된 시점을 기록한다.
     */
    var recentIpUpdatedAt: Date? = null
        set(value) {
            field = value
            val editor = mPreferences.edit()
            // Null is stored as 0, and getSettings turns 0 back into null, so the pair
            // round-trips.
            editor.putLong("recentIpUpdatedAt", if (value == null) 0 else value.time)
            editor.apply()
        }

    @Deprecated("이제 쓰이지 않음")
    var playerApp: PlayerApp = PlayerApp.INTERNAL
    var offlinePlayAllowed: Boolean = false
        set(allowOfflinePlay) {
            field = allowOfflinePlay
            val editor = mPreferences.edit()
            editor.putBoolean("allowOfflinePlay", allowOfflinePlay)
            editor.apply()
        }

    // Only kept in memory; getSettings reads "streaming:quality", but this setter does not write
    // it.
    var streamingQuality = StreamingQuality.HIGH
        set(quality) {
            field = quality
        }


    // stateless
    fun getString(key: String): String? {
        return mPreferences.getString(key, null)
    }

    // stateless
    fun getBoolean(key: String): Boolean {
        // Returns false both for an absent key and for a stored false; use contains to tell the
        // two apart.
        return mPreferences.getBoolean(key, false)
    }

    // stateless
    operator fun contains(key: String): Boolean {
        return mPreferences.contains(key)
    }

    fun remove(key: String) {
        // remove, the set operators and the persisting setters each open their own editor and
        // apply it, so several changes are written one by one.
        val editor = mPreferences.edit()
        editor.remove(key)
        editor.apply()
    }

    // Lets callers write settings["key"] = value, with one overload each for strings, booleans and
    // ints.
    operator fun set(key: String, value: String?) {
        val editor = mPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    operator fun set(key: String, value: Boolean) {
        val editor = mPreferences.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    operator fun set(key: String, value: Int) {
        val editor = mPreferences.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    // Server time arrives in seconds and is multiplied by 1000 into milliseconds. Both
    // lastSystemTime and lastOnline take it through their persisting setters.
    fun syncTime() {
        if (ConnectionChecker(mContext).isConnected()) {
            SessionNetworker(mContext)
                    .call(mContext.getString(R.string.domain) + mContext.getString(R.string.url__server_time)
                    ) { call, response ->
                        val body = response.body
                        if (body != null) {
                            // the body can only be read once, so keep it for the error log
                            var text: String? = null
                            // Parse and field errors are caught and sent to Crashlytics with the
                            // raw text, so a malformed response leaves both times unchanged.
                            try {
                                text = body.string()
                                val now = Date(JsonParser().parse(text).asJsonObject.get("timestamp").asLong * 1000)
                                Log.e(TAG, "now=$now")
                                lastSystemTime = now
                                lastOnline = now
                            } catch (e: Exception) {
                                FirebaseCrashlytics.getInstance().log("body=" + text)
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }

                        }
                    }
        } else {
            val now = Date()
            Log.e(TAG, "now is $now")
            // Moves lastSystemTime only forward. With a stored 10:00 and a device clock at 09:00
            // the stored value stays, so a clock set back cannot lower it.
            if (now.after(lastSystemTime)) {
                Log.e(TAG, "now is after than $lastSystemTime")
                lastSystemTime = now
            } else {
                Log.e(TAG, "now is before than $lastSystemTime")
            }
        }
    }

    companion object {

        private const val TAG = "AppSettings"

        const val PLAYER_APP_INTERNAL = "PLAYER_APP_INTERNAL"

        const val PLAYER_APP_BEATPLAYER = "PLAYER_APP_BEATPLAYER"

        fun getSettings(context: Context): AppSettings {
            val settings = AppSettings(context)

            settings.launchCount = settings.mPreferences.getInt("launchCount", 0)
            settings.gcmId = settings.mPreferences.getString("gcmId", "")
            settings.userFlag = settings.mPreferences.getInt("userFlag", -1)
            settings.userProfileImageUrl = settings.mPreferences.getString("userProfileImageUrl", "")
            // Missing times become Date(0), the epoch, not null.
            settings.lastOnline = Date(settings.mPreferences.getLong("lastOnline", 0))
            settings.lastSystemTime = Date(settings.mPreferences.getLong("lastSystemTime", 0))

            // do not throw IllegalArgumentException
            settings.playerApp = try {
                PlayerApp.valueOf(settings.mPreferences.getString("playerApp", "INTERNAL")!!)
            } catch (ignored: IllegalArgumentException) {
                PlayerApp.INTERNAL
            }

            settings.userId = settings.mPreferences.getString("userId", "")
            settings.userName = settings.mPreferences.getString("userName", "")

            // Streaming quality uses the same fallback, but the bad value is logged.
            settings.streamingQuality = try {
                StreamingQuality.valueOf(settings.mPreferences.getString("streaming:quality", "HIGH")!!)
            } catch (e: IllegalArgumentException) {
                DYLog.e("AppSettings", "ERROR!!!!!", e)
                StreamingQuality.HIGH
            }

            settings.isStreamingAllowed = settings.mPreferences.getBoolean("allowStreaming", false)
            settings.offlinePlayAllowed = settings.mPreferences.getBoolean("allowOfflinePlay", false)

            settings.lastExecutedRevision = settings.mPreferences.getInt("lastExecutedRevision", 11)
            settings.lastVersionCode = settings.mPreferences.getInt("lastVersionCode", 0)

            settings.recentIp = settings.mPreferences.getString("recentIp", null)
            settings.recentCountry = settings.mPreferences.getString("recentCountry", null)
            settings.recentIpUpdatedAt = settings.mPreferences.getLong("recentIpUpdatedAt", 0).let { if (it == 0L) null else Date(it) }

            return settings
        }
    }
}
