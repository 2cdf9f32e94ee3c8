// Stand-in for React Native: builds the app's ReactHost from its package list.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultReactHost {
    /**
     * useDevSupport is ignored here, unlike in React Native.
     */
    @JvmStatic
    fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>, useDevSupport: Boolean): ReactHost =
        ReactHost(context, packageList)
}
