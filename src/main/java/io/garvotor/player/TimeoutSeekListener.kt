/*
 * Slider listener that shows and saves how many seconds the controls stay visible, one more than
 * the slider position.
 */
package io.garvotor.player

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

/** Controls-hide timeout: progress + 1 seconds -> ctrl_timeout. */
class TimeoutSeekListener(
    private val prefs: SharedPreferences,
    private val timeoutLabel: TextView
) : SeekBar.OnSeekBarChangeListener {
    /**
     * Progress 0 stores 1 second and progress 9 stores 10.
     */
    override fun onProgressChanged(sb: SeekBar, p: Int, u: Boolean) {
        SettingsActivity.render(timeoutLabel, p + 1)
        prefs.edit().putInt("ctrl_timeout", p + 1).apply()
    }
    override fun onStartTrackingTouch(sb: SeekBar) {}
    override fun onStopTrackingTouch(sb: SeekBar) {
        // Saves the final position again when dragging ends, with the same offset.
        prefs.edit().putInt("ctrl_timeout", sb.progress + 1).apply()
    }
}
