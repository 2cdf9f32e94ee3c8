/*
 * Gives React Native a new ObvavikConfigModule each time it builds native modules for a React
 * context, which is how JS reaches that module's methods.
 */
package com.obvavik

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Пакет с единственным нативным модулем [ObvavikConfigModule]; view-менеджеров нет. */
class ObvavikConfigPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ObvavikConfigModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
