package com.obvavik

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {
  /**
   * Built on first access, after the application context exists. The package list is autolinked
   * packages plus ObvavikConfigPackage.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList = PackageList(this).packages.apply {
        // Packages that are not autolinked are added here.
        add(ObvavikConfigPackage())
      },
      useDevSupport = false,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Registered after super.onCreate() and before React Native is loaded.
    AppForeground.register(this)
    loadReactNative(this)
  }
}
