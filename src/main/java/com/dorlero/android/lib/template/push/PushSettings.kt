/*
 * Holds the user's push notification preferences, stores them in the "pushSettings" shared
 * preferences, and tells whether the current clock time falls inside a daily quiet period.
 * getSettings in the companion builds an instance from stored values and falls back to the same
 * defaults the fields start with. saveSettings writes an instance back, and its four-argument
 * overload also posts the allow flag and the registration id to a server. Only the hour and minute
 * of the two term dates matter, and they are read in the device's default time zone.
 */
package com.dorlero.android.lib.template.push

import android.content.Context
import com.dorlero.libdoyacutils.NetworkUtility
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class PushSettings {
    var isAllowNotification: Boolean = true
    var isAllowWhenScreenOff: Boolean = true
    var isUseDisallowedTerm: Boolean = false
    /**
     * Stored as epoch milliseconds; this matches the 16 * 60 * 60 * 1000 default in getSettings,
     * and the end matches 23 * 60 * 60 * 1000.
     */
    var disallowedTermStart: Date = Date(57600000L)
    var disallowedTermEnd: Date = Date(82800000L)
    var msgId: String? = null

    /**
     * Compares minutes since midnight and moves times that fall before the start to the next day,
     * so a term crossing midnight still forms one range. For example, with start 22:00 (1320), end
     * 07:00 (420 becomes 1860) and now 02:00 (120 becomes 1560), the result is true. The start
     * minute itself and the end minute are both excluded, and equal start and end give an empty
     * range. isUseDisallowedTerm is not consulted here.
     */
    val isDisallowedTime: Boolean
        get() {
            val startHour: Int
            val startMin: Int
            val currHour: Int
            val currMin: Int
            val endHour: Int
            val endMin: Int

            val start = GregorianCalendar()
            start.time = disallowedTermStart
            startHour = start.get(Calendar.HOUR_OF_DAY)
            startMin = start.get(Calendar.MINUTE)
            val startTime = startHour * 60 + startMin

            val currTime = GregorianCalendar()
            currHour = currTime.get(Calendar.HOUR_OF_DAY)
            currMin = currTime.get(Calendar.MINUTE)
            var currentTime = currHour * 60 + currMin
            if (currentTime < startTime) {
                currentTime += 24 * 60
            }

            val end = GregorianCalendar()
            end.time = disallowedTermEnd
            endHour = end.get(Calendar.HOUR_OF_DAY)
            endMin = end.get(Calendar.MINUTE)
            var endTime = endHour * 60 + endMin
            if (endTime < startTime) {
                endTime += 24 * 60
            }

            if (startTime > endTime) {
                endTime += 24 * 60
            }

            if (startTime + 1 <= currentTime && currentTime < endTime) {
                return true
            }

            return false
        }

    /**
     * Writes the argument's fields, not the receiver's. Dates are stored as decimal strings of
     * their millisecond value, and apply commits in memory at once and to disk in the background.
     */
    fun saveSettings(context: Context, settings: PushSettings) {
        val preferences = context.getSharedPreferences("pushSettings", Context.MODE_PRIVATE)
        val editor = preferences.edit()

        editor.putBoolean("notification:allow_notification", settings.isAllowNotification)
        editor.putBoolean("notification:use_when_screen_off", settings.isAllowWhenScreenOff)
        editor.putBoolean("notification:use_disallowed_term", settings.isUseDisallowedTerm)
        editor.putString("notification:disallowed_term_start", "" + settings.disallowedTermStart.time)
        editor.putString("notification:disallowed_term_end", "" + settings.disallowedTermEnd.time)
        editor.putString("notification:msg_id", settings.msgId)

        editor.apply()
    }

    fun saveSettings(context: Context, url: String, settings: PushSettings, gcmId: String) {
        saveSettings(context, settings)
        NetworkUtility
                .post(url, mapOf(Pair("allowReceive", if (settings.isAllowNotification) "1" else "0"), Pair("gcmId", gcmId)))
    }

    companion object {
        const val TAG = "PushSettings"

        fun getSettings(context: Context): PushSettings {
            val settings = PushSettings()
            val preferences = context.getSharedPreferences("pushSettings", Context.MODE_PRIVATE)
            settings.isAllowNotification = preferences.getBoolean("notification:allow_notification", true)
            settings.isAllowWhenScreenOff = preferences.getBoolean("notification:use_when_screen_off", true)
            settings.isUseDisallowedTerm = preferences.getBoolean("notification:use_disallowed_term", false)
            // A stored value that is not a decimal long makes parseLong throw
            // NumberFormatException and fails the whole load.
            settings.disallowedTermStart = Date(java.lang.Long.parseLong(preferences.getString("notification:disallowed_term_start", "" + 16 * 60 * 60 * 1000)!!))
            settings.disallowedTermEnd = Date(java.lang.Long.parseLong(preferences.getString("notification:disallowed_term_end", "" + 23 * 60 * 60 * 1000)!!))
            settings.msgId = preferences.getString("notification:msg_id", "")
            return settings
        }
    }
}
