/*
 * Runs a Matrix client sync loop on a daemon thread inside a foreground service and turns new
 * timeline events into notifications. start writes the credentials and syncLoop saves the last
 * next_batch token, both in the obvavik_sync preferences. After a restart, startFromPrefs and the
 * loop resume from those values. onStartCommand promotes the service to foreground and starts the
 * worker only once. onDestroy stops the loop and any ringing. ring and stopRingingFor share the
 * ringtone state under the instance lock, because both the sync thread and the main thread reach
 * it.
 */
package com.obvavik

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Foreground-сервис фоновой синхронизации с Matrix-сервером: long-poll `/sync`, уведомления
 * о сообщениях со звуком, выбранным для чата, и рингтон входящего звонка.
 */
class MatrixSyncService : Service() {
    /**
     * Cleared by onDestroy. The worker checks it on each pass and after each response, so a
     * stopped service exits without saving its position.
     */
    @Volatile
    private var running = false
    /**
     * Set once the thread is started, so repeated onStartCommand calls never launch a second loop.
     */
    private var worker: Thread? = null
    private var ringtone: Ringtone? = null
    /**
     * Call id of the invite now ringing. Stop requests naming any other id are ignored.
     */
    private var ringingCallId: String? = null

    private val nm get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Minimal importance keeps the required foreground notification unobtrusive. The call
            // channel is silent because ring plays the ringtone itself.
            nm.createNotificationChannel(NotificationChannel(CH_SYNC, "Синхронизация", NotificationManager.IMPORTANCE_MIN))
            nm.createNotificationChannel(NotificationChannel(CH_CALL, "Звонки", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
            })
            val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            // Channel ids are "messages_" plus the option index. Index 0 plays the system default
            // and index 2 plays the second built-in sound. Since Android 8 a channel's sound is
            // fixed when the channel is created, hence one channel per sound.
            messageSoundOptionTitles(this).forEachIndexed { i, title ->
                nm.createNotificationChannel(NotificationChannel(CH_MESSAGE + i, "Сообщения: $title", NotificationManager.IMPORTANCE_HIGH).apply {
                    setSound(soundUri(this@MatrixSyncService, i), attrs)
                })
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground has to follow startForegroundService promptly. Calling it on every
        // start, with data sync as the only type, does that.
        setCallMediaActive(false, false)
        if (worker == null) {
            running = true
            worker = Thread(::syncLoop, "matrix-sync").apply { isDaemon = true; start() }
        }
        // START_STICKY lets the system recreate the service after it is killed. The loop then
        // reloads everything from preferences.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        worker?.interrupt()
        // null stops whatever call is ringing.
        stopRingingFor(null)
        // Clears instance only if no newer service has already replaced it.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Перевыставить foreground-уведомление с типами сервиса для идущего звонка (API 30+). */
    fun setCallMediaActive(active: Boolean, video: Boolean) {
        // The same notification is posted each time, and only the declared service types change.
        // For example, an active video call gives DATA_SYNC | MICROPHONE | CAMERA.
        val n = builder(CH_SYNC).setContentTitle(BuildConfig.APP_DISPLAY_NAME).setContentText("Синхронизация").build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            if (active) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (video) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            startForeground(ID_FOREGROUND, n, types)
        } else {
            startForeground(ID_FOREGROUND, n)
        }
    }

    /** Снять рингтон звонка callId (null — любого). */
    @Synchronized
    fun stopRingingFor(callId: String?) {
        // A callId that is not the ringing one, such as a hangup for an older call, leaves the
        // current ring alone.
        if (callId != null && callId != ringingCallId) return
        if (ringingCallId != null) NativeTelemetry.log(this, "native.call.ring_stop", mapOf("call" to ringingCallId))
        ringtone?.stop()
        ringtone = null
        ringingCallId = null
        // Also removes the incoming-call notification.
        nm.cancel(ID_CALL)
    }

