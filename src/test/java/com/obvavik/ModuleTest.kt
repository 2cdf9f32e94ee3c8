/*
 * Exercises the app's native module methods under Robolectric by calling them through AppDriver
 * and checking their results, the events they send to JS and the Android state they change. Most
 * tests build a plain driver, while launched starts MainActivity from a given Intent so that a
 * share, dial, room or call-hint launch arrives as pending data. Each pending value is handed out
 * once and reads as null afterwards. Robolectric shadows of PowerManager, AudioManager and
 * ConnectivityManager let a test change device state between two calls and watch the answer
 * follow.
 */
package com.obvavik

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    /**
     * setClass returns the same Intent, so its action, type, data and extras stay and only the
     * target becomes MainActivity; an action such as ACTION_DIAL alone would name no Activity.
     */
    private fun launched(intent: Intent) = AppDriver(intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java))

    @Test
    fun constantsCarryTheBuildsDisplayNameAndVersion() {
        // getConstants is read straight off the module registered as ObvavikConfig; the cast fails
        // if nothing, or another class, is registered under that name.
        val constants = (AppDriver().app.reactHost.getNativeModule("ObvavikConfig") as ObvavikConfigModule).getConstants()
        assertEquals(BuildConfig.APP_DISPLAY_NAME, constants["appDisplayName"])
        assertEquals(BuildConfig.VERSION_NAME, constants["appVersion"])
        assertEquals(false, constants["isBeta"])
    }

    @Test
    fun eachIntentIsHandedToJsOnce() {
        val uris = arrayListOf(Uri.parse("content://a/1"), Uri.parse("content://a/2"))
        val share = launched(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris))
        val json = JSONObject(share.call("getAndClearPendingShare") as String)
        assertEquals("image/*", json.getString("mimeType"))
        assertEquals(JSONArray(listOf("content://a/1", "content://a/2")).toString(), json.getJSONArray("uris").toString())
        // The second read gives null because the first read also cleared the share.
        assertNull(share.call("getAndClearPendingShare"))

        val dial = launched(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+79001234567")))
        // Only the number is handed on: tel:+79001234567 comes back as +79001234567.
        assertEquals("+79001234567", dial.call("getAndClearPendingCall"))
        assertNull(dial.call("getAndClearPendingCall"))
        // A later Intent carrying just EXTRA_ROOM_ID, delivered to the running Activity through
        // newIntent, also becomes a pending chat.
        dial.main.newIntent(Intent().putExtra(MainActivity.EXTRA_ROOM_ID, "!room:x"))
        assertEquals("!room:x", dial.call("getAndClearPendingChat"))
        assertNull(dial.call("getAndClearPendingChat"))
    }

    @Test
    fun callHintShowsOverLockscreenUntilCleared() {
        val driver = launched(Intent().putExtra(MainActivity.EXTRA_CALL_HINT, """{"roomId":"!r","callId":"c1"}"""))
        val activity = shadowOf(driver.main.get())
        // Both flags are needed for the call screen to show over the lock screen and wake the
        // display.
        assertTrue(activity.showWhenLocked && activity.turnScreenOn)
        assertEquals("""{"roomId":"!r","callId":"c1"}""", driver.call("getAndClearPendingCallHint"))
        assertNull(driver.call("getAndClearPendingCallHint"))
        // Clearing is a call separate from reading the hint, and afterwards neither flag is set.
        assertEquals(true, driver.call("clearCallLockscreen"))
        assertFalse(activity.showWhenLocked || activity.turnScreenOn)
    }

    @Test
    fun screenshotGuardReportsCapturesOfTheGuardedRoomOnly() {
        val driver = AppDriver()
        // After guarding !a and then !b, a single capture is reported once, for !b only.
        assertEquals(true, driver.call("setChatScreenshotGuard", true, "!a"))
        assertEquals(true, driver.call("setChatScreenshotGuard", true, "!b"))
        driver.takeScreenshot()
        driver.runUntil(100)
        assertEquals(listOf("ObvavikScreenshotTaken" to "!b"), driver.events)
        // With the guard off for !b, the second capture adds no event, so events stays at one.
        driver.call("setChatScreenshotGuard", false, "!b")
        driver.takeScreenshot()
        driver.runUntil(100)
        assertEquals(1, driver.events.size)
        // Once MainActivity is paused, stopped and destroyed, enabling the guard resolves false.
        driver.main.pause().stop().destroy()
        assertEquals(false, driver.call("setChatScreenshotGuard", true, "!a"))
    }

    @Test
    fun batteryAndFullScreenIntentOpenTheirSystemScreens() {
        val driver = AppDriver()
        // At first Robolectric reports no exemption, so the request opens the system dialog and
        // resolves false.
        assertEquals(false, driver.call("isIgnoringBatteryOptimizations"))
        assertEquals(false, driver.call("requestIgnoreBatteryOptimizations"))
        assertEquals(true, driver.call("openFullScreenIntentSettings"))
        assertEquals(listOf(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT),
            driver.startedActivities.map { it.action })
        // The dialog's data names the app's own package, as that settings action expects.
        assertEquals("package:com.obvavik", driver.startedActivities[0].dataString)
        // Once the shadow marks com.obvavik exempt, the request resolves true and starts no
        // further screen, so startedActivities stays at two.
        shadowOf(driver.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("com.obvavik", true)
        assertEquals(true, driver.call("requestIgnoreBatteryOptimizations"))
        assertEquals(2, driver.startedActivities.size)
        assertEquals(driver.app.getSystemService(android.app.NotificationManager::class.java)!!.canUseFullScreenIntent(),
            driver.call("canUseFullScreenIntent"))
    }

    @Test
    fun audioRouteTakesTheSpeakerOverAHeadsetAndReportsWhatIsActive() {
        val driver = AppDriver()
        val audio = shadowOf(driver.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        assertEquals("no-device", driver.call("setAudioRoute", "speaker"))
        val device = { type: Int -> AudioDeviceInfoBuilder.newBuilder().setType(type).build() }
        audio.setAvailableCommunicationDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
        assertEquals("speaker", driver.call("setAudioRoute", "speaker"))
        assertEquals("speaker", driver.call("getAudioRoute"))
        // Here the speaker wins over a wired headset that is also present.
        audio.setAvailableCommunicationDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_WIRED_HEADSET)))
        assertEquals("speaker", driver.call("setAudioRoute", "speaker"))
        assertEquals("speaker", driver.call("getAudioRoute"))
        // Asking for earpiece when only speaker and wired headset are offered resolves with the
        // name asked for, yet the route then reads wired.
        assertEquals("earpiece", driver.call("setAudioRoute", "earpiece"))
        assertEquals("wired", driver.call("getAudioRoute"))
        assertEquals("cleared", driver.call("setAudioRoute", "clear"))
        assertEquals("none", driver.call("getAudioRoute"))
    }

    @Test
    fun callTonePlaysKnownKindsOnly() {
        val driver = AppDriver()
        assertEquals(true, driver.call("playCallTone", "ended"))
        assertEquals(false, driver.call("playCallTone", "ring"))
    }

    @Test
    fun telemetryIsHandedOnceOldestFirstAcrossBothQueues() {
        val driver = AppDriver()
        // Two queues in obvavik_telemetry are merged by t: 1 and 3 sit in events and 2 in
        // events_calls, so the order is sync.start, call.invite, notify.fired.
        driver.app.getSharedPreferences("obvavik_telemetry", Context.MODE_PRIVATE).edit()
            .putString("events", """[{"t":3,"e":"native.notify.fired","d":{}},{"t":1,"e":"native.sync.start","d":{}}]""")
            .putString("events_calls", """[{"t":2,"e":"native.call.invite","d":{}}]""").commit()
        val events = JSONArray(driver.call("getAndClearNativeTelemetry") as String)
        assertEquals(listOf("native.sync.start", "native.call.invite", "native.notify.fired"), (0 until 3).map { events.getJSONObject(it).getString("e") })
        // The first read empties both queues, so the second gives an empty JSON array.
        assertEquals("[]", driver.call("getAndClearNativeTelemetry"))
    }

    @Test
    fun unmeteredNetworkIsReported() {
        val driver = AppDriver()
        val cm = driver.app.getSystemService(ConnectivityManager::class.java)!!
        // Robolectric's default active network lacks NET_CAPABILITY_NOT_METERED, so it counts as
        // metered.
        assertEquals(false, driver.call("isUnmeteredNetwork"))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertEquals(true, driver.call("isUnmeteredNetwork"))
    }
}
