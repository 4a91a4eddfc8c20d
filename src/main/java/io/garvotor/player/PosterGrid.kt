package io.garvotor.player

import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.roundToInt

class PosterGrid @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : RecyclerView(ctx, attrs) {

    // Selection epoch: bumped whenever the intended selection can change
    // (adapter swap, explicit move, detach). Deferred focus/scroll callbacks
    // scheduled under an older value are dropped instead of scrolling the
    // grid back to a stale target.
    private var generation: Int = 0

    // Poster-row mode: no item view cache, a recycled pool sized to the span
    // count, poster preparation while attached, and the carried-velocity glide.
    var smoothPosterRows: Boolean = false
        set(value) {
            field = value
            setItemViewCacheSize(if (value) 0 else CACHE_MEDIUM)
            preparePool()
            resetPosterPreparation()
        }
    private var posterPreparation: PosterPreparation? = null

    // Smooth auto-scroll glide: selection moves instantly and the scroll
    // position is glided by hand along an easing curve; key auto-repeat just
    // retargets from wherever the glide currently is, so holding a key keeps
    // one continuous motion.
    // Up to 280 ms for poster rows, 150 ms for the list/search grids' short-step glide.
    private var glideDuration = GLIDE_MS
    private var glidePos = -1
    private var glideStart = 0L
    private var glideLinear = false
    private var glideDone = 0f

    // Carried-velocity glide. When a new glide starts while one is still
    // running, glideSlope carries the current velocity into the new curve so
    // it doesn't restart from rest; glideEndSlope shapes the landing (linear
    // while a key is held, easing to rest otherwise).
    private var glideVelocity = 0f   // px per ms of the glide in flight
    private var glideSlope = 0f
    private var glideEndSlope = 0f
    private var glideLastFrame = 0L

    private var selected = 0
    var onTop: (() -> Unit)? = null
    var onLeft: (() -> Unit)? = null

    /**
     * Null for any other layout manager, in which case row and column both read as 0.
     */
    private val lm: GridLayoutManager? get() = layoutManager as? GridLayoutManager
    // A "card" is an in-range item that is not a grid header.
    private fun isCard(p: Int): Boolean {
        if (p < 0 || p >= (adapter?.itemCount ?: 0)) return false
        if ((adapter as? SearchGridAdapter)?.isHeader(p) == true) return false
        if ((adapter as? ChannelAdapter)?.isHeader(p) == true) return false
        return true
    }
    private fun column(p: Int): Int {
        val l = lm ?: return 0
        // Search grids have headers spanning rows, so use the span lookup there. Otherwise plain
        // arithmetic: with 7 spans, position 15 is row 2, column 1.
        return if (adapter is SearchGridAdapter) l.spanSizeLookup.getSpanIndex(p, l.spanCount) else p % l.spanCount
    }
    private fun row(p: Int): Int {
        val l = lm ?: return 0
        return if (adapter is SearchGridAdapter) l.spanSizeLookup.getSpanGroupIndex(p, l.spanCount) else p / l.spanCount
    }

    private fun preparePool() {
        if (!smoothPosterRows) return
        // Room for two rows of each view type; e.g. 7 spans keep 14 views.
        val spans = (lm?.spanCount ?: GRID_SPANS) * 2
        recycledViewPool.setMaxRecycledViews(0, spans)
        recycledViewPool.setMaxRecycledViews(1, spans)
    }

    private fun resetPosterPreparation() {
        posterPreparation?.close()
        // A preparation only exists while attached in poster-row mode; any previous one is closed
        // first.
        posterPreparation = if (smoothPosterRows && isAttachedToWindow) PosterPreparation(this) else null
        posterPreparation?.schedule()
    }

    init {
        itemAnimator = null        // no add/remove animation on category switch
        overScrollMode = View.OVER_SCROLL_NEVER
        isFocusable = true
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        // Keep off-screen items attached while moving instead of rebinding them
        // as soon as they leave/return to the viewport.
        setItemViewCacheSize(CACHE_MEDIUM)
        glidePos = -1
        glideDuration = GLIDE_MS
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        preparePool()
        resetPosterPreparation()
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        posterPreparation?.schedule()
    }

