/*
 * Slider listener that converts its position to a startup buffer in milliseconds through
 * SettingsActivity.startMs, then shows and saves it.
 */
package io.garvotor.player

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

/** Startup buffer slider: progress mapped through startMs -> startbuf_ms. */
class StartBufferSeekListener(
    private val prefs: SharedPreferences,
    private val startBufLabel: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar, p: Int, u: Boolean) {
        // The label gets the converted milliseconds, not the raw slider position.
        SettingsActivity.renderStart(startBufLabel, SettingsActivity.startMs(p))
        prefs.edit().putInt("startbuf_ms", SettingsActivity.startMs(p)).apply()
    }
    override fun onStartTrackingTouch(sb: SeekBar) {}
    override fun onStopTrackingTouch(sb: SeekBar) {
        // Saves the final position again when dragging ends, with the same conversion.
        prefs.edit().putInt("startbuf_ms", SettingsActivity.startMs(sb.progress)).apply()
    }
}