    private fun syncLoop() {
        val prefs = prefs(this)
        val baseUrl = prefs.getString(KEY_BASE_URL, null)
        val token = prefs.getString(KEY_TOKEN, null)
        val userId = prefs.getString(KEY_USER_ID, null)
        // Without all three credentials there is nothing to sync, so the service stops itself.
        if (baseUrl == null || token == null || userId == null) {
            stopSelf()
            return
        }
        NativeTelemetry.log(this, "native.sync.start")
        while (running) {
            val since = prefs.getString(KEY_SINCE, null)
            try {
                // The first request uses timeout=0 and returns at once with the current position.
                // Later ones long-poll for POLL_MS. For example, since "s72" gives
                // /sync?timeout=30000&since=s72.
                var url = "${baseUrl.trimEnd('/')}/_matrix/client/v3/sync?timeout=${if (since == null) 0 else POLL_MS}"
                if (since != null) url += "&since=" + URLEncoder.encode(since, "UTF-8")
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 15_000
                // The read timeout is 15 s longer than the server's hold time, so a full long-poll
                // is not cut off.
                conn.readTimeout = POLL_MS + 15_000
                val code = conn.responseCode
                // Unlike other failures, 401 ends the loop instead of retrying.
                if (code == 401) {
                    Log.w(TAG, "sync: токен отклонён, сервис остановлен")
                    stopSelf()
                    return
                }
                // Any other non-200 code goes to the catch and is retried after RETRY_MS.
                if (code != 200) throw IOException("HTTP $code")
                val body = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                // Сервис остановлен, пока шёл long-poll: позицию не сохраняем.
                if (!running) return
                // Первая синхронизация аккаунта только запоминает позицию: историю не уведомляем.
                if (since != null) handleSync(body, userId)
                // Saved only after the events were handled. If handling throws, since stays
                // unchanged and the same batch is fetched again after the retry delay.
                prefs.edit().putString(KEY_SINCE, body.getString("next_batch")).apply()
            } catch (e: Exception) {
                // An exception that arrives after running was cleared ends the loop without
                // logging or sleeping.
                if (!running) return
                Log.w(TAG, "sync failed: ${e.message}")
                try {
                    // The interrupt from onDestroy wakes this sleep and ends the thread.
                    Thread.sleep(RETRY_MS)
                } catch (_: InterruptedException) {
                    return
                }
            }
        }
    }

    private fun handleSync(body: JSONObject, userId: String) {
        // Only timeline events of joined rooms are read. Invited and left rooms are skipped.
        val join = body.optJSONObject("rooms")?.optJSONObject("join") ?: return
        for (roomId in join.keys()) {
            val events = join.getJSONObject(roomId).optJSONObject("timeline")?.optJSONArray("events") ?: continue
            for (i in 0 until events.length()) {
                val event = events.getJSONObject(i)
                val sender = event.optString("sender")
                // Events sent by this user never notify or ring.
                if (sender == userId) continue
                val content = event.optJSONObject("content") ?: JSONObject()
                when (val type = event.optString("type")) {
                    "m.room.message" -> notifyMessage(roomId, sender, content.optString("body"))
                    "m.room.encrypted" -> notifyMessage(roomId, sender, "Новое сообщение")
                    "m.call.invite" -> ring(roomId, content.optString("call_id"))
                    "m.call.hangup", "m.call.answer", "m.call.reject" -> {
                        NativeTelemetry.log(this, "native.call.${type.removePrefix("m.call.")}", mapOf("call" to content.optString("call_id")))
                        stopRingingFor(content.optString("call_id"))
                    }
                }
            }
        }
    }

