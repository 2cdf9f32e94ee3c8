/*
 * Copies a local file into the shared MediaStore image or video collection and returns the new
 * entry's content URI as a string. On Android 10+ the entry goes into Movies or Pictures, under a
 * folder named after the app. It stays pending until all bytes are copied, then is published by
 * clearing the flag.
 */
package com.obvavik

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/** Сохранение файла в галерею телефона (MediaStore). */
object GallerySaver {
    /** Возвращает content-URI новой записи; бросает исключение, если файла нет или вставка не удалась. */
    fun save(ctx: Context, filePath: String, mimeType: String, displayName: String, isVideo: Boolean): String {
        val file = File(filePath)
        if (!file.isFile) throw FileNotFoundException(filePath)
        val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val dir = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$dir/${BuildConfig.APP_DISPLAY_NAME}")
                // IS_PENDING=1 hides the new row from other apps until the update after the copy
                // sets it to 0.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val resolver = ctx.contentResolver
        val uri = resolver.insert(collection, values) ?: throw IOException("MediaStore insert failed")
        try {
            val out = resolver.openOutputStream(uri) ?: throw IOException("no output stream for $uri")
            out.use { file.inputStream().use { input -> input.copyTo(it) } }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            }
        } catch (e: Exception) {
            // Any failure after the insert, such as a missing stream or a copy error, deletes the
            // half-made row before rethrowing. That way the gallery is left with no empty entry.
            resolver.delete(uri, null, null)
            throw e
        }
        return uri.toString()
    }
}
