package io.garvotor.player

import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest

/**
 * Dynamic brand logo: when the panel's app-config provides `logo` (a URL),
 * load it into the on-screen logo ImageView; otherwise keep the built-in
 * fallback already shown by the layout. A broken logo falls back to the
 * bundled one.
 */
fun ImageView.applyBrandLogo() {
    val url = App.config?.logo?.trim().orEmpty()
    // A null or whitespace-only logo leaves the layout's drawable untouched.
    if (url.isEmpty()) return // keep the bundled fallback logo
    val req = ImageRequest.Builder(context)
        .data(url)
        .target(this)
        .placeholder(R.drawable.brand_logo_light)
        .error(R.drawable.brand_logo_light)
        .crossfade(true)
        .build()
    // Loading is asynchronous, so this returns before the image appears.
    Coil.imageLoader(context).enqueue(req)
}