    private fun notifyMessage(roomId: String, sender: String, text: String) {
        // Пока приложение на экране, сообщение показывает JS.
        if (AppForeground.isForeground) return
        // A stored index outside 0..SOUNDS.size, the range of channels created, falls back to 0.
        // With four sounds, a stored 7 becomes 0.
        val sound = getRoomSoundIndex(this, roomId).takeIf { it in 0..SOUNDS.size } ?: 0
        val open = Intent(this, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_ROOM_ID, roomId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val n = builder(CH_MESSAGE + sound)
            .setContentTitle(sender)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, roomId.hashCode(), open, PI_FLAGS))
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) n.setSound(soundUri(this, sound))
        // Tag roomId plus the fixed id keep one notification per room, replaced by each new
        // message.
        nm.notify(roomId, ID_MESSAGE, n.build())
        NativeTelemetry.log(this, "native.notify.fired", mapOf("chat" to roomId))
    }

    @Synchronized
    private fun ring(roomId: String, callId: String) {
        NativeTelemetry.log(this, "native.call.invite", mapOf("chat" to roomId, "call" to callId))
        // A new invite replaces any call already ringing.
        ringtone?.stop()
        ringingCallId = callId
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply {
            // Ringtone looping can only be set on Android 9+. On older versions the ringtone plays
            // once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            play()
        }
        val hint = JSONObject().put("roomId", roomId).put("callId", callId).toString()
        val open = Intent(this, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_CALL_HINT, hint)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The fixed request code means all calls share one PendingIntent, whose hint
        // FLAG_UPDATE_CURRENT updates to the latest invite.
        val pi = PendingIntent.getActivity(this, ID_CALL, open, PI_FLAGS)
        val n = builder(CH_CALL)
            .setContentTitle("Входящий звонок")
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(Notification.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .build()
        nm.notify(ID_CALL, n)
    }

    @Suppress("DEPRECATION")
    private fun builder(channel: String): Notification.Builder =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channel) else Notification.Builder(this))
            .setSmallIcon(R.mipmap.ic_launcher)

    companion object {
        private const val TAG = "ObvavikSync"
        private const val PREFS = "obvavik_sync"
        private const val KEY_BASE_URL = "baseUrl"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "userId"
        private const val KEY_SINCE = "since"
        // Per-room sound key prefix. The full key is this prefix followed by the room id.
        private const val KEY_ROOM_SOUND = "roomSound:"
        private const val CH_SYNC = "sync"
        private const val CH_CALL = "calls"
        private const val CH_MESSAGE = "messages_"
        private const val ID_FOREGROUND = 1
        private const val ID_CALL = 2
        private const val ID_MESSAGE = 3
        // Int because it is used both in the URL and in readTimeout, which takes milliseconds as
        // an Int.
        private const val POLL_MS = 30_000
        private const val RETRY_MS = 5_000L
        private const val PI_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        /** Встроенные звуки уведомлений; вариант 0 — системный звук по умолчанию. */
        private val SOUNDS = listOf(
            R.raw.icq_sound_1 to "ICQ",
            R.raw.privet to "Привет",
            R.raw.poka to "Пока",
            R.raw.god_save_the_queen to "God Save the Queen",
        )

        // Points to the live service from onCreate until onDestroy, and is null otherwise.
        @Volatile
        var instance: MatrixSyncService? = null
            private set

        private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Credentials are stored before the start. apply updates the in-memory preferences at
        // once, so the worker's first read finds them.
        fun start(ctx: Context, baseUrl: String, token: String, userId: String) {
            prefs(ctx).edit().putString(KEY_BASE_URL, baseUrl).putString(KEY_TOKEN, token).putString(KEY_USER_ID, userId).apply()
            startService(ctx)
        }

        fun startFromPrefs(ctx: Context) {
            // Only the token is checked. syncLoop stops the service if baseUrl or userId is
            // missing.
            if (prefs(ctx).getString(KEY_TOKEN, null) != null) startService(ctx)
        }

        private fun startService(ctx: Context) {
            val intent = Intent(ctx, MatrixSyncService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
        }

        fun clearCreds(ctx: Context) {
            // Dropping since as well means the next account's first sync only records a position,
            // without notifying old history.
            prefs(ctx).edit().remove(KEY_BASE_URL).remove(KEY_TOKEN).remove(KEY_USER_ID).remove(KEY_SINCE).apply()
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, MatrixSyncService::class.java))
        }

        // Index 0 is the default sound, and index i above 0 maps to SOUNDS[i-1]. This matches
        // soundUri and the channel ids.
        fun messageSoundOptionTitles(ctx: Context): List<String> = listOf("По умолчанию") + SOUNDS.map { it.second }

        // Index 0 uses the system default notification sound. Any other index builds an
        // android.resource URI from the package name and the raw resource id.
        private fun soundUri(ctx: Context, index: Int): Uri =
            if (index == 0) Settings.System.DEFAULT_NOTIFICATION_URI
            else Uri.parse("android.resource://${ctx.packageName}/${SOUNDS[index - 1].first}")

        fun getRoomSoundIndex(ctx: Context, roomId: String): Int = prefs(ctx).getInt(KEY_ROOM_SOUND + roomId, 0)

        fun setRoomSoundIndex(ctx: Context, roomId: String, index: Int) {
            prefs(ctx).edit().putInt(KEY_ROOM_SOUND + roomId, index).apply()
        }
    }
}
