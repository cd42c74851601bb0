/*
 * Robolectric tests for VibrationService, each starting it with an intent carrying index, name and
 * interval. The tests check its notification and channel, the wake lock, the shared preferences
 * and the companion status fields. The foreground flag is set before each start, to false by
 * default. Main-looper time is advanced by hand, so pulse timing is checked to the millisecond.
 */
package it.galraro.galraro

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystemVibrator
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VibrationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = app.getSharedPreferences("galraro_preferences", Context.MODE_PRIVATE)
    /**
     * Read on each use so it always reflects the default vibrator of the running application.
     */
    private val vibrator: Vibrator
        get() = app.getSystemService(VibratorManager::class.java).defaultVibrator

    @Before
    fun backgroundMode() {
        // The flag lives in the companion object, so each test first puts it back to background
        // unless it sets otherwise.
        VibrationService.setForeground(false)
    }

    private fun start(index: Int, name: String, interval: Double): ServiceController<VibrationService> {
        val intent = Intent(app, VibrationService::class.java)
            .putExtra("battery_index", index)
            .putExtra("battery_name", name)
            .putExtra("battery_interval", interval)
        // Flags 0 and start id 1; idling afterwards runs the work posted at start, so the first
        // pulse is counted.
        return Robolectric.buildService(VibrationService::class.java, intent).create().startCommand(0, 1)
            .also { idle() }
    }

    /**
     * With the default 0, only tasks that are already due run.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun notificationOf(controller: ServiceController<VibrationService>) =
        shadowOf(controller.get()).lastForegroundNotification

    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun startGoesForegroundSilentlyHoldsWakeLockAndVibratesInBackground() {
        // Seeded only to check that a start removes it.
        preferences.edit().putString("scheduled_at", "12:00").apply()
        val notification = notificationOf(start(1, "80", 1.5))

        assertEquals("GalraRo · Batteria 80", notification.text(Notification.EXTRA_TITLE))
        // The interval shows with a comma and two decimals here, while 3.0 shows as "3" in the
        // restart test.
        assertEquals("Vibrazione ogni 1,50 secondi", notification.text(Notification.EXTRA_TEXT))
        // The flag keeps later updates of the same notification from sounding or vibrating again.
        assertTrue(notification.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("galraro_active")
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertNull(channel.sound)
        assertFalse(channel.shouldVibrate())
        // The wake lock must be held while the service runs; the stop test checks it is released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(preferences.getBoolean("running", false))
        assertEquals(1, preferences.getInt("selected_index", -1))
        assertEquals("80", preferences.getString("running_name", null))
        assertFalse(preferences.contains("scheduled_at"))
        assertEquals("background_native_loop_communication_request", VibrationService.vibrationMode)
        assertEquals(1L, VibrationService.pulseCount)
        assertTrue(shadowOf(vibrator).isVibrating)
        // Repeat index 0 means the vibration pattern loops from its first element, which is the
        // background loop.
        assertEquals(0, shadowOf(vibrator).repeat)
    }

    @Test
    fun restartWithNullIntentTakesIndexNameAndIntervalFromPreferences() {
        preferences.edit()
            .putInt("selected_index", 2)
            .putString("running_name", "90")
            .putLong("interval_2", 3.0.toRawBits())
            .apply()
        // Only created, then given a null intent directly, as the system does when it re-creates a
        // killed service; everything must come from preferences.
        val controller = Robolectric.buildService(VibrationService::class.java).create()
        controller.get().onStartCommand(null, 0, 1)

        assertEquals("GalraRo · Batteria 90", notificationOf(controller).text(Notification.EXTRA_TITLE))
        assertEquals("Vibrazione ogni 3 secondi", notificationOf(controller).text(Notification.EXTRA_TEXT))
        assertEquals(2, preferences.getInt("selected_index", -1))
    }

    @Test
    fun screenOffRestartsTheBackgroundLoopAfter600Ms() {
        start(0, "70", 2.0)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // One millisecond before the expected restart nothing new has pulsed; the next millisecond
        // brings the second pulse at exactly 600 ms.
        idle(599)
        assertEquals(1L, VibrationService.pulseCount)
        idle(1)
        assertEquals(2L, VibrationService.pulseCount)
    }

    @Test
    fun stopActionStopsTheService() {
        val controller = start(0, "70", 2.0)
        // Takes the STOP button's PendingIntent and replays its saved intent on the service, as a
        // tap would.
        val stop = shadowOf(notificationOf(controller).actions.single { it.title == "STOP" }.actionIntent).savedIntent
        controller.get().onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // Destroying the service must clear "running", cancel the vibration and release the wake
        // lock, as the checks below require.
        controller.destroy()

        assertFalse(preferences.getBoolean("running", true))
        assertFalse(shadowOf(vibrator).isVibrating)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // A stopped service must not react to screen-off, so the count stays at one.
        idle(600)
        assertEquals(1L, VibrationService.pulseCount)

        // Stopped, only the flag changes.
        VibrationService.requestRestart(true)
        idle()
        assertTrue(VibrationService.isForeground)
        assertEquals(1L, VibrationService.pulseCount)
    }

    @Test
    fun tappingTheNotificationOpensTheScreen() {
        notificationOf(start(0, "70", 2.0)).contentIntent.send()
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun foregroundPulsesAreFlooredAt250MsAndScreenOffRestartsNothing() {
        // Set before the start so the very first pulse already uses foreground mode.
        VibrationService.setForeground(true)
        // 0.1 s is requested, but pulses come every 250 ms, the floor named by the test.
        start(0, "70", 0.1)
        assertEquals("foreground_touch", VibrationService.vibrationMode)
        assertEquals(1L, VibrationService.pulseCount)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // At 249 ms the second pulse is still one millisecond away.
        idle(249)
        assertEquals(1L, VibrationService.pulseCount)
        idle(1)
        assertEquals(2L, VibrationService.pulseCount)
        // Pulses at 0, 250 and 500 ms; a restart at 600 ms would add one.
        idle(350)
        // Three pulses by 600 ms shows the screen-off broadcast added no restart pulse in
        // foreground.
        assertEquals(3L, VibrationService.pulseCount)
    }

    @Test
    fun noVibratorStartsNothing() {
        // With no vibrator the service starts but never pulses or vibrates.
        shadowOf(vibrator).setHasVibrator(false)
        VibrationService.setForeground(true)
        start(0, "70", 2.0)
        assertEquals(0L, VibrationService.pulseCount)
        assertFalse(shadowOf(vibrator).isVibrating)
    }

    @Test
    @Config(shadows = [FailingVibrator::class])
    fun failedPulseKeepsTheErrorAndTriesAOneShot() {
        VibrationService.setForeground(true)
        start(0, "70", 2.0)
        // Both the failed pulse and its one-shot fallback are recorded, joined by " | fallback ".
        assertEquals(
            "IllegalStateException: busy | fallback IllegalStateException: busy",
            VibrationService.lastError,
        )
        idle(2_000)
        // The count grows on attempts even though every vibrate call throws, so after 2 s a second
        // pulse is counted.
        assertEquals(2L, VibrationService.pulseCount)
    }

    /**
     * Replaces SystemVibrator's vibrate on API 31 and later with one that always throws.
     */
    @Implements(className = "android.os.SystemVibrator", isInAndroidSdk = false)
    class FailingVibrator : ShadowSystemVibrator() {
        @Implementation(minSdk = 31)
        override fun vibrate(uid: Int, opPkg: String?, effect: Any?, reason: String?, attributes: Any?): Unit =
            throw IllegalStateException("busy")
    }
}
