package com.dorlero.android.lib.template.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Stores an FCM registration id handed on in a broadcast (extra "gcmId") where onNewToken of
 * DorleroFirebaseMessagingService keeps it.
 */
class SaveFcmIdReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val gcmId = intent.getStringExtra("gcmId") ?: return
        context.getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit()
                .putString("gcmId", gcmId)
                .apply()
    }
}
