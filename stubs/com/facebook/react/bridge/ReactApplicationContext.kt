// Stand-in for React Native: the React context of the app, with the Activity in front and the JS
// modules that native code calls; events sent to JS reach jsEventListeners (the JS side).
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class ReactApplicationContext(context: Context) : ContextWrapper(context) {
    @Volatile
    var currentActivity: Activity? = null
        internal set

    val jsEventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()

    /**
     * Any call on the returned proxy, not only emit, goes to jsEventListeners instead of JS.
     */
    fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(
        Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, _, args ->
            jsEventListeners.forEach { it(args!![0] as String, args.getOrNull(1)) }
        }
    )
}
