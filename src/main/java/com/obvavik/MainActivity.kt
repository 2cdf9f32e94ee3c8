/*
 * Hosts the React Native component and turns each incoming intent into at most one pending
 * preferences entry. handleIntent runs for the launch intent and for every later one. It checks,
 * in order, a share, a chat to open, an incoming-call hint and a tel link. A call hint also raises
 * the window over the lock screen, and it stays there until clearLockscreenForCall undoes it.
 */
package com.obvavik

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.facebook.react.ReactActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity с JS-приложением. Каждый интент (запуск и onNewIntent) кладёт отложенные данные
 * в `obvavik_native`, откуда JS забирает их по одному разу через ObvavikConfig.
 */
class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "obvavik"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest intent rather than the one that
        // launched the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        val prefs = getSharedPreferences("obvavik_native", MODE_PRIVATE).edit()
        val action = intent.action
        when {
            // A single share carries one Uri in EXTRA_STREAM and a multiple share carries a list.
            // Both end up as a string array "uris", next to mimeType and optional text. Two shared
            // photos, for example, give two entries in uris.
            action == Intent.ACTION_SEND || action == Intent.ACTION_SEND_MULTIPLE -> {
                val share = JSONObject().put("mimeType", intent.type)
                intent.getStringExtra(Intent.EXTRA_TEXT)?.let { share.put("text", it) }
                @Suppress("DEPRECATION")
                val uris = if (action == Intent.ACTION_SEND) listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
                else intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
                share.put("uris", JSONArray(uris.map { it.toString() }))
                prefs.putString("pendingShare", share.toString())
            }
            // when takes only the first matching case, so a share intent that also carries roomId
            // stores only the share.
            intent.hasExtra(EXTRA_ROOM_ID) -> prefs.putString("pendingChat", intent.getStringExtra(EXTRA_ROOM_ID))
            intent.hasExtra(EXTRA_CALL_HINT) -> {
                prefs.putString("pendingCallHint", intent.getStringExtra(EXTRA_CALL_HINT))
                showOverLockscreen(true)
            }
            (action == Intent.ACTION_DIAL || action == Intent.ACTION_VIEW) && intent.data?.scheme == "tel" ->
                prefs.putString("pendingCall", intent.data?.schemeSpecificPart)
        }
        // apply writes asynchronously. An intent matching no case commits an empty edit.
        prefs.apply()
    }

    /** Входящий звонок: показать окно поверх экрана блокировки и включить экран. */
    private fun showOverLockscreen(show: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(show)
            setTurnScreenOn(show)
        } else {
            @Suppress("DEPRECATION")
            val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            if (show) window.addFlags(flags) else window.clearFlags(flags)
        }
    }

    /**
     * Clears the show-when-locked and turn-screen-on settings that an incoming call hint switched
     * on.
     */
    fun clearLockscreenForCall() = showOverLockscreen(false)

    companion object {
        /** Экстры интентов из уведомлений MatrixSyncService. */
        const val EXTRA_ROOM_ID = "roomId"
        const val EXTRA_CALL_HINT = "callHint"
    }
}
