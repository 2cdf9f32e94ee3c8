// Stand-in for React Native: settles the JS promise of a call.
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}
