/*
 * Robolectric tests that drive MainActivity through its views, found by their position in the root
 * layout. They check that AVVIA sends the index, name and interval to VibrationService and saves
 * the interval. The running service then has to follow pause and resume, and an empty interval
 * must start nothing.
 */
package it.galraro.galraro

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() runs create, start and resume, and idling then runs the posted spinner callback
        // and the first status tick.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The activity sets a plain LinearLayout as content, so it is the only child of the content
     * frame.
     */
    private fun ActivityController<MainActivity>.root() =
        get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout

    @Test
    fun avviaStartsTheServiceWhichSwitchesModeWithTheScreen() {
        val controller = launch()
        val root = controller.root()
        (root.getChildAt(0) as Spinner).setSelection(1)
        // Lets the spinner's queued onItemSelected run now; otherwise it could fire later and
        // overwrite the text typed next.
        idle()
        (root.getChildAt(1) as EditText).setText("1,5")
        (root.getChildAt(2) as Button).performClick()

        // The intent captured from startForegroundService, with its extras.
        val started = shadowOf(app).nextStartedService
        assertEquals(1, started.getIntExtra("battery_index", -1))
        assertEquals("80", started.getStringExtra("battery_name"))
        assertEquals(1.5, started.getDoubleExtra("battery_interval", 0.0), 0.0)
        val preferences = app.getSharedPreferences("galraro_preferences", Context.MODE_PRIVATE)
        // Same raw-bits encoding the activity writes, so 1.5 must come back exactly.
        assertEquals(1.5, Double.fromBits(preferences.getLong("interval_1", 0)), 0.0)

        // Robolectric does not run started services itself, so the service is built from the
        // captured intent.
        Robolectric.buildService(VibrationService::class.java, started).create().startCommand(0, 1)
        idle()
        // Foreground because onResume during setup already requested it.
        assertEquals("foreground_touch", VibrationService.vibrationMode)
        controller.pause()
        idle()
        assertEquals("background_native_loop_communication_request", VibrationService.vibrationMode)
        controller.resume()
        // A full second lets the status loop re-post and redraw the text checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("foreground_touch", VibrationService.vibrationMode)
        val status = (root.getChildAt(3) as TextView).text.toString()
        assertTrue(status, status.contains("foreground_touch"))
    }

    @Test
    fun emptyIntervalStartsNothingAndSaysWhy() {
        val field = launch().root().getChildAt(1) as EditText
        assertEquals("2.0", field.text.toString())
        field.setText("")
        (field.parent as LinearLayout).getChildAt(2).performClick()
        // Null means no service start was requested at all.
        assertNull(shadowOf(app).nextStartedService)
        assertNotNull(field.error)
    }
}
