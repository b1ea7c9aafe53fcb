/*
 * Reports whether a mobile or Wi-Fi network is connected by querying ConnectivityManager through
 * the held context, and shows an alert that ends the activity's task. The context is read at each
 * call, and a null context makes both checks return false.
 */
package com.dorlero.libdoyacutils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

class ConnectionChecker(var context: Context?) {

    fun isConnected() : Boolean {
        if (context == null) {
            return false
        }

        val mgr = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // Mobile is tried before Wi-Fi, and the first CONNECTED state returns true; a type for
            // which getNetworkInfo gives null is skipped.
            mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.let {
                if (it.state == NetworkInfo.State.CONNECTED) {
                    return true
                }
            }

            mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.let {
                if (it.state == NetworkInfo.State.CONNECTED) {
                    return true
                }
            }

        return false
    }

    /**
     * Mobile data is ignored, so this can be false while isConnected is true. A null context also
     * gives false.
     */
    fun isWifiConnected() : Boolean {
        // The safe cast also returns false when the service lookup does not yield a
        // ConnectivityManager.
        val mgr = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false

        mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.let {
            if (it.state == NetworkInfo.State.CONNECTED) {
                return true
            }
        }

        return false
    }

    fun showConnectionError(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(false)  // Back-key 방지
        builder.setTitle("연결 오류")
            .setMessage("인터넷에 연결되어 있지 않습니다. 연결 상태를 확인하고 다시 실행해 주십시오.")
        // Confirming is the only way out of the dialog; it finishes the activity and removes its
        // task.
        builder.setPositiveButton("확인") { _, _ ->
            activity.finishAndRemoveTask()
        }

        builder.create().show()
    }
}
