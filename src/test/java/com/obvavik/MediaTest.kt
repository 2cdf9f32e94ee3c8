/*
 * Exercises the media calls end to end through the JS bridge: recording a circle video through the
 * recorder activity, failing with no front camera, and saving files into the MediaStore
 * collections. Each test gets a new AppDriver, so a new MainActivity and a registered front
 * camera.
 */
package com.obvavik

import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val driver = AppDriver()

    @Test
    fun circleVideoIsHandedToJsOnStopAndDroppedOnBack() {
        // The test expects the recorder to be recording already when it appears, as the "Стоп"
        // label shows, without any press.
        val recorded = driver.send("recordCircleVideo", true)
        driver.runUntil(1_000) { driver.recorder != null }
        assertEquals("Стоп", driver.recorderButton().text)
        driver.recorderButton().performClick()
        // The result is read right after the click, relying on the stop path to settle the promise
        // during performClick.
        val path = recorded.getNow(null) as String
        assertTrue(path.endsWith(".mp4") && File(path).parentFile == driver.app.cacheDir)
        assertTrue(driver.recorder!!.isFinishing)

        val dropped = driver.send("recordCircleVideo", true)
        // Waits for the second recorder instance, because the first one is still finishing.
        driver.runUntil(1_000) { driver.recorder?.isFinishing == false }
        // Removing the first result leaves only the second run's partial recording in the cache.
        val partial = driver.app.cacheDir.listFiles()!!.toSet() - File(path)
        driver.recorder!!.onBackPressed()
        // getNow("pending") returns "pending" while unsettled, so null proves the promise settled
        // with null.
        assertNull(dropped.getNow("pending"))
        assertFalse(partial.single().exists())
    }

    @Test
    fun recordingWithoutAFrontCameraAnswersNull() {
        // With no camera info registered, the recorder finds no front camera and the call settles
        // with null.
        ShadowCamera.clearCameraInfo()
        val recorded = driver.send("recordCircleVideo", false)
        driver.runUntil(1_000) { recorded.isDone }
        assertNull(recorded.getNow("pending"))
    }

    @Test
    fun mediaIsSavedIntoTheGalleryCollections() {
        val image = File(driver.app.cacheDir, "a.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val written = ByteArrayOutputStream()
        shadowOf(driver.app.contentResolver).registerOutputStream(Uri.parse("content://media/external/images/media/1"), written)
        // The expected URIs rely on the test resolver numbering inserts 1 and then 2 across both
        // collections.
        assertEquals("content://media/external/images/media/1", driver.call("saveImageToGallery", image.path, "image/jpeg", "a.jpg"))
        assertArrayEquals(byteArrayOf(1, 2, 3), written.toByteArray())
        assertEquals("content://media/external/video/media/2", driver.call("saveVideoToGallery", image.path, "video/mp4", "v.mp4"))
        // A missing file makes GallerySaver throw before any insert, and the call is rejected with
        // gallery_save_failed.
        assertEquals("gallery_save_failed", (driver.call("saveImageToGallery", "/no/such.jpg", "image/jpeg", "x.jpg") as AppDriver.Rejected).code)
    }
}