    private fun topMargin(v: View): Int =
        (v.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0

    // Scroll math works in allocated slot bounds: the item's height plus its
    // vertical margins is the grid's row pitch.
    private fun pitch(v: View): Int {
        val lp = v.layoutParams as? ViewGroup.MarginLayoutParams
        return v.height + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
    }
    private fun startOf(v: View): Int = v.top - topMargin(v)   // allocated top
    // Number of rows above the keyline, from how many rows of this pitch fit
    // the content area: roughly centred when 3.5 or more rows fit, one row
    // down when at least 2.15 fit, otherwise top-aligned.
    private fun keylineRows(rowPitch: Int): Int = when {
        rowPitch <= 0 -> 0
        else -> {
            val rows = (height - paddingTop - paddingBottom).toFloat() / rowPitch
            // E.g. 1000 px of content at a 250 px pitch is 4 rows, giving round(1.5) = 2 rows
            // above the keyline. 3 rows gives 1, and 2 rows gives 0.
            if (rows >= 3.5f) ((rows - 1f) / 2f).roundToInt() else if (rows >= 2.15f) 1 else 0
        }
    }
    private fun keyline(v: View): Int {
        // E.g. paddingTop 40 with a 250 px pitch and 2 keyline rows puts the keyline at 540.
        return paddingTop + keylineRows(pitch(v)) * pitch(v)
    }

    private fun stopMotion() {
        // Drop the pending glide frame as well as any RecyclerView scroll, so a
        // frame scheduled before this point can't push the grid toward the old target.
        glidePos = -1
        glideVelocity = 0f
        removeCallbacks(glideFrame)
        stopScroll()
    }

    // Distance from the item's slot top to the keyline. For an item that is
    // not bound yet it is extrapolated from the first bound card by row pitch.
    private fun posterDistance(position: Int): Int? {
        findViewHolderForAdapterPosition(position)?.itemView?.let {
            return startOf(it) - keyline(it)
        }
        val reference = (0 until childCount).map { getChildAt(it) }
            .firstOrNull { isCard(getChildAdapterPosition(it)) } ?: return null
        // Extrapolate by row difference. E.g. a reference card at top 100 in row 3, target in row
        // 5, pitch 250, keyline 540: 100 + 500 − 540 = 60.
        return startOf(reference) + (row(position) - row(getChildAdapterPosition(reference))) * pitch(reference) -
            keyline(reference)
    }

    private fun focusPosterTarget(position: Int) {
        val target = findViewHolderForAdapterPosition(position)?.itemView
        // Visible means the slot overlaps the padded content area at all.
        if (target != null && target.top < height - paddingBottom && target.bottom > paddingTop) {
            if (!target.hasFocus()) target.requestFocus()
        } else if (focusedChild != null) {
            // The target isn't visible yet, so it can't take focus; park focus
            // on the grid itself meanwhile.
            descendantFocusability = FOCUS_BEFORE_DESCENDANTS
            requestFocus()
            // Restore child-first focus right away, so later requests reach cards again.
            descendantFocusability = FOCUS_AFTER_DESCENDANTS
        }
    }

    private fun glideTo(position: Int, linear: Boolean) {
        if (smoothPosterRows) {
            val v = findViewHolderForAdapterPosition(position)?.itemView
            // An unmeasurable target counts as 0, which also zeroes the carried slope. Duration
            // example: 140 px at a 280 px pitch gives 140 ms, and 50 px clamps up to 80 ms.
            val distance = posterDistance(position) ?: 0
            // Scale the duration by the rows to travel, between 80 ms and the full poster glide.
            glideDuration = if (v != null) {
                (abs(distance) * POSTER_GLIDE_MS / pitch(v).coerceAtLeast(1)).coerceIn(80L, POSTER_GLIDE_MS)
            } else {
                POSTER_GLIDE_MS
            }
            glideEndSlope = if (linear) 1f else 0f
            // Express the live velocity as a slope of the new curve. E.g. 2 px/ms over 200 ms
            // across 800 px gives 0.5. Motion in the opposite direction clamps to 0, so a reversal
            // starts from rest.
            glideSlope = if (glidePos >= 0 && distance != 0) {
                (glideVelocity * glideDuration / distance).coerceIn(0f, 2f)
            } else {
                0f
            }
            // Restart the velocity sample at the hand-off, so the first frame's px/ms is not
            // measured against a stale frame time.
            glideLastFrame = AnimationUtils.currentAnimationTimeMillis()
        }
        glidePos = position
        glideStart = AnimationUtils.currentAnimationTimeMillis()
        glideLinear = linear
        glideDone = 0f
        removeCallbacks(glideFrame)
        postOnAnimation(glideFrame)
    }

    private val glideFrame = object : Runnable {
        override fun run() {
            val pos = glidePos
            // A cleared glidePos (stopMotion, arrival) or a detach stops the frame chain without
            // reposting.
            if (pos < 0 || !isAttachedToWindow) return
            val child = findViewHolderForAdapterPosition(pos)?.itemView
            val remaining = (if (smoothPosterRows) posterDistance(pos) else child?.let { startOf(it) - keyline(it) })
                ?: run { glidePos = -1; return }
            if (remaining == 0) {
                // Arrived: hand focus to the target once motion has settled.
                if (smoothPosterRows) focusPosterTarget(pos)
                glidePos = -1; return
            }
            val now = AnimationUtils.currentAnimationTimeMillis()
            val duration = if (smoothPosterRows) glideDuration else GLIDE_MS
            // Progress through the current curve, clamped to 0..1; e.g. 70 ms into a 280 ms glide
            // gives 0.25. A retarget resets glideStart, so progress restarts from 0.
            val p = ((now - glideStart).toFloat() / duration).coerceIn(0f, 1f)
            // Poster rows use the Hermite curve below. Otherwise the curve is linear while a key
            // is held, or a quadratic ease-out: at p = 0.5 it has covered 0.75.
            val eased = if (smoothPosterRows) {
                // Cubic Hermite curve: starts from rest unless glideSlope
                // carries in velocity; glideEndSlope shapes the landing.
                val p2 = p * p; val p3 = p2 * p
                ((3f * p2 - 2f * p3) + glideSlope * (p3 - 2f * p2 + p) +
                    glideEndSlope * (p3 - p2)).coerceIn(0f, 1f)
            } else if (glideLinear) p else 1f - (1f - p) * (1f - p)
            // 0..1 share of the REMAINING distance this frame should
            // cover, so hand-off to a new target glides from here.
            val share = if (p >= 1f || glideDone >= 1f) 1f
                else ((eased - glideDone) / (1f - glideDone)).coerceIn(0f, 1f)
            // Remember how much of the curve is spent. E.g. eased 0.5 after 0.2 already done gives
            // a share of (0.5 − 0.2) / 0.8 = 0.375 of what still remains.
            glideDone = eased
            val dy = if (share >= 1f) remaining else (remaining * share).roundToInt()
            if (dy != 0) {
                if (smoothPosterRows) {
                    val posterLm = layoutManager as? PosterLayoutManager
                    // Zero before the scroll so a rejected scroll doesn't
                    // report the previous frame's measurement.
                    posterLm?.lastMotionConsumed = 0
                    scrollBy(0, dy)
                    val consumed = posterLm?.lastMotionConsumed ?: 0
                    // px actually moved per ms since the previous frame. This is what a later
                    // retarget carries in as glideSlope.
                    glideVelocity = consumed.toFloat() / (now - glideLastFrame).coerceAtLeast(1L)
                    focusPosterTarget(pos)
                    // Nothing consumed means the grid is at a scroll limit, so stop instead of
                    // reposting forever.
                    if (consumed == 0) { glidePos = -1; return }
                } else {
                    // In this branch a non-null remaining implies child was bound, so the !!
                    // holds.
                    val before = startOf(child!!)
                    scrollBy(0, dy)
                    // The slot did not move, so the scroll hit an edge; end the glide.
                    if (startOf(child) == before) { glidePos = -1; return }
                }
            }
            glideLastFrame = now
            postOnAnimation(this)
        }
    }

    // Selection moves INSTANTLY; with glide the scroll position follows the
    // target to the keyline along a short curve, without it the grid jumps.
    private fun moveTo(position: Int, glide: Boolean, linear: Boolean = false) {
        if (!isCard(position)) return          // ignore header / stale targets
        selected = position
        // Invalidate deferred moves queued for an earlier target.
        val gen = ++generation
        stopScroll()                            // cancel any native glide
        if (smoothPosterRows && glide) {
            glideTo(position, linear)
            // Focus now if the target is already on screen; otherwise the glide frames keep
            // retrying as it scrolls in.
            focusPosterTarget(position)
            return
        }
        moveToFocus(gen, position, glide, linear, 0)
    }

    private fun moveToFocus(gen: Int, position: Int, glide: Boolean, linear: Boolean, attempt: Int) {
        // drop any move whose epoch has been superseded; see `generation`
        if (gen != generation || !isAttachedToWindow || !isCard(position)) return
        val child = findViewHolderForAdapterPosition(position)?.itemView
        if (child == null) {
            // Target not bound yet. Give pending layout/adapter updates one
            // frame first, then scroll the target's row to the keyline and
            // retry; at most four attempts.
            if (attempt >= 4) return
            // Only the first attempt waits for pending layout; later attempts scroll directly.
            if (attempt == 0 && (isLayoutRequested || hasPendingAdapterUpdates())) {
                postOnAnimation { moveToFocus(gen, position, glide, linear,  1) }
                return
            }
            glidePos = -1
            removeCallbacks(glideFrame)
            run {
                // Use the largest bound slot pitch. With no children it is 0, so the offset is 0
                // and the target is top-aligned.
                val rowPitch = (0 until childCount).map { pitch(getChildAt(it)) }.maxOrNull() ?: 0
                lm?.scrollToPositionWithOffset(position, keylineRows(rowPitch) * rowPitch)
            }
            postOnAnimation {
                moveToFocus(gen, position, glide, linear,  attempt + 1)
            }
            return
        }
        // Focus the target first, then bring its row into place.
        child.requestFocus()
        if (glide) {
            glideTo(position, linear)
        } else {
            val top = startOf(child); val bottom = child.bottom + ((child.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
            // Jump only when the slot is not fully inside the content area, cancelling any glide
            // so it cannot pull back.
            if (top < paddingTop || bottom > height - paddingBottom) { glidePos = -1;  removeCallbacks(glideFrame); scrollBy(0, top - keyline(child)) }
        }
    }

    fun enter(): Boolean {
        // Fall back to the first card when the stored selection is a header or out of range.
        val t = selected.takeIf { isCard(it) }
            ?: generateSequence(0) { it + 1 }.take((adapter?.itemCount ?: 0)).firstOrNull { isCard(it) } ?: return false
        preferredColumn = -1
        moveTo(t, glide = false)
        return true
    }

    /** Change the grid's span count, keeping the focused card and focus. */
    fun changeColumns(columns: Int) {
        val l = lm ?: return
        if (l.spanCount == columns) return
        val hadFocus = hasFocus()
        val target = focusedPosition()
        stopMotion()
        l.spanCount = columns
        preparePool()
        posterPreparation?.schedule()
        preferredColumn = -1
        // Posted, so the new span count is laid out before the old position is refocused.
        if (hadFocus) post { moveTo(target, glide = false) }
    }

    // Scrolling is driven by the key handling here, not by children asking
    // to be brought on screen.
    override fun requestChildRectangleOnScreen(child: View, rect: Rect, immediate: Boolean) = false

    override fun requestChildFocus(child: View, focused: View?) {
        // Track selection from focus changes too, not just from the arrow
        // keys handled in dispatchKeyEvent; while a poster glide runs only
        // its target counts.
        val p = getChildAdapterPosition(child)
        if (p >= 0 && (!smoothPosterRows || glidePos < 0 || p == glidePos)) selected = p
        super.requestChildFocus(child, focused)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val key = event.keyCode
        if (key !in intArrayOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT)) {
            return super.dispatchKeyEvent(event)
        }
        if (event.action == KeyEvent.ACTION_UP) {
            // Key-up after a held key: land the linear glide with an eased finish.
            if (smoothPosterRows && glideLinear && glidePos >= 0) glideTo(glidePos, false)
            // Key-up is consumed so it doesn't reach the focused card.
            return true
        }
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)

        val now = SystemClock.uptimeMillis()
        val verticalKey = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
        val interval = if (smoothPosterRows && verticalKey) POSTER_REPEAT_MS else REPEAT_MS
        // The first press always passes. Repeats arriving sooner than the interval are swallowed
        // without updating lastRepeatAt.
        if (event.repeatCount > 0 && now - lastRepeatAt < interval) return true   // blunt fast auto-repeat
        lastRepeatAt = now
        val repeat = event.repeatCount > 0

        val current = focusedPosition().takeIf { isCard(it) } ?: firstCard()
        if (current == null) { onTop?.invoke(); return true }   // no cards → hand off at once
        val n = adapter?.itemCount ?: 0
        val r = row(current)
        if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            preferredColumn = -1
            val t = if (key == KeyEvent.KEYCODE_DPAD_LEFT) current - 1 else current + 1
            // Right at the end of a row is swallowed; only left at the row start hands off.
            if (isCard(t) && row(t) == r) moveTo(t, glide = true, linear = repeat)
            else if (key == KeyEvent.KEYCODE_DPAD_LEFT) { stopMotion(); onLeft?.invoke() }
            return true
        }
        // Remember the column of the first vertical move, so walking up and
        // down keeps returning to it.
        if (preferredColumn < 0) preferredColumn = column(current)
        val dir = if (key == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
        var t = current + dir
        // Skip the rest of the current row and any headers.
        while (t in 0 until n && (row(t) == r || !isCard(t))) t += dir
        if (t !in 0 until n) {
            // Only the top edge hands off; the bottom edge just clamps.
            if (dir < 0) { stopMotion(); onTop?.invoke() }
            return true     // bottom edge: clamp, swallow the extra presses
        }
        val tr = row(t)
        // land the column CLOSEST to the preferred one
        var best = t
        // t is a card here, since the skip loop stops only on one. The strict < keeps the first
        // equally close card in scan direction.
        var bestDiff = abs(column(t) - preferredColumn)
        while (t in 0 until n && row(t) == tr) {
            if (isCard(t)) { val diff = abs(column(t) - preferredColumn); if (diff < bestDiff) { best = t; bestDiff = diff } }
            t += dir
        }
        moveTo(best, glide = true, linear = repeat)
        return true
    }

    private var lastRepeatAt = 0L

    // The first item that isn't a header.
    private fun firstCard(): Int? =
        (0 until (adapter?.itemCount ?: 0)).firstOrNull { isCard(it) }

    override fun setAdapter(next: RecyclerView.Adapter<*>?) {
        posterPreparation?.close()
        posterPreparation = null
        val prev = adapter
        val hadFocus = hasFocus()
        // Capture the focused cell's position, on-screen top and stable id
        // while the old adapter is still attached.
        val prevFocusedPosition = focusedPosition()
        // On-screen top of the focused cell, null if it is not bound.
        val preservedViewportOffset = findViewHolderForAdapterPosition(prevFocusedPosition)?.itemView?.top
        val prevId = if (prev != null && prev.hasStableIds() &&
            prevFocusedPosition >= 0 && prevFocusedPosition < prev.itemCount)
            prev.getItemId(prevFocusedPosition) else RecyclerView.NO_ID
        generation++                                // new adapter → pending callbacks are stale
        stopMotion()
        // Park focus on the grid itself so it stays inside while the old children are removed.
        if (hadFocus) { descendantFocusability = FOCUS_BEFORE_DESCENDANTS; requestFocus() }
        super.setAdapter(next)
        preferredColumn = -1
        // Restore the selection by stable id: if the focused item is still in
        // the new data, select it wherever it is now; otherwise fall back to
        // the first card.
        var pos: Int? = null
        if (prevId != RecyclerView.NO_ID && next != null && next.hasStableIds()) {
            for (i in 0 until next.itemCount) {
                if (next.getItemId(i) == prevId) { pos = i; break }
            }
        }
        // No matching id and no cards leaves the selection at 0.
        selected = pos ?: firstCard() ?: 0
        // Same item still present: keep its previous viewport offset.
        if (pos != null && preservedViewportOffset != null) lm?.scrollToPositionWithOffset(selected, preservedViewportOffset - paddingTop)
        if (hadFocus) {
            // Focus on descendants again before the deferred move below.
            descendantFocusability = FOCUS_AFTER_DESCENDANTS
            // Capture the current generation so a follow-up switch cancels
            // this deferred move.
            val gen = generation
            val target = selected
            post { if (gen != generation) return@post   // superseded since
                if (isCard(target)) moveTo(target, glide = false)
                else onTop?.invoke() }       // empty grid → hand focus on
        } else if (pos == null) {
            // Identity lost: reset to the top (scroll, not focus).
            lm?.scrollToPositionWithOffset(selected, 0)
        }
        resetPosterPreparation()
    }

    override fun onDetachedFromWindow() {
        posterPreparation?.close()
        posterPreparation = null
        generation++                                // in-flight restore/glide callbacks must not land after detach
        stopMotion()
        super.onDetachedFromWindow()
    }

    private fun focusedPosition(): Int {
        // While a poster glide runs, the logical target wins over the
        // transient focus state.
        if (smoothPosterRows && glidePos >= 0) return selected
        val focused = findFocus() ?: return selected
        val item = findContainingItemView(focused) ?: return selected
        val position = getChildAdapterPosition(item)
        return if (position >= 0) position else selected
    }

    private var preferredColumn = -1

    /**
     * Glide durations and the poster vertical repeat interval, all in ms.
     */
    private companion object { const val GLIDE_MS = 150L; const val POSTER_GLIDE_MS = 280L; const val POSTER_REPEAT_MS = 240L }

}

// Span count assumed for the recycled pool before a grid layout manager is set.
private const val GRID_SPANS = 7
// Item view cache size outside poster-row mode.
private const val CACHE_MEDIUM = 24
// Key auto-repeat interval, except for vertical moves in poster-row mode.
private const val REPEAT_MS = 150L
