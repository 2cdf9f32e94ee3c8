/*
 * Runs MatrixSyncService against a loopback Homeserver that knows tokA as @alice:x and tokB as
 * @bob:x, sending events through the same HTTP endpoint the service syncs from, so each send
 * raises next_batch by one. The tests check the notifications posted, the Intents they carry,
 * ringing and its stop, and restart on boot. After each test, stop destroys any running service
 * and shuts the server down.
 */
package com.obvavik

import android.app.NotificationManager
import android.content.Intent
import homeserver.Homeserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * Port 0 lets the system pick a free port, and baseUrl reads back the one that was bound.
     */
    private val server = Homeserver(0, mapOf("tokA" to "@alice:x", "tokB" to "@bob:x"))
    private val driver = AppDriver()
    private val notifications = shadowOf(driver.app.getSystemService(NotificationManager::class.java))

    @After
    fun stop() {
        driver.service?.destroy()
        server.stop()
    }

    private fun send(token: String, room: String, type: String, content: String) {
        // System.nanoTime() fills the transaction-id segment that the Homeserver path needs,
        // keeping each send path distinct.
        val conn = URL("${server.baseUrl}/_matrix/client/v3/rooms/$room/send/$type/${System.nanoTime()}").openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.doOutput = true
        conn.outputStream.use { it.write(content.toByteArray()) }
        assertEquals(200, conn.responseCode)
    }

    private fun startSync(token: String = "tokA") {
        // Pausing and stopping MainActivity first puts the app in the background, where incoming
        // messages are notified.
        driver.main.pause().stop()
        assertEquals(true, driver.call("startForegroundSync", server.baseUrl, token, "@alice:x"))
        // A saved since token means the service has finished its first sync.
        driver.runUntil(5_000) { driver.app.getSharedPreferences("obvavik_sync", 0).contains("since") }
    }

    private fun titles() = notifications.allNotifications.map { "${it.channelId}:${it.extras.getCharSequence("android.text")}" }

    @Test
    fun messagesFromOthersNotifyWithTheRoomsSoundAndOpenTheChat() {
        // Because it is sent before sync starts, this history event falls within the first since
        // token and is never notified.
        send("tokB", "!r1", "m.room.message", """{"body":"history"}""")
        assertEquals(true, driver.call("setRoomNotificationSound", "!r1", 2))
        assertEquals(2, driver.call("getRoomNotificationSound", "!r1"))
        startSync()
        send("tokA", "!r1", "m.room.message", """{"body":"mine"}""")
        send("tokB", "!r1", "m.room.message", """{"body":"hello"}""")
        send("tokB", "!r2", "m.room.encrypted", """{"ciphertext":"x"}""")
        driver.runUntil(5_000) { titles().size == 3 }
        // Each channel carries its room's sound index, 2 for !r1 and 0 for !r2. Alice's own
        // message adds nothing, and the encrypted one shows a fixed text rather than its content.
        assertEquals(setOf("sync:Синхронизация", "messages_2:hello", "messages_0:Новое сообщение"), titles().toSet())
        // A tap is imitated by handing the notification's saved content Intent to the Activity.
        val tap = shadowOf(notifications.allNotifications.first { it.channelId == "messages_2" }.contentIntent).savedIntent
        driver.main.newIntent(tap)
        assertEquals("!r1", driver.call("getAndClearPendingChat"))
        driver.main.start()
        send("tokB", "!r1", "m.room.message", """{"body":"shown by JS"}""")
        // since reaches 5 once this fifth event is synced, yet with MainActivity started no
        // notification is added.
        driver.runUntil(5_000) { driver.app.getSharedPreferences("obvavik_sync", 0).getString("since", null) == "5" }
        assertEquals(3, titles().size)
    }

    @Test
    fun anInviteRingsUntilHangupOrStopNativeRinging() {
        startSync()
        send("tokB", "!r1", "m.call.invite", """{"call_id":"c1"}""")
        driver.runUntil(5_000) { notifications.allNotifications.size == 2 }
        val call = notifications.allNotifications.first { it.channelId == "calls" }
        assertEquals("""{"roomId":"!r1","callId":"c1"}""", shadowOf(call.fullScreenIntent).savedIntent.getStringExtra(MainActivity.EXTRA_CALL_HINT))
        send("tokB", "!r1", "m.call.hangup", """{"call_id":"c1"}""")
        driver.runUntil(5_000) { notifications.allNotifications.size == 1 }
        send("tokB", "!r1", "m.call.invite", """{"call_id":"c2"}""")
        driver.runUntil(5_000) { notifications.allNotifications.size == 2 }
        // Stopping c1, which already hung up, leaves c2's notification; an empty id then clears
        // it.
        assertEquals(true, driver.call("stopNativeRinging", "c1"))
        assertEquals(2, notifications.allNotifications.size)
        assertEquals(true, driver.call("stopNativeRinging", ""))
        assertEquals(listOf("sync"), notifications.allNotifications.map { it.channelId })
    }

    @Test
    fun stopEndsSyncAndBootRestartsOnlyASavedAccount() {
        startSync()
        driver.service!!.destroy()
        // Clearing the field lets runUntil wait for the service that the boot broadcast starts.
        driver.service = null
        driver.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        driver.runUntil(1_000) { driver.service != null }
        assertNotNull(MatrixSyncService.instance)
        // stopForegroundSync also forgets the saved account, so the second boot starts nothing.
        assertEquals(true, driver.call("stopForegroundSync"))
        assertNull(MatrixSyncService.instance)
        driver.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        driver.runUntil(500)
        assertNull(MatrixSyncService.instance)
    }

    @Test
    fun aRejectedTokenStopsTheService() {
        // Homeserver answers 401 to an unknown token, and the service then stops on its own.
        startSync("wrong")
        driver.runUntil(5_000) { driver.service == null }
        assertNull(MatrixSyncService.instance)
    }
}
