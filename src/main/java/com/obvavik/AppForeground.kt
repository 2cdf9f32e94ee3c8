/*
 * Keeps a count of app activities that are started but not yet stopped, through the application's
 * lifecycle callbacks. A count above zero means some screen is showing. register must run before
 * the first activity starts, or the counter misses that start.
 */
package com.obvavik

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Видна ли сейчас хоть одна Activity приложения: пока да, уведомления о сообщениях
 * показывает JS, а не [MatrixSyncService].
 */
object AppForeground : Application.ActivityLifecycleCallbacks {
    /**
     * Volatile so the sync worker thread, which reads isForeground, sees the latest count. The
     * lifecycle callbacks that change it run on the main thread.
     */
    @Volatile
    private var started = 0

    val isForeground: Boolean get() = started > 0

    fun register(application: Application) {
        started = 0
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) { started++ }
    override fun onActivityStopped(activity: Activity) { started-- }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
