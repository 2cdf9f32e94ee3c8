// Stand-in for React Native: the host that creates the React context and the packages' native
// modules, and dispatches calls from JS to their @ReactMethod methods as the bridge does.
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod

class ReactHost internal constructor(private val context: Context, private val packages: List<ReactPackage>) {
    var currentReactContext: ReactApplicationContext? = null
        private set
    var mainComponentName: String? = null
        private set
    private val modules = LinkedHashMap<String, NativeModule>()

    internal fun start(componentName: String?) {
        check(ReactNativeApplicationEntryPoint.loaded) { "React Native is not loaded" }
        if (currentReactContext != null) return
        val reactContext = ReactApplicationContext(context)
        packages.flatMap { it.createNativeModules(reactContext) }.forEach { modules[it.getName()] = it }
        mainComponentName = componentName
        currentReactContext = reactContext
    }

    internal fun onHostResume(activity: Activity) {
        currentReactContext?.currentActivity = activity
    }

    internal fun onHostDestroy(activity: Activity) {
        val reactContext = currentReactContext ?: return
        if (reactContext.currentActivity === activity) reactContext.currentActivity = null
    }

    fun getNativeModule(name: String): NativeModule? = modules[name]

    /** A call from JS: the arguments as JSON gives them (numbers, strings, booleans, null). */
    fun callNativeMethod(moduleName: String, methodName: String, args: List<Any?>, promise: Promise) {
        val module = modules[moduleName] ?: throw IllegalArgumentException("no native module $moduleName")
        val method = module.javaClass.methods.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
        } ?: throw IllegalArgumentException("$moduleName has no method $methodName")
        val types = method.parameterTypes
        require(types.size == args.size + 1) { "$methodName takes ${types.size - 1} arguments" }
        val values = args.mapIndexed { i, a ->
            when {
                a is Number && types[i] == Int::class.javaPrimitiveType -> a.toInt()
                a is Number && types[i] == Double::class.javaPrimitiveType -> a.toDouble()
                else -> a
            }
        }
        // This runs the method at once on the calling thread, whereas React Native queues calls
        // from JS onto its native-modules thread.
        method.invoke(module, *values.toTypedArray(), promise)
    }
}
