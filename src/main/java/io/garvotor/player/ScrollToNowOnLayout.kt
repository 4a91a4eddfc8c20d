package io.garvotor.player

import android.view.ViewTreeObserver

/** Scrolls the grid to the current time after the first layout, then unregisters itself. */
class ScrollToNowOnLayout(private val activity: EpgActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // It is removed first so later layout passes don't jump back to the current time.
        activity.rows.viewTreeObserver.removeOnGlobalLayoutListener(this)
        activity.scrollToNow()
    }
}
