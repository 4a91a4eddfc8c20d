/*
 * Draws a catch-up timeline bar. The owner calls set with the window bounds, the live edge, the
 * playback position and an optional seek cursor, and set then invalidates. onDraw maps each time
 * to an x coordinate with timeToX and paints layered rounded bars: the track, then history up to
 * now, then played up to position, then the dot and cursor. Focus thickens the bar and enlarges
 * the dot, so onFocusChanged forces a redraw.
 */
package io.garvotor.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A corridor you can drive: a dot for where you are, a cursor for where you'd seek to,
 * and history to the left.
 */
class CatchupBar @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null)
    : View(ctx, attrs) {
    private val dp = resources.displayMetrics.density
    /**
     * Falls back to a fixed colour if the lookup throws.
     */
    private val accent = runCatching { Th.color(ctx, R.color.accent) }.getOrDefault(0xFF22D3EE.toInt())
    private var windowStart = 0L                    // window left edge
    private var windowEnd = windowStart + 1         // window right edge
    private var now = 0L
    private var position = 0L                       // where the dot sits
    private var cursor = -1L                        // the pending seek, -1 = none
    private val pTrack = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33FFFFFF }
    private val pAvail = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66FFFFFF }   // history
    private val pPlayed = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    private val pDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    private val pRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = 2.5f * dp
    }
    private val pCursor = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val r = RectF()

    fun set(start: Long, end: Long, now: Long, position: Long, cursor: Long) {
        // The end is raised to at least start + 1, so timeToX never divides by zero; set(100, 100,
        // ...) stores an end of 101.
        windowStart = start; windowEnd = maxOf(end, start + 1); this.now = now
        this.position = position; this.cursor = cursor; invalidate()
    }

    private fun timeToX(t: Long): Float {
        val pad = 10 * dp
        val w = width - 2 * pad
        // Times outside the window clamp to its edges. With dp 1, width 220, a window of 0 to 100
        // and t 25, w is 200, frac is 0.25 and x is 60.
        val frac = ((t - windowStart).toFloat() / (windowEnd - windowStart)).coerceIn(0f, 1f)
        return pad + frac * w
    }

    override fun onDraw(c: Canvas) {
        val cy = height / 2f
        val th = if (isFocused) 6f * dp else 4f * dp
        r.set(timeToX(windowStart), cy - th / 2, timeToX(windowEnd), cy + th / 2)
        c.drawRoundRect(r, th, th, pTrack)
        // The history layer stops at now even when the window reaches past it.
        r.set(timeToX(windowStart), cy - th / 2, timeToX(minOf(now, windowEnd)), cy + th / 2)
        c.drawRoundRect(r, th, th, pAvail)
        r.set(timeToX(windowStart), cy - th / 2, timeToX(position), cy + th / 2)
        c.drawRoundRect(r, th, th, pPlayed)
        val dot = if (isFocused) 9f * dp else 7f * dp
        c.drawCircle(timeToX(position), cy, dot, pDot)
        if (isFocused) c.drawCircle(timeToX(position), cy, dot + 2f * dp, pRing)
        // Any cursor of 0 or below, including the -1 that means none, draws no cursor.
        if (cursor > 0) {
            c.drawCircle(timeToX(cursor), cy, dot, pCursor)
            c.drawCircle(timeToX(cursor), cy, dot + 2f * dp, pRing)
        }
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        invalidate()
    }
}
