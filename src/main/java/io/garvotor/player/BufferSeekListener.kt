/*
 * Slider listener that shows and saves the playback buffer length in seconds, offset by five from
 * the slider position.
 */
package io.garvotor.player

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

/** Buffer slider: progress + 5 seconds -> buffer_secs. */
class BufferSeekListener(
    private val prefs: SharedPreferences,
    private val bufferLabel: TextView
) : SeekBar.OnSeekBarChangeListener {
    /**
     * Progress 0 maps to 5 seconds and progress 25 to 30.
     */
    override fun onProgressChanged(sb: SeekBar, p: Int, u: Boolean) {
        SettingsActivity.renderBuf(bufferLabel, p + 5)
        prefs.edit().putInt("buffer_secs", p + 5).apply()
    }
    override fun onStartTrackingTouch(sb: SeekBar) {}
    override fun onStopTrackingTouch(sb: SeekBar) {
        // Saves the final position again when dragging ends, using the same offset.
        prefs.edit().putInt("buffer_secs", sb.progress + 5).apply()
    }
}
