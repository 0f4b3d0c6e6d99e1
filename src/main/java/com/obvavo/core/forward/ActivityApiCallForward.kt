/*
 * Relays permission-request results from a host Activity to waiting code through a broadcast
 * limited to the app's own package. onRequestPermissionsResult packs the request code, permissions
 * and grant results into that Intent. receiveOnRequestPermissionsResultBroadcast registers a
 * non-exported receiver for the same action that skips every other request code. The receiver has
 * to be registered before the result is forwarded, or it misses the broadcast.
 */
package com.obvavo.core.forward

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/**
 * The host Activity forwards its onRequestPermissionsResult here; the result goes out as a
 * broadcast inside the app to whoever waits for that request code.
 */
object ActivityApiCallForward {
    private const val ACTION_REQUEST_PERMISSIONS_RESULT = "com.obvavo.core.forward.REQUEST_PERMISSIONS_RESULT"
    private const val EXTRA_REQUEST_CODE = "requestCode"
    private const val EXTRA_PERMISSIONS = "permissions"
    private const val EXTRA_GRANT_RESULTS = "grantResults"

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        activity.sendBroadcast(Intent(ACTION_REQUEST_PERMISSIONS_RESULT)
            .setPackage(activity.packageName)
            .putExtra(EXTRA_REQUEST_CODE, requestCode)
            .putExtra(EXTRA_PERMISSIONS, permissions)
            .putExtra(EXTRA_GRANT_RESULTS, grantResults))
    }

    //收到该请求码的结果后回调一次，并注销
    fun receiveOnRequestPermissionsResultBroadcast(activity: Activity, requestCode: Int, callback: () -> Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getIntExtra(EXTRA_REQUEST_CODE, -1) != requestCode) return
                // Unregistering before the callback means a later broadcast with the same code no
                // longer reaches this receiver, and the activity stays referenced until a matching
                // code arrives.
                activity.unregisterReceiver(this)
                callback()
            }
        }
        ContextCompat.registerReceiver(activity, receiver, IntentFilter(ACTION_REQUEST_PERMISSIONS_RESULT),
            ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
