// Stand-in for React Native: marks the methods that JS may call.
package com.facebook.react.bridge

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
