package com.obvavik

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Нативный модуль для JS: константы сборки и устройства, фоновая синхронизация,
 * звонковые функции (рингтон, экран блокировки, аудиомаршрут, сигналы), системные
 * разрешения, отложенные данные из уведомлений и сохранение медиа в галерею.
 */
class ObvavikConfigModule(reactContext: ReactApplicationContext) :

    ReactContextBaseJavaModule(reactContext) {

    /**
     * JS reaches this module under the name "ObvavikConfig", so renaming it breaks every JS call
     * site.
     */
    override fun getName(): String = "ObvavikConfig"

    /**
     * Held only on Android 14+ and used to unregister the current callback before a new one is
     * set.
     */
    private var screenCaptureCallback: Activity.ScreenCaptureCallback? = null

    /**
     * With "1.6.67", isBeta is false because the string has no letters; a version such as
     * "1.7.0-beta1" would give true.
     */
    override fun getConstants(): Map<String, Any?> = hashMapOf(
        "brand" to BuildConfig.BRAND_FLAVOR,
        "appDisplayName" to BuildConfig.APP_DISPLAY_NAME,
        "appVersion" to BuildConfig.VERSION_NAME,
        "appVersionCode" to BuildConfig.VERSION_CODE,
        "deviceModel" to Build.MODEL,
        "deviceManufacturer" to Build.MANUFACTURER,
        "androidRelease" to Build.VERSION.RELEASE,
        "androidSdk" to Build.VERSION.SDK_INT,
        // Бета — если в строке версии есть буквы.
        "isBeta" to BuildConfig.VERSION_NAME.any { it.isLetter() },
        "supportedAbis" to Build.SUPPORTED_ABIS.toList(),
    )

    /**
     * Снять нативный рингтон звонка. `callId` сужает снятие на конкретный звонок;
     * пустой callId передаётся в [MatrixSyncService.stopRingingFor] как null.
     */
    @ReactMethod
    fun stopNativeRinging(callId: String?, promise: Promise) {
        try {
            // An empty callId becomes null, which widens the stop to any ringing. When no service
            // instance exists nothing happens, but the promise still resolves true.
            MatrixSyncService.instance?.stopRingingFor(callId?.takeIf { it.isNotEmpty() })
            promise.resolve(true)
        } catch (e: Exception) {
            Log.w(TAG, "stopNativeRinging failed: ${e.message}")
            promise.resolve(false)
        }
    }

    /** Снять со звонка показ поверх экрана блокировки (на UI-потоке MainActivity). */
    @ReactMethod
    fun clearCallLockscreen(promise: Promise) {
        try {
            (reactApplicationContext.currentActivity as? MainActivity)?.apply {
                // The clear is posted and not awaited, and the promise resolves true even when the
                // current Activity is not MainActivity.
                runOnUiThread { clearLockscreenForCall() }
            }
            promise.resolve(true)
        } catch (e: Exception) {
            Log.w(TAG, "clearCallLockscreen failed: ${e.message}")
            promise.resolve(false)
        }
    }

    /**
     * Защита чата от скриншотов. active=true — включить, false — выключить.
     * Android ниже 14: FLAG_SECURE на окне. Android 14+: ScreenCaptureCallback, который
     * при снятии скриншота шлёт в JS событие ObvavikScreenshotTaken с roomId.
     */
    @ReactMethod
    fun setChatScreenshotGuard(active: Boolean, roomId: String, promise: Promise) {
        try {
            val activity = reactApplicationContext.currentActivity as? MainActivity
            if (activity == null) {
                promise.resolve(false)
                return
            }
            activity.runOnUiThread {
                try {
                    // Below Android 14 only FLAG_SECURE is toggled and any registered callback is
                    // left untouched. On 14+ the window flag is never set, so screenshots still
                    // succeed and are only reported to JS.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        if (active) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        return@runOnUiThread
                    }
                    // The previous callback is always unregistered first, so at most one is
                    // registered. Calling with active=true for a second room replaces the first,
                    // and later events carry only the new roomId.
                    val callback = screenCaptureCallback
                    if (callback != null) {
                        try { activity.unregisterScreenCaptureCallback(callback) } catch (_: Exception) {}
                    }
                    screenCaptureCallback = null
                    if (active) {
                        val newCallback = Activity.ScreenCaptureCallback {
                            reactApplicationContext
                                .getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                                .emit("ObvavikScreenshotTaken", roomId)
                        }
                        activity.registerScreenCaptureCallback(activity.mainExecutor, newCallback)
                        screenCaptureCallback = newCallback
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "setChatScreenshotGuard (UI thread) failed: ${e.message}")
                }
            }
            // Resolves true as soon as the work is posted to the UI thread, not after it runs. A
            // failure inside the UI block is only logged and never reaches the promise.
            promise.resolve(true)
        } catch (e: Exception) {
            Log.w(TAG, "setChatScreenshotGuard failed: ${e.message}")
            promise.resolve(false)
        }
    }

    /** Запустить фоновую нативную синхронизацию (foreground-сервис) для аккаунта. */
    @ReactMethod
    fun startForegroundSync(baseUrl: String, token: String, userId: String, promise: Promise) {
        try {
            MatrixSyncService.start(reactApplicationContext, baseUrl, token, userId)
            Log.i(TAG, "startForegroundSync: сервис запущен для $userId")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.w(TAG, "startForegroundSync failed: ${e.message}")
            // Unlike the other calls here, failure rejects instead of resolving false, so JS must
            // catch it. Only userId is logged, never the token.
            promise.reject("start_sync_failed", e.message, e)
        }
    }

    /**
     * Сообщить сервису, идёт ли активный звонок и есть ли в нём видео
     * (видео учитывается только при активном звонке).
     */
    @ReactMethod
    fun setCallForegroundActive(active: Boolean, video: Boolean, promise: Promise) {
        try {
            // Video is forced off when the call is inactive: active=false, video=true sends
            // (false, false).
            MatrixSyncService.instance?.setCallMediaActive(active, video && active)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.w(TAG, "setCallForegroundActive($active,$video) failed: ${e.message}")
            promise.resolve(false)
        }
    }

    /** Остановить фоновую синхронизацию (выход из аккаунта / очистка всех аккаунтов). */
    @ReactMethod
    fun stopForegroundSync(promise: Promise) {
        try {
            // Сначала очистить учётные данные, затем остановить сервис.
            MatrixSyncService.clearCreds(reactApplicationContext)
            // If clearCreds throws, the service is not stopped and the promise rejects with
            // stop_sync_failed.
            MatrixSyncService.stop(reactApplicationContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("stop_sync_failed", e.message, e)
        }
    }

    /** Добавлено ли приложение в исключения оптимизации батареи. */
    @ReactMethod
    fun isIgnoringBatteryOptimizations(promise: Promise) {
        try {
            val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            promise.resolve(pm.isIgnoringBatteryOptimizations(reactApplicationContext.packageName))
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /** Открыть системный запрос «исключить из оптимизации батареи» для нашего приложения. */
    @ReactMethod
    fun requestIgnoreBatteryOptimizations(promise: Promise) {
        try {
            val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (pm.isIgnoringBatteryOptimizations(reactApplicationContext.packageName)) {
                // Already exempt: resolves true without showing the dialog.
                promise.resolve(true); return // уже выдано — диалог не нужен
            }
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:" + reactApplicationContext.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactApplicationContext.startActivity(intent)
            // false here means the dialog was opened, not that it was refused; the user's choice
            // is not known yet. Only an existing exemption resolves true.
            promise.resolve(false)
        } catch (e: Exception) {
            promise.reject("batt_opt_failed", e.message, e)
        }
    }

    /**
     * Может ли приложение показывать полноэкранные уведомления.
     * Ниже Android 14 (API 34) всегда true.
     */
    @ReactMethod
    fun canUseFullScreenIntent(promise: Promise) {
        try {
            // Before API 34 full-screen intents need no special access, so true is returned
            // without asking the system.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { promise.resolve(true); return }
            val nm = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            promise.resolve(nm.canUseFullScreenIntent())
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /** Открыть экран спец-доступа «Полноэкранные уведомления» для нашего приложения (API 34+). */
    @ReactMethod
    fun openFullScreenIntentSettings(promise: Promise) {
        try {
            // Below API 34 there is no such settings screen; resolves false without opening
            // anything.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { promise.resolve(false); return }
            val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                .setData(Uri.parse("package:" + reactApplicationContext.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactApplicationContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("fsi_settings_failed", e.message, e)
        }
    }

    /**
     * Забрать и удалить отложенные данные «Поделиться» из
     * `obvavik_native`/`pendingShare`. null — ничего не ожидает.
     */
    @ReactMethod
    fun getAndClearPendingShare(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("obvavik_native", Context.MODE_PRIVATE)
            val json = prefs.getString("pendingShare", null)
            // The key is removed only when present, so each value is handed to JS once and a
            // second call returns null. apply() updates the in-memory prefs at once, even though
            // the disk write is deferred.
            if (json != null) prefs.edit().remove("pendingShare").apply()
            promise.resolve(json)
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    /** Тот же pull-паттерн для `obvavik_native`/`pendingChat`. */
    @ReactMethod
    fun getAndClearPendingChat(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("obvavik_native", Context.MODE_PRIVATE)
            val roomId = prefs.getString("pendingChat", null)
            if (roomId != null) prefs.edit().remove("pendingChat").apply()
            promise.resolve(roomId)
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    /** Тот же pull-паттерн для `obvavik_native`/`pendingCall`. */
    @ReactMethod
    fun getAndClearPendingCall(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("obvavik_native", Context.MODE_PRIVATE)
            val phoneNumber = prefs.getString("pendingCall", null)
            if (phoneNumber != null) prefs.edit().remove("pendingCall").apply()
            promise.resolve(phoneNumber)
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    /**
     * Same pull pattern for `obvavik_native`/`pendingCallHint`.
     */
    @ReactMethod
    fun getAndClearPendingCallHint(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("obvavik_native", Context.MODE_PRIVATE)
            val hint = prefs.getString("pendingCallHint", null)
            if (hint != null) prefs.edit().remove("pendingCallHint").apply()
            promise.resolve(hint)
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    /**
     * Короткий сигнал звонка через ToneGenerator в голосовом потоке:
     * "connected" — TONE_PROP_BEEP2, "ended" — TONE_PROP_NACK.
     * Генератор освобождается с задержкой, после окончания тона.
     */
    @ReactMethod
    fun playCallTone(kind: String, promise: Promise) {
        // An unknown kind resolves false before any ToneGenerator is created, so nothing needs
        // releasing.
        val tone = when (kind) {
            "connected" -> ToneGenerator.TONE_PROP_BEEP2
            "ended" -> ToneGenerator.TONE_PROP_NACK
            else -> {
                Log.w(TAG, "playCallTone: неизвестный kind=$kind")
                promise.resolve(false)
                return
            }
        }
        try {
            val generator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneVolumePercent)
            generator.startTone(tone, ToneDurationMs)
            // Release comes 550 ms after start, 150 ms past the 400 ms tone, so releasing cannot
            // cut the tone short.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    generator.release()
                } catch (_: Exception) {}
            }, 550L)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.w(TAG, "playCallTone($kind) failed: ${e.message}")
            promise.resolve(false)
        }
    }

    /**
     * Запустить запись кружка в CircleRecorderActivity. Промис резолвится путём
     * записанного файла через [deliverCircleResult] или null. Предыдущий ожидающий
     * промис при повторном вызове резолвится null.
     */
    @ReactMethod
    fun recordCircleVideo(autoStart: Boolean, promise: Promise) {
        try {
            // Any earlier caller is resolved with null first, so a JS promise is never left
            // pending when a new recording starts.
            pendingCircle?.resolve(null)
            pendingCircle = promise
            val intent = Intent(reactApplicationContext, CircleRecorderActivity::class.java).apply {
                // NEW_TASK is needed because the start may come from the application context when
                // no Activity is current.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("autostart", autoStart)
            }
            // Запуск из текущей Activity, а если её нет — из контекста приложения.
            val context = reactApplicationContext.currentActivity ?: reactApplicationContext
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "recordCircleVideo failed: ${e.message}")
            // The pending promise is cleared so a late deliverCircleResult cannot resolve a
            // promise already answered with null.
            pendingCircle = null
            promise.resolve(null)
        }
    }

    /**
     * Переключить аудиомаршрут звонка: 'speaker', 'earpiece' или 'clear' (снять явный маршрут).
     *
     * SDK 31+: setCommunicationDevice/clearCommunicationDevice; результат проверяется по
     * фактически активному устройству ("diverged:<type>" при расхождении).
     * Ниже SDK 31: setSpeakerphoneOn.
     */
    @ReactMethod
    fun setAudioRoute(route: String, promise: Promise) {
        try {
            val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (route == "clear") {
                    am.clearCommunicationDevice()
                    promise.resolve("cleared")
                    return
                }
                // speaker → TYPE_BUILTIN_SPEAKER (2); earpiece → TYPE_BUILTIN_EARPIECE (1).
                val want = if (route == "speaker") AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                           else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                // speaker — только встроенный динамик; иначе сначала гарнитуры (BT SCO, BLE,
                // проводная, USB), затем встроенное устройство.
                val target = if (route == "speaker") listOf(want) else listOf(
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_BLE_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_USB_HEADSET,
                    want,
                )
                val devices = am.availableCommunicationDevices
                // For "earpiece" headsets are tried before the built-in earpiece; "speaker" takes
                // the built-in speaker alone. A route string other than "speaker" falls through
                // to the earpiece.
                val device = target.firstNotNullOfOrNull { t -> devices.firstOrNull { it.type == t } }
                if (device == null) {
                    Log.w(TAG, "setAudioRoute($route): нет подходящего в ${devices.map { it.type }}")
                    promise.resolve("no-device")
                    return
                }
                val okSet = am.setCommunicationDevice(device)
                // Проверка по устройству, которое реально активно после установки.
                val active = am.communicationDevice?.type
                // On success this returns the requested route name, "earpiece" also when a headset
                // was chosen.
                // If no device is active afterwards the result is "diverged:null".
                promise.resolve(if (okSet && active == device.type) route else "diverged:$active")
            } else {
                if (route == "clear") {
                    am.isSpeakerphoneOn = false
                    promise.resolve("cleared")
                    return
                }
                // speaker → громкая связь включена, иначе выключена.
                am.isSpeakerphoneOn = route == "speaker"
                promise.resolve(route)
            }
        } catch (e: Exception) {
            Log.w(TAG, "setAudioRoute($route) failed: ${e.message}")
            promise.resolve("error:${e.message?.take(80)}")
        }
    }

    /**
     * Текущий фактический маршрут звонкового аудио: speaker, earpiece, bluetooth, ble,
     * wired, usb, none или other:<type>. Ниже SDK 31 — по состоянию громкой связи.
     */
    @ReactMethod
    fun getAudioRoute(promise: Promise) {
        try {
            val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val route = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val t = am.communicationDevice?.type
                when (t) {
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"
                    AudioDeviceInfo.TYPE_BLE_HEADSET -> "ble"
                    // Both wired headset and wired headphones report "wired", though setAudioRoute
                    // only ever targets a wired headset.
                    AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
                    AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
                    null -> "none"
                    else -> "other:$t"
                }
            } else {
                if (am.isSpeakerphoneOn) "speaker" else "earpiece"
            }
            promise.resolve(route)
        } catch (e: Exception) {
            promise.resolve("error")
        }
    }

    /** Отдать JS накопленную нативную телеметрию и очистить её. JSON-строка (пусто = "[]"). */
    @ReactMethod
    fun getAndClearNativeTelemetry(promise: Promise) {
        try {
            promise.resolve(NativeTelemetry.drain(reactApplicationContext))
        } catch (e: Exception) {
            Log.w(TAG, "getAndClearNativeTelemetry failed: ${e.message}")
            promise.resolve("[]")
        }
    }

    /**
     * Безлимитна ли активная сеть (NET_CAPABILITY_NOT_METERED).
     * false, если сети нет или при ошибке.
     */
    @ReactMethod
    fun isUnmeteredNetwork(promise: Promise) {
        try {
            val cm = reactApplicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // With no active network, caps is null and the result is false.
            promise.resolve(caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ?: false)
        } catch (e: Exception) {
            Log.w(TAG, "isUnmeteredNetwork failed: ${e.message}")
            promise.resolve(false)
        }
    }

    /** Названия вариантов «Звук уведомлений» из [MatrixSyncService.messageSoundOptionTitles]. */
    @ReactMethod
    fun getNotificationSoundOptions(promise: Promise) {
        try {
            val opts = MatrixSyncService.messageSoundOptionTitles(reactApplicationContext)
            val arr = Arguments.createArray()
            opts.forEach { arr.pushString(it) }
            promise.resolve(arr)
        } catch (e: Exception) {
            Log.w(TAG, "getNotificationSoundOptions failed: ${e.message}")
            promise.resolve(Arguments.createArray())
        }
    }

    /** Текущий индекс звука для чата (0 при ошибке). */
    @ReactMethod
    fun getRoomNotificationSound(roomId: String, promise: Promise) {
        try {
            promise.resolve(MatrixSyncService.getRoomSoundIndex(reactApplicationContext, roomId))
        } catch (e: Exception) {
            promise.resolve(0)
        }
    }

    /** Сохранить индекс звука уведомлений для чата. */
    @ReactMethod
    fun setRoomNotificationSound(roomId: String, index: Int, promise: Promise) {
        try {
            MatrixSyncService.setRoomSoundIndex(reactApplicationContext, roomId, index)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.w(TAG, "setRoomNotificationSound failed: ${e.message}")
            promise.resolve(false)
        }
    }

    // Сохранение медиа в галерею через GallerySaver в отдельном потоке.

    @ReactMethod
    fun saveImageToGallery(filePath: String, mimeType: String, displayName: String, promise: Promise) =
        saveToGallery(filePath, mimeType, displayName, isVideo = false, promise)

    @ReactMethod
    fun saveVideoToGallery(filePath: String, mimeType: String, displayName: String, promise: Promise) =
        saveToGallery(filePath, mimeType, displayName, isVideo = true, promise)

    private fun saveToGallery(filePath: String, mimeType: String, displayName: String, isVideo: Boolean, promise: Promise) {
        // Each save runs on its own new thread, and the promise is settled from that thread,
        // either with the URI or with gallery_save_failed.
        Thread {
            try {
                val uri = GallerySaver.save(reactApplicationContext, filePath, mimeType, displayName, isVideo)
                promise.resolve(uri)
            } catch (e: Exception) {
                Log.w(TAG, "saveToGallery(isVideo=$isVideo) failed: ${e.message}")
                promise.reject("gallery_save_failed", e.message, e)
            }
        }.start()
    }

    companion object {
        private const val TAG = "ObvavikConfig"

        // Громкость ToneGenerator в процентах и длительность сигнала.
        private const val ToneVolumePercent = 60
        private const val ToneDurationMs = 400

        // Ожидающий результата промис recordCircleVideo (не больше одного).
        @Volatile
        private var pendingCircle: Promise? = null

        /** Вызывается CircleRecorderActivity: отдаёт путь к записи (или null) в JS. */
        fun deliverCircleResult(path: String?) {
            // Read then clear, so only the first delivery reaches JS and repeats are ignored.
            // Errors from resolving are swallowed.
            val promise = pendingCircle ?: return
            pendingCircle = null
            try {
                promise.resolve(path)
            } catch (_: Exception) {
            }
        }
    }

}
