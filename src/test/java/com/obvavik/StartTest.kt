/*
 * Checks that start-up makes the resumed MainActivity the React context's current Activity and
 * that a call from JS returns the sound names in order.
 */
package com.obvavik

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsObvavikConfigAndCallsReachIt() {
        val driver = AppDriver()
        assertEquals(driver.main.get(), driver.reactContext.currentActivity)
        assertEquals(listOf("По умолчанию", "ICQ", "Привет", "Пока", "God Save the Queen"),
            (driver.call("getNotificationSoundOptions") as com.facebook.react.bridge.WritableArray).toArrayList())
    }
}
