package io.garvotor.player

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A [GridLayoutManager] for the poster grid that records the last vertical scroll
 * delta, lays out extra rows on both sides and handles child focus itself.
 */
class PosterLayoutManager(ctx: Context, columns: Int) : GridLayoutManager(ctx, columns) {

    /** When set, two rows of extra space are laid out on each side instead of one. */
    var preparePosterRows = false

    /** Pixels consumed by the last vertical scroll. */
    var lastMotionConsumed = 0

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int
    {
        // This is less than dy when the list reaches an edge, and zero when nothing moved.
        lastMotionConsumed = super.scrollVerticallyBy(dy, recycler, state)
        return lastMotionConsumed
    }

    // Claim the focus change so RecyclerView does not scroll the focused child into view itself.
    override fun onRequestChildFocus(parent: RecyclerView, state: RecyclerView.State, child: View, focused: View?): Boolean
    {
        return true
    }

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extra: IntArray)
    {
        var tallest = 0
        for (i in 0 until childCount) {
            // The tallest laid-out child stands for one row's height.
            tallest = maxOf(tallest, getChildAt(i)?.height ?: 0)
        }
        if (tallest == 0) {
            // With no laid-out children, a third of the grid's height stands in for one row.
            tallest = height / 3
        }
        val rows = if (preparePosterRows) 2 else 1
        // For example, 363 px rows with preparePosterRows give 726 px on each side.
        val extraPx = tallest * rows

        // Symmetric: lay out spare rows above and below the viewport.
        extra[0] = extraPx
        extra[1] = extraPx
    }
}
