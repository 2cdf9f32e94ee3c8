/*
 * Keeps timestamped events as two JSON-array strings in one private SharedPreferences file and
 * returns them merged on drain. log reads a queue, appends one record of time, event name and
 * non-null data, trims the queue to the newest MAX entries and writes it back. logAsync runs the
 * same log on a daemon thread. drain reads both queues, merges and sorts them by time, then
 * removes both keys. log and drain are synchronized on the object, so a drain cannot fall between
 * one log's read and its write.
 */
package com.obvavik

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Нативный локальный сборщик телеметрии (через SharedPreferences).
 * 
 * Любой Kotlin-компонент может отметить событие:
 *     NativeTelemetry.log(ctx, "native.sync.start")
 *     NativeTelemetry.log(ctx, "native.notify.fired", mapOf("chat" to roomId))
 * 
 * Очередь вычитывается и очищается вызовом `NativeTelemetry.drain(ctx)`.
 * 
 * Телеметрия will not crash the app. Ring-buffered до 200 записей.
 */
object NativeTelemetry {
    private const val PREFS = "obvavik_telemetry"
    private const val KEY = "events"
    private const val KEY_CALLS = "events_calls"
    private const val MAX = 200
    private const val CALL_PREFIX = "native.call."

    /**
     * Computed once per process; any failure while reading BuildConfig turns logging off for good.
     */
    private val enabled: Boolean by lazy {
        try {
            // Enabled only when the version string contains a letter.
            BuildConfig.VERSION_NAME.any { it.isLetter() }
        } catch (_: Throwable) { false }
    }

    @Synchronized
    fun log(ctx: Context, event: String, data: Map<String, Any?> = emptyMap()) {
        if (!enabled) return
        try {
            // Each queue is capped at MAX on its own, so up to 400 records can be stored in all.
            val key = if (event.startsWith(CALL_PREFIX)) KEY_CALLS else KEY
            val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val raw = sp.getString(key, null)
            
            // If the stored text fails to parse, logging starts from an empty array, and the old
            // entries are overwritten on write.
            var arr = if (raw.isNullOrEmpty()) JSONArray() else {
                try {
                    JSONArray(raw)
                } catch (e: Exception) {
                    JSONArray()
                }
            }
            
            val rec = JSONObject()
            for ((k, v) in data) {
                if (v != null) rec.put(k, v)
            }
            
            val msg = JSONObject()
                .put("t", System.currentTimeMillis())
                .put("e", event)
                .put("d", rec)
            
            arr.put(msg)
            if (arr.length() > MAX) {
                arr = JSONArray().apply {
                    // With 201 entries, from is 1, so indices 1 through 200 are copied and only
                    // the oldest record is dropped.
                    val from = arr.length() - MAX
                    for (i in from until arr.length()) put(arr.opt(i))
                }
            }
            sp.edit().putString(key, arr.toString()).apply()
        } catch (_: Throwable) {
            // intentionally silent — НЕ может ронять host
        }
    }

    fun logAsync(ctx: Context, event: String, data: Map<String, Any?> = emptyMap()) {
        if (!enabled) return
        // Only the application context is captured by the thread. Records from several async calls
        // may land out of order, but drain sorts them by time.
        val appCtx = ctx.applicationContext
        try {
            val thread = Thread {
                log(appCtx, event, data)
            }
            thread.isDaemon = true
            thread.start()
        } catch (_: Throwable) {
            // intentionally silent
        }
    }

    /**
     * Вычитывает обе очереди.
     * Возвращает JSON-массив событий и очищает очередь.
     */
    @Synchronized
    fun drain(ctx: Context): String {
        return try {
            val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val merged = ArrayList<JSONObject>()
            
            // Main-queue entries are added first, so sortBy, which is stable, keeps them ahead of
            // call entries that have the same timestamp.
            for (key in arrayOf(KEY, KEY_CALLS)) {
                val raw = sp.getString(key, null)
                if (!raw.isNullOrEmpty()) {
                    try {
                        val arr = JSONArray(raw)
                        for (i in 0 until arr.length()) {
                            val obj = arr.optJSONObject(i)
                            if (obj != null) merged.add(obj)
                        }
                    } catch (e: Exception) {
                        // ignore individual invalid arrays
                    }
                }
            }
            
            if (merged.isEmpty()) {
                // Both keys are removed here as well, so stored text that fails to parse is
                // cleared.
                sp.edit().remove(KEY).remove(KEY_CALLS).apply()
                return "[]"
            }

            // Сортируем по времени добавления для сохранения хронологии между двумя очередями
            merged.sortBy { it.optLong("t", 0L) }

            val out = JSONArray()
            for (o in merged) {
                out.put(o)
            }

            sp.edit().remove(KEY).remove(KEY_CALLS).apply()
            out.toString()
        } catch (_: Throwable) {
            "[]"
        }
    }
}
