package io.garvotor.player

import android.os.SystemClock
import androidx.media3.exoplayer.ExoPlayer

/**
 * Measures the stream frame rate from ExoPlayer's decoder counters: frames = rendered +
 * dropped + skipped, content-time = playback position delta (pauses don't count).
 * Samples are accumulated over at least 6 s of content time; the result is snapped to a
 * standard rate when within 4% of one. Steps below 500 ms, beyond 1 s more than the
 * wall-clock elapsed, or under 3/4 of it reset the window.
 */
internal class FpsMeter {
    var fps = 0
        private set

    private var lastFrames = -1L
    private var lastPos = 0L
    private var lastWall = 0L
    private var accFrames = 0L
    private var accMs = 0L
    private var pending = 0
    private val window = androidx.media3.common.Timeline.Window()

    fun reset() {
        fps = 0; lastFrames = -1; accFrames = 0; accMs = 0; pending = 0
    }

    /** One poll tick · returns true when the measured rate changed. */
    fun sample(p: ExoPlayer): Boolean {
        val c = p.videoDecoderCounters
        c?.ensureUpdated()
        if (c == null || p.videoFormat == null || !p.isPlaying) {
            lastFrames = -1; return false
        }
        val frames = c.renderedOutputBufferCount.toLong() + c.droppedBufferCount +
            c.skippedOutputBufferCount
        val tl = p.currentTimeline
        val pos = p.currentPosition +
            if (tl.isEmpty) 0L
            else tl.getWindow(p.currentMediaItemIndex, window).positionInFirstPeriodMs
        val wall = SystemClock.elapsedRealtime()
        val (pf, pp, pw) = Triple(lastFrames, lastPos, lastWall)
        lastFrames = frames; lastPos = pos; lastWall = wall
        if (pf < 0) return false       // baseline tick
        val df = frames - pf
        val dt = pos - pp
        val dw = wall - pw
        if (df <= 0 || dt < 500 || dt > 1000 + dw || dt < dw * 3 / 4) {
            accFrames = 0; accMs = 0   // stall / rewind / seek / paused span → discard
            return false
        }
        accFrames += df; accMs += dt   // accumulate across samples
        if (accMs < 6000) return false
        val rate = snap(accFrames * 1000.0 / accMs)
        accFrames = 0; accMs = 0
        if (rate <= 0 || rate == fps) { pending = 0; return false }
        // the first reading is taken at once; a change must be measured twice in a row
        if (fps == 0 || rate == pending) { fps = rate; pending = 0; return true }
        pending = rate
        return false
    }

    private fun snap(r: Double): Int {
        val s = STANDARD.minByOrNull { kotlin.math.abs(r - it) }
        return if (s != null && kotlin.math.abs(r - s) <= s * 0.04) s else Math.round(r).toInt()
    }

    private companion object {
        val STANDARD = intArrayOf()
    }
}
