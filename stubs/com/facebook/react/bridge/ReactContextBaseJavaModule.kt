// Stand-in for React Native: the base of native modules that need the React context.
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
    protected val reactApplicationContext: ReactApplicationContext get() = reactContext

    /** Constants handed to JS when the module is first used. */
    open fun getConstants(): Map<String, Any?>? = null
}
