/*
 * Constructing the driver launches MainActivity through setup, takes the React context and logs
 * every JS event into events. It also registers one front camera so the recorder can open it. send
 * wraps a native call's promise in a future. call and runUntil pump the main looper and runAndroid
 * until that future settles. runAndroid plays the system: it starts and stops the sync service and
 * launches CircleRecorderActivity from the intents the app queued.
 */
package com.obvavik

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Looper
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.Button
import com.facebook.react.bridge.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCamera
import java.util.concurrent.CompletableFuture

/**
 * Plays Android and the JS side around the app, for the start and the tests: launches MainActivity
 * (the host loads ObvavikConfig), sends JS calls through the host, runs the services and activities
 * the app starts, and hands the recorder's camera preview a surface, as a phone's display would.
 */
class AppDriver(intent: Intent? = null) {
    /**
     * A rejection completes the future normally with this value, so tests can compare codes
     * without catching exceptions.
     */
    data class Rejected(val code: String, val message: String?)

    val app = RuntimeEnvironment.getApplication() as MainApplication
    val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val reactContext = app.reactHost.currentReactContext!!
    val events = mutableListOf<Pair<String, Any?>>()
    val startedActivities = mutableListOf<Intent>()
    var service: ServiceController<MatrixSyncService>? = null
    var recorder: CircleRecorderActivity? = null

    init {
        reactContext.jsEventListeners += { name, data -> events += name to data }
        // Without this entry the recorder's front-camera search finds nothing and answers null.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
    }

    fun send(method: String, vararg args: Any?): CompletableFuture<Any?> {
        val result = CompletableFuture<Any?>()
        app.reactHost.callNativeMethod("ObvavikConfig", method, args.toList(), object : Promise {
            override fun resolve(value: Any?) { result.complete(value) }
            override fun reject(code: String, message: String?, throwable: Throwable?) { result.complete(Rejected(code, message)) }
        })
        return result
    }

    /** A call and what its promise settles with. */
    fun call(method: String, vararg args: Any?): Any? = send(method, *args).also { runUntil(5_000) { it.isDone } }.getNow(null)

    /** Runs the app until [done] or the time is up. */
    fun runUntil(ms: Long, done: () -> Boolean = { false }) {
        val until = System.currentTimeMillis() + ms
        // Runs at least once even with ms 0, and polls every 10 ms of real time because the
        // service worker runs on its own thread.
        do {
            runAndroid()
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < until)
    }

    private fun runAndroid() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            // Only one service controller exists. Later start intents reuse it and just run
            // startCommand again, as Android does for a service that is already running.
            service = (service ?: Robolectric.buildService(MatrixSyncService::class.java, intent).create()).startCommand(0, 1)
        }
        val running = service?.get()
        // A stopService request and a stopSelf inside the service both lead to destroy. The
        // controller is then dropped, so the next start creates a new service.
        if (shadowApp.nextStoppedService != null || running != null && shadowOf(running).isStoppedBySelf) {
            service?.destroy()
            service = null
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            startedActivities += intent
            if (intent.component?.className == CircleRecorderActivity::class.java.name) {
                // Only the recorder is actually launched. Other started activities are just
                // recorded in startedActivities.
                val activity = Robolectric.buildActivity(CircleRecorderActivity::class.java, intent).setup().get()
                val preview = content(activity).getChildAt(0) as SurfaceView
                // Robolectric has no real surface, so each registered holder callback is told
                // surfaceCreated by hand. That is what opens the camera.
                shadowOf(preview).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(preview.holder) }
                recorder = activity
            }
        }
    }

    /** The system tells MainActivity that its screen was captured (Android 14+). */
    fun takeScreenshot() {
        // Reads Activity's private screen-capture handler by reflection. It is null when no
        // screen-capture callback is registered, and then nothing happens.
        val handler = Activity::class.java.getDeclaredField("mScreenCaptureCallbackHandler").apply { isAccessible = true }.get(main.get()) ?: return
        val observer = handler.javaClass.getDeclaredField("mObserver").apply { isAccessible = true }.get(handler)
        observer.javaClass.getMethod("onScreenCaptured").invoke(observer)
    }

    /**
     * Child 1 is the button and child 0 the preview, in the order CircleRecorderActivity adds
     * them.
     */
    fun recorderButton() = content(recorder!!).getChildAt(1) as Button

    private fun content(activity: CircleRecorderActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
}
