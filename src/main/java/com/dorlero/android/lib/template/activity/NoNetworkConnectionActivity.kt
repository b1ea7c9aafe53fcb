/*
 * Shows a placeholder screen while the device has no network and closes it once a connection
 * appears. onCreate registers the nested receiver for connectivity-change broadcasts, and each
 * broadcast makes the receiver ask ConnectivityManager for the active network and finish the
 * activity if there is one. onDestroy unregisters that same receiver instance, so registration and
 * unregistration must stay paired.
 */
package com.dorlero.android.lib.template.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.dorlero.android.lib.template.R

// NoNetworkConnectionActivity : An activity when network status is lost
class NoNetworkConnectionActivity : AppCompatActivity() {
    class NetworkReceiver(private val activity: Activity) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            Log.e("NNCA", "$networkInfo")
            // A null active network means the device is still offline, so the screen stays open
            // until a later broadcast reports a network.
            if (networkInfo != null) activity.finish()
        }
    }

    private val receiver = NetworkReceiver(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_network_connection)
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(receiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }
}
