// Stand-in for React Native: there are no native libraries to load on this JVM, so loading only
// marks React Native as loaded; a ReactHost starts only after it.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
    @Volatile
    var loaded = false
        private set

    @JvmStatic
    fun loadReactNative(context: Context) {
        loaded = true
    }
}
