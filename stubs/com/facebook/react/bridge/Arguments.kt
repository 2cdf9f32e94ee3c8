// Stand-in for React Native: builds the arrays that native code hands to JS.
package com.facebook.react.bridge

object Arguments {
    @JvmStatic
    fun createArray(): WritableArray = WritableArray()
}
