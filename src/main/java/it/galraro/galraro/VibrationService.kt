/*
 * Runs an Android foreground service that vibrates the device once per configurable interval and
 * holds a partial wake lock while it runs. onStartCommand takes the battery index, name and
 * interval from the intent or from shared preferences, posts the ongoing notification, acquires
 * the wake lock and starts vibration. onDestroy undoes each of these steps and sets the "running"
 * flag to false. While isForeground is true, a main-thread Runnable fires one pulse per interval;
 * otherwise one repeating waveform is handed to the vibrator. Status fields in the companion
 * object let other code read the pulse count, the last error and the current mode.
 */
package it.galraro.galraro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import java.util.Locale

class VibrationService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays at 2 seconds until onStartCommand sets it; both the handler loop and the waveform
     * timings read it.
     */
    private var intervalMs = 2_000L
    private var wakeLock: PowerManager.WakeLock? = null
    private val screenOffReceiver = ScreenOffReceiver()
    /**
     * Fires one pulse on the main looper. If vibratePulse throws, the error is recorded and a
     * plain one-shot without attributes is tried, and any fallback error is added to the message.
     */
    private val vibrationLoop = object : Runnable {
        override fun run() {
            lastVibrateAt = System.currentTimeMillis()
            pulseCount += 1
            try {
                vibratePulse()
                lastError = null
            } catch (error: Throwable) {
                lastError = "${error.javaClass.simpleName}: ${error.message.orEmpty()}"
                runCatching {
                    vibrateOneShot()
                }.onFailure { fallbackError ->
                    lastError = "$lastError | fallback ${fallbackError.javaClass.simpleName}: ${fallbackError.message.orEmpty()}"
                }
            }
            // Reposts even after a failure, so the loop keeps going until its callbacks are
            // removed. Because intervalMs is read on every run, a new interval takes effect at the
            // next tick.
            handler.postDelayed(this, intervalMs)
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        createNotificationChannel()
        // ACTION_SCREEN_OFF is delivered only to receivers registered at runtime, so it cannot be
        // declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                screenOffReceiver,
                IntentFilter(Intent.ACTION_SCREEN_OFF),
                RECEIVER_NOT_EXPORTED,
            )
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        }
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "GalraRo::VibrationWakeLock",
        ).apply {
            // The lock is not reference counted, so repeated acquire calls do not stack and one
            // release frees it.
            setReferenceCounted(false)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopVibration()
            return START_NOT_STICKY
        }

        val preferences = getSharedPreferences(PREFS, MODE_PRIVATE)
        // The extra wins, then the saved "selected_index", then 0. The same index picks the
        // "interval_<index>" key below.
        val index = intent?.getIntExtra("battery_index", preferences.getInt("selected_index", 0))
            ?: preferences.getInt("selected_index", 0)
        val name = intent?.getStringExtra("battery_name")
            ?: preferences.getString("running_name", "70")
            ?: "70"
        // The interval is stored as the raw bits of a Double in a Long preference, and the default
        // is 2.0 seconds.
        val savedInterval = Double.fromBits(
            preferences.getLong(
                "interval_$index",
                2.0.toRawBits(),
            ),
        )
        val intervalSeconds = intent?.getDoubleExtra("battery_interval", savedInterval)
            ?: savedInterval
        // For example, 1.5 s becomes 1500 ms, while 0.1 s gives 100 ms and is raised to the 250 ms
        // floor.
        intervalMs = (intervalSeconds * 1_000).toLong().coerceAtLeast(250L)

        startForeground(
            NOTIFICATION_ID,
            buildNotification(name, intervalSeconds),
        )

        // The check avoids calling acquire again on a second start command while the lock is
        // already held.
        if (wakeLock?.isHeld != true) {
            wakeLock?.acquire()
        }
        // Resets the status counters at the start of each run.
        startedAt = System.currentTimeMillis()
        pulseCount = 0L
        lastError = null

        preferences.edit()
            .putBoolean("running", true)
            .putInt("selected_index", index)
            .putString("running_name", name)
            .remove("scheduled_at")
            .apply()

        // START_STICKY lets the system recreate the service with a null intent; the preference
        // fallbacks above then supply the index, name and interval.
        restartVibration()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The shared reference is cleared only if no newer instance has replaced it.
        if (instance === this) {
            instance = null
        }
        unregisterReceiver(screenOffReceiver)
        // Removes the vibration loop and also any delayed restart posted by the screen-off
        // receiver.
        handler.removeCallbacksAndMessages(null)
        cancelVibrator()
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putBoolean("running", false)
            .apply()
        super.onDestroy()
    }

    /**
     * Removes the notification, and stopSelf then leads to onDestroy, which does the cleanup.
     */
    private fun stopVibration() {
        @Suppress("DEPRECATION")
        stopForeground(true)
        stopSelf()
    }

    /**
     * Picks attributes by state and API level: no attributes in the foreground, the
     * communication-request usage in the background on API 33+, and notification-event audio
     * attributes otherwise. The chosen path is recorded in vibrationMode.
     */
    private fun vibratePulse() {
        val vibrator = getVibrator()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val effect = VibrationEffect.createOneShot(VIBRATION_MS, 255)
            if (isForeground) {
                vibrationMode = "foreground_touch"
                vibrator.vibrate(effect)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrationMode = "background_communication_request"
                vibrator.vibrate(
                    effect,
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_COMMUNICATION_REQUEST),
                )
            } else {
                vibrationMode = "background_notification_legacy"
                vibrator.vibrate(effect, createAudioAttributes())
            }
        } else {
            vibrationMode = if (isForeground) "foreground_touch_legacy" else "background_notification_legacy"
            @Suppress("DEPRECATION")
            if (isForeground) {
                vibrator.vibrate(VIBRATION_MS)
            } else {
                vibrator.vibrate(VIBRATION_MS, createAudioAttributes())
            }
        }
    }

    /**
     * Used only as the fallback inside the loop. It passes no attributes, so it behaves like the
     * foreground path.
     */
    private fun vibrateOneShot() {
        val vibrator = getVibrator()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, 255))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(VIBRATION_MS)
        }
    }

    private fun startWaveform() {
        val vibrator = getVibrator()
        if (!vibrator.hasVibrator()) return

        // Pulse, then stay silent for the rest of the interval; the pattern repeats from index 0.
        val timings = longArrayOf(0L, VIBRATION_MS, (intervalMs - VIBRATION_MS).coerceAtLeast(1L))
        // On API 26+ the amplitudes make the first two segments silent and the vibration full
        // strength; the pre-O pattern call ignores them.
        val amplitudes = intArrayOf(0, 255, 0)

        // The stamp and count change only here, when the waveform starts; later repeats done by
        // the vibrator are not counted.
        lastVibrateAt = System.currentTimeMillis()
        pulseCount += 1

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val effect = VibrationEffect.createWaveform(timings, amplitudes, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrationMode = "background_native_loop_communication_request"
                vibrator.vibrate(
                    effect,
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_COMMUNICATION_REQUEST),
                )
            } else {
                vibrationMode = "background_native_loop_notification_legacy"
                vibrator.vibrate(effect, createAudioAttributes())
            }
        } else {
            vibrationMode = "background_native_loop_notification_legacy"
            @Suppress("DEPRECATION")
            vibrator.vibrate(timings, 0, createAudioAttributes())
        }
    }

    /**
     * Stops both the handler loop and any running waveform before choosing a mechanism, so the two
     * never run together.
     */
    private fun restartVibration() {
        val vibrator = getVibrator()
        // Without a vibrator nothing is cancelled or started.
        if (!vibrator.hasVibrator()) return

        handler.removeCallbacks(vibrationLoop)
        vibrator.cancel()
        if (isForeground) {
            handler.post(vibrationLoop)
        } else {
            startWaveform()
        }
    }

    private fun cancelVibrator() {
        getVibrator().cancel()
    }

    private fun createAudioAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    private fun getVibrator(): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
            manager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }

    private fun buildNotification(name: String, intervalSeconds: Double): Notification {
        val activityIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Request code 1 keeps this PendingIntent separate from the activity intent, which uses
        // code 0.
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, VibrationService::class.java).apply { action = ACTION_STOP },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // A whole number such as 2.0 is shown as "2", while 1.5 is shown as "1,50" because the
        // Italian locale uses a decimal comma.
        val intervalText = if (intervalSeconds % 1.0 == 0.0) {
            intervalSeconds.toInt().toString()
        } else {
            String.format(Locale.ITALIAN, "%.2f", intervalSeconds)
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("GalraRo · Batteria $name")
            .setContentText("Vibrazione ogni $intervalText secondi")
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .setContentIntent(activityIntent)
            .addAction(android.R.drawable.ic_media_pause, "STOP", stopIntent)
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Vibrazione attiva",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Mantiene attivo il ritmo di vibrazione selezionato"
                // The channel has low importance, no sound and no vibration, so posting the
                // notification does not add a buzz of its own.
                setSound(null, null)
                enableVibration(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * After the screen turns off in the background, it waits 600 ms and then restarts the
     * waveform.
     */
    private inner class ScreenOffReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SCREEN_OFF && !isForeground) {
                handler.postDelayed({ restartIfRunning() }, 600)
            }
        }

        private fun restartIfRunning() {
            // Both conditions are checked again after the delay, because the app may have come to
            // the foreground or the service may have stopped in the meantime.
            if (isForeground) return
            val preferences = getSharedPreferences(PREFS, MODE_PRIVATE)
            if (preferences.getBoolean("running", false)) {
                restartVibration()
            }
        }
    }

    companion object {
        private const val CHANNEL_ID = "galraro_active"
        private const val NOTIFICATION_ID = 7070
        private const val ACTION_STOP = "it.galraro.action.STOP"
        private const val PREFS = "galraro_preferences"
        private const val VIBRATION_MS = 180L

        /**
         * Set in onCreate and used by requestRestart to reach the running service.
         */
        @Volatile
        private var instance: VibrationService? = null

        /**
         * Marked volatile because callers outside the service write it, and the main-thread
         * handler code reads it.
         */
        @Volatile
        var isForeground: Boolean = false
            private set

        @Volatile
        var lastVibrateAt: Long = 0
            private set

        @Volatile
        var lastError: String? = null
            private set

        @Volatile
        var startedAt: Long = 0
            private set

        @Volatile
        var pulseCount: Long = 0
            private set

        @Volatile
        var vibrationMode: String = "none"
            private set

        fun setForeground(foreground: Boolean) {
            isForeground = foreground
        }

        /**
         * The flag is set even when no service instance exists, so the next start uses the new
         * mode.
         */
        fun requestRestart(foreground: Boolean) {
            setForeground(foreground)
            instance?.postRestart(foreground)
        }

        /**
         * Does the same work as restartVibration on the main handler, with two differences: it
         * uses the foreground value passed in rather than rereading the flag, and it does nothing
         * unless the "running" preference is true.
         */
        private fun VibrationService.postRestart(foreground: Boolean) {
            handler.post {
                val preferences = getSharedPreferences(PREFS, MODE_PRIVATE)
                if (!preferences.getBoolean("running", false)) return@post

                handler.removeCallbacks(vibrationLoop)
                cancelVibrator()
                if (foreground) {
                    handler.post(vibrationLoop)
                } else {
                    startWaveform()
                }
            }
        }
    }
}
