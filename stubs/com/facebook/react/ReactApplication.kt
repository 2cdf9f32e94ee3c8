// Stand-in for React Native: the host's runtime cannot run on this JVM (see README).
package com.facebook.react

interface ReactApplication {
    val reactHost: ReactHost
}
