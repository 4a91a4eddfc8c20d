/*
 * A one-shot layout listener that, after the next layout pass, focuses the navigation row for the
 * activity's selected category, but only while its ticket still matches the activity's latest
 * focus request.
 */
package io.garvotor.player

import android.view.View

class GuideActivityFocusCurrentCategoryDoOnNextLayout1(
    private val ticket: Int,
    private val activity: GuideActivity,
    private val adapter: NavAdapter
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removing the listener first keeps it one-shot, even when a later check returns early.
        view.removeOnLayoutChangeListener(this)
        // Skip stale requests: only the most recent focus ticket may move focus.
        if (ticket == activity.navFocusRequest && !activity.isFinishing) {
            val position = adapter.positionOf(activity.selectedNav)
            val rowHolder = activity.navList.findViewHolderForAdapterPosition(position) ?: return
            rowHolder.itemView.requestFocus()
        }
    }
}
