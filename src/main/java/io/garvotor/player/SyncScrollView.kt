/*
 * A horizontal scroll view that separates user scrolling from programmatic scrolling. Scrolls made
 * by setScrollXSilently or during layout set the silent flag, so they neither update wantX nor
 * call onScroll. onLayout then puts back wantX, so the offset survives relayouts. The revealing
 * and inChildFocus flags, both set inside try/finally, decide whether
 * computeScrollDeltaToGetChildRectOnScreen may move the view.
 */
package io.garvotor.player

import android.content.Context
import android.util.AttributeSet

/** HorizontalScrollView that reports user scrolls via onScroll, can be scrolled
 *  silently (setScrollXSilently), keeps its offset across relayouts via wantX,
 *  and only scrolls to reveal a focused child during a key-driven arrowScroll. */
class SyncScrollView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : android.widget.HorizontalScrollView(ctx, attrs) {
    /**
     * Called with the new x offset for scrolls other than silent ones.
     */
    var onScroll: ((Int) -> Unit)? = null
    /**
     * The offset to keep: the last silent target or the last offset the user scrolled to.
     */
    private var wantX = 0
    // Set while requestChildFocus / arrowScroll are running; see
    // computeScrollDeltaToGetChildRectOnScreen.
    private var inChildFocus = false
    private var revealing = false
    private var silent = false
    /**
     * wantX is set before scrolling, so a later layout restores this position instead of an older
     * one.
     */
    fun setScrollXSilently(x: Int) { wantX = x; silent = true; scrollTo(x, 0); silent = false }
    override fun onScrollChanged(l: Int, t: Int, ol: Int, ot: Int) {
        super.onScrollChanged(l, t, ol, ot)
        if (!silent) { wantX = l; onScroll?.invoke(l) }
    }
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        silent = true
        try { super.onLayout(changed, l, t, r, b) } finally { silent = false }
        // Layout may shift scrollX; the wanted offset is reapplied silently, so listeners never
        // see the jump.
        if (scrollX != wantX) { silent = true; scrollTo(wantX, 0); silent = false }
    }
    override fun arrowScroll(direction: Int): Boolean {
        revealing = true
        try { return super.arrowScroll(direction) } finally { revealing = false }
    }
    override fun requestChildFocus(child: android.view.View, focused: android.view.View?) {
        inChildFocus = true
        try { super.requestChildFocus(child, focused) } finally { inChildFocus = false }
    }
    // Only a key-driven arrowScroll may scroll to reveal a child; reveals
    // triggered by a focus request are suppressed.
    override fun computeScrollDeltaToGetChildRectOnScreen(rect: android.graphics.Rect): Int =
        if (revealing && !inChildFocus) super.computeScrollDeltaToGetChildRectOnScreen(rect) else 0
}
