/*
 * Keeps focus inside the list when the user presses down on its last reachable item, while other
 * directions behave as usual.
 */
package io.garvotor.player

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** RecyclerView that keeps downward focus from leaving the list. */
class CategoryList @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.recyclerview.R.attr.recyclerViewStyle
) : RecyclerView(context, attrs, defStyleAttr) {
    /**
     * Walks up the parent chain and is true when the view is this list or inside it; null gives
     * false.
     */
    private fun View?.owns(): Boolean {
        var v: View? = this
        while (v != null) { if (v === this@CategoryList) return true; v = v.parent as? View }
        return false
    }
    override fun focusSearch(focused: View, direction: Int): View? {
        val next = super.focusSearch(focused, direction)
        // Only a down move from inside the list to outside it is refused, by returning the
        // currently focused view.
        return if (direction == FOCUS_DOWN && focused.owns() && !next.owns()) focused else next
    }
}
