// Stand-in for React Native: the Activity that hosts the JS app; it starts the ReactHost and hands
// it the Activity as it resumes and is destroyed.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivity : Activity() {
    protected open fun getMainComponentName(): String? = null

    private val reactHost: ReactHost get() = (application as ReactApplication).reactHost

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reactHost.start(getMainComponentName())
    }

    /**
     * Unlike React Native's ReactActivity, nothing here tells the host when the Activity pauses.
     */
    override fun onResume() {
        super.onResume()
        reactHost.onHostResume(this)
    }

    override fun onDestroy() {
        reactHost.onHostDestroy(this)
        super.onDestroy()
    }
}
