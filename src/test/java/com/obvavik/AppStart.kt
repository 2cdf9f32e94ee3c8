/*
 * Runs the app from a script. Each non-blank line not starting with # is a command word followed
 * by the rest. Known words act on the driver directly. Any other word is sent to ObvavikConfig,
 * with the rest parsed as a JSON array of arguments. After every command, report runs the app
 * briefly and prints the notifications posted or removed and the activities started since the
 * previous report.
 */
package com.obvavik

import android.app.NotificationManager
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start (README): the app as Android runs it, launched with -Dintent (an intent URI) when given,
 * and the JS side played from the calls file -Dcalls. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        // -Dintent is parsed as an intent: URI. When it is blank or absent, MainActivity starts
        // with no intent.
        val intent = System.getProperty("intent")?.takeIf { it.isNotBlank() }?.let { Intent.parseUri(it, Intent.URI_INTENT_SCHEME) }
        val driver = AppDriver(intent)
        driver.reactContext.jsEventListeners += { name, data -> println("event $name $data") }
        val notifications = shadowOf(driver.app.getSystemService(NotificationManager::class.java))
        var shown = emptyList<String>()
        var activities = 0
        // Notifications are compared as channel, title and text lines, so an update that leaves
        // these unchanged is not printed.
        fun report() {
            driver.runUntil(100)
            val now = notifications.allNotifications.map {
                "[${it.channelId}] ${it.extras.getCharSequence("android.title")}: ${it.extras.getCharSequence("android.text")}"
            }
            (now - shown.toSet()).forEach { println("notification posted $it") }
            (shown - now.toSet()).forEach { println("notification removed $it") }
            shown = now
            driver.startedActivities.drop(activities).forEach { println("activity started ${it.toUri(0)}") }
            activities = driver.startedActivities.size
        }
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val name = line.substringBefore(" ")
            val rest = line.substringAfter(" ", "").trim()
            println("> $line")
            when (name) {
                "wait" -> repeat(rest.toInt() * 10) { report() }
                "kill" -> driver.service?.destroy().also { driver.service = null }
                "background" -> driver.main.pause().stop()
                "press" -> driver.recorderButton().performClick()
                "screenshot" -> driver.takeScreenshot()
                "back" -> driver.recorder!!.onBackPressed()
                "broadcast" -> driver.app.sendBroadcast(Intent(rest))
                "getConstants" -> println("getConstants -> " + (driver.app.reactHost.getNativeModule("ObvavikConfig") as ObvavikConfigModule).getConstants())
                else -> {
                    val json = JSONArray(rest.ifEmpty { "[]" })
                    // JSON null becomes a Kotlin null argument, so ["/a.jpg", null] passes a path
                    // and a null.
                    val args = (0 until json.length()).map { json.get(it).takeIf { v -> v != JSONObject.NULL } }
                    val result = driver.send(name, *args.toTypedArray())
                    result.thenAccept { println("$name -> $it") }
                    // Waits up to 3 s. A promise still pending by then prints nothing now, but
                    // thenAccept prints it whenever it settles later.
                    driver.runUntil(3000) { result.isDone }
                }
            }
            report()
        }
    }
}
