// Stand-in for React Native: autolinking writes this list in a real build; no package is autolinked here.
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
    /**
     * React Native's generated list always includes MainReactPackage, but this one stays empty.
     */
    val packages: ArrayList<ReactPackage> = ArrayList()
}
