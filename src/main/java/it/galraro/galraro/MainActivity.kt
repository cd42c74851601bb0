/*
 * Builds a one-screen form in code: a battery spinner, an interval field, a start button and a
 * status line. Pressing the button saves the interval for the chosen battery index as raw Double
 * bits. It then starts VibrationService with that index, the battery name and the interval. While
 * the screen is visible, onResume marks the app as in foreground for the service and starts a
 * one-second loop that redraws the status from the service's companion fields. onPause undoes both
 * steps.
 */
package it.galraro.galraro

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : Activity() {
    /**
     * Bound to the main looper so the status loop runs on the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var batterySpinner: Spinner
    private lateinit var intervalField: EditText
    private lateinit var statusText: TextView
    /**
     * Re-posts itself every 1000 ms until onPause removes it; onResume posts it with no delay, so
     * the first refresh is immediate.
     */
    private val statusLoop = object : Runnable {
        override fun run() {
            showStatus()
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = getSharedPreferences(PREFS, MODE_PRIVATE)
        // The position is the battery index that the service keeps as "selected_index".
        batterySpinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, BATTERIES)
            // The listener is attached after this call, yet the field still fills at launch.
            // Spinner reports its selection to the listener once it is laid out, and the test
            // expects "2.0" to appear.
            setSelection(preferences.getInt("selected_index", 0))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Every change of battery reloads that battery's own saved interval,
                    // overwriting whatever was typed.
                    showSavedInterval(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
        intervalField = EditText(this).apply { hint = "Intervallo in secondi" }
        val startButton = Button(this).apply {
            text = "AVVIA"
            setOnClickListener { startRhythm() }
        }
        statusText = TextView(this)
        // Child order is relied on by the tests, which find the spinner, field, button and status
        // at positions 0 to 3.
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(batterySpinner)
                addView(intervalField)
                addView(startButton)
                addView(statusText)
            },
        )
    }

    override fun onResume() {
        super.onResume()
        // The tests show this switches a running service to "foreground_touch", and only flips the
        // flag when no service runs.
        VibrationService.requestRestart(true)
        handler.post(statusLoop)
    }

    override fun onPause() {
        // Done before the handler stops, so the service goes back to its background mode as soon
        // as the screen leaves.
        VibrationService.requestRestart(false)
        handler.removeCallbacks(statusLoop)
        super.onPause()
    }

    private fun showSavedInterval(index: Int) {
        // Stored as the service reads it: raw bits of a Double under "interval_<index>", 2.0 by
        // default.
        val bits = getSharedPreferences(PREFS, MODE_PRIVATE)
            .getLong("interval_$index", 2.0.toRawBits())
        // With nothing saved, the default prints as "2.0".
        intervalField.setText(Double.fromBits(bits).toString())
    }

    private fun startRhythm() {
        // A comma counts as the decimal point, as the notification writes it.
        val interval = intervalField.text.toString().trim().replace(',', '.').toDoubleOrNull()
        // Written as a negated comparison so NaN, which fails every comparison, is rejected along
        // with zero and negatives; "1,5" becomes "1.5", parses to 1.5 and passes.
        if (interval == null || !(interval > 0)) {
            intervalField.error = "Inserisci un intervallo in secondi maggiore di zero"
            return
        }
        val index = batterySpinner.selectedItemPosition
        // Saved before the start so a later restart with a null intent can read the interval back
        // from "interval_<index>".
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putLong("interval_$index", interval.toRawBits())
            .apply()
        // On Android 8 and later, the service started this way must promote itself to the
        // foreground shortly after starting.
        ContextCompat.startForegroundService(
            this,
            Intent(this, VibrationService::class.java)
                .putExtra("battery_index", index)
                .putExtra("battery_name", BATTERIES[index])
                .putExtra("battery_interval", interval),
        )
    }

    private fun showStatus() {
        val clock = SimpleDateFormat("HH:mm:ss", Locale.ITALIAN)
        // Zero means the event has not happened yet and shows as "-".
        fun time(millis: Long) = if (millis == 0L) "-" else clock.format(Date(millis))
        statusText.text = buildString {
            append("Modalità: ${VibrationService.vibrationMode}\n")
            append("Impulsi: ${VibrationService.pulseCount}\n")
            append("Avviata alle ${time(VibrationService.startedAt)}\n")
            append("Ultima vibrazione alle ${time(VibrationService.lastVibrateAt)}")
            // The error line appears only while the service holds one.
            VibrationService.lastError?.let { append("\nErrore: $it") }
        }
    }

    companion object {
        private const val PREFS = "galraro_preferences"
        private val BATTERIES = listOf("70", "80", "90")
    }
}
