package io.garvotor.player

import android.view.View

/** Convenience: set this view's background to resource [id], theme-recoloured
 *  when a theme is active. */
fun View.setThemedBackground(id: Int) {
    // With no theme active this uses the plain resource path and no recolouring.
    if (!Th.active) setBackgroundResource(id)
    else background = Th.drawable(context, id)
}

/** Convenience: ImageView.setImageResource → setImageDrawable with theme recolour.
 *  Falls back to the plain resource path when no theme is active. */
fun android.widget.ImageView.setThemedImage(id: Int) {
    if (!Th.active) setImageResource(id)
    else setImageDrawable(Th.drawable(context, id))
}
