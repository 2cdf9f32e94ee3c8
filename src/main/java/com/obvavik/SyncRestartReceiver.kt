/*
 * Starts sync from saved preferences whenever this receiver gets a broadcast. Any Exception from
 * MatrixSyncService.startFromPrefs is logged and swallowed, so onReceive never throws.
 */
package com.obvavik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Restarts sync from saved preferences when a broadcast is received.
 */
class SyncRestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("ObvavikSync", "SyncRestartReceiver → рестарт sync")
        try {
            MatrixSyncService.startFromPrefs(context)
        } catch (e: Exception) {
            Log.w("ObvavikSync", "SyncRestartReceiver start failed: ${e.message}")
        }
    }
}
