/*
 * Records a front-camera video into the app cache and hands back its path, or null, exactly once.
 * onCreate builds the preview and one button. surfaceCreated opens the camera and may start
 * recording at once, and the button then toggles between startRecording and stopRecording. Every
 * way out goes through deliver: stop, back, an error or destruction. deliver reports to JS and
 * finishes the activity. release frees the recorder and camera before any file is deleted or a
 * result is delivered.
 */
package com.obvavik

import android.app.Activity
import android.graphics.Color
import android.hardware.Camera
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.FrameLayout
import java.io.File

/**
 * Запись «кружка»: превью фронтальной камеры и одна кнопка старт/стоп. Готовый .mp4 из кэша
 * отдаётся в JS через [ObvavikConfigModule.deliverCircleResult]; «Назад» или ошибка — null.
 */
@Suppress("DEPRECATION")
class CircleRecorderActivity : Activity(), SurfaceHolder.Callback {
    private lateinit var preview: SurfaceView
    private lateinit var button: Button
    private var camera: Camera? = null
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    /**
     * Makes deliver act only once, so stop followed by onDestroy, or back followed by onDestroy,
     * still yields a single result.
     */
    private var delivered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preview = SurfaceView(this)
        button = Button(this).apply {
            text = "Запись"
            setBackgroundColor(Color.RED)
            setTextColor(Color.WHITE)
            // recorder is non-null only while recording, so it also serves as the toggle state.
            setOnClickListener { if (recorder == null) startRecording() else stopRecording() }
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(preview)
            // -2 is WRAP_CONTENT for both sizes, so the button sits at the bottom centre over the
            // full-size preview.
            addView(button, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        })
        // Camera setup waits for surfaceCreated because setPreviewDisplay needs a live surface.
        preview.holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            val info = Camera.CameraInfo()
            // Fills info for each camera index and takes the first front-facing one. With none,
            // the throw reaches fail, which delivers null.
            val front = (0 until Camera.getNumberOfCameras()).firstOrNull {
                Camera.getCameraInfo(it, info)
                info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
            } ?: throw IllegalStateException("no front camera")
            camera = Camera.open(front).apply {
                setDisplayOrientation(90)
                setPreviewDisplay(holder)
                startPreview()
            }
            // With the autostart extra, recording begins as soon as the preview runs, without a
            // button press.
            if (intent.getBooleanExtra("autostart", false)) startRecording()
        } catch (e: Exception) {
            fail(e)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    private fun startRecording() {
        val cam = camera ?: return
        try {
            val out = File.createTempFile("circle_", ".mp4", cacheDir)
            file = out
            // Unlocking hands the camera to MediaRecorder through setCamera. The setters run in
            // the order MediaRecorder requires: sources, then output format, then encoders, then
            // prepare and start.
            cam.unlock()
            recorder = MediaRecorder().apply {
                setCamera(cam)
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setVideoSource(MediaRecorder.VideoSource.CAMERA)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setVideoSize(640, 480)
                setOrientationHint(270)
                setOutputFile(out.path)
                setPreviewDisplay(preview.holder.surface)
                prepare()
                start()
            }
            // The button switches to its stop look only after start succeeded. On any failure fail
            // delivers null instead.
            button.text = "Стоп"
            button.setBackgroundColor(Color.DKGRAY)
        } catch (e: Exception) {
            fail(e)
        }
    }

    private fun stopRecording() {
        try {
            // If stop throws, the catch discards the file and hands back null instead of the path.
            recorder?.stop()
            release()
            deliver(file?.path)
        } catch (e: Exception) {
            fail(e)
        }
    }

    private fun fail(e: Exception) {
        Log.w(TAG, "recording failed: ${e.message}")
        discard()
    }

    /** Бросить запись: удалить частичный файл и вернуть null. */
    private fun discard() {
        release()
        file?.delete()
        deliver(null)
    }

    /**
     * Releases the recorder and then the camera, and nulls both. A second call does nothing, and a
     * later startRecording returns at once because there is no camera.
     */
    private fun release() {
        recorder?.release()
        recorder = null
        camera?.release()
        camera = null
    }

    private fun deliver(path: String?) {
        if (delivered) return
        delivered = true
        ObvavikConfigModule.deliverCircleResult(path)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = discard()

    override fun onDestroy() {
        // Covers the activity being destroyed without stop, back or error, so JS still gets null
        // once.
        if (!delivered) discard()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "CircleRecorder"
    }
}
