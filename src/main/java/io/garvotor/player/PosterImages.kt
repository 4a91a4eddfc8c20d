/*
 * Loads poster thumbnails into image views through Coil, sized from screen density and keyed by
 * URL and width, so these loads and the grid's prefetching in PosterPreparation hit the same
 * memory-cache entries.
 */
package io.garvotor.player

import android.content.Context
import android.widget.ImageView
import coil.dispose
import coil.imageLoader
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import kotlinx.coroutines.Dispatchers
import kotlin.math.roundToInt

/**
 * At most two thumbnail fetches or decodes run at once.
 */
private val posterIo = Dispatchers.IO.limitedParallelism(2)

internal fun Context.posterWidth(): Int {
    // Matches the ~121dp poster view and stays constant per device, so a loaded
    // thumbnail never changes a cell's layout.
    val density = resources.displayMetrics.density
    // At density 2.0 this gives 242 px; at 3.0, 363 px is clamped to 320.
    val target = (121f * density).roundToInt()
    return target.coerceIn(120, 320)
}

internal fun posterKey(url: String, width: Int) = "poster-thumb:$width:$url"

/**
 * Height is width times 3/2, e.g. 242 by 363.
 */
internal fun ImageRequest.Builder.thumbnail(url: String, width: Int): ImageRequest.Builder = data(url)
    .size(width, width * 3 / 2)
    .scale(Scale.FILL)
    .precision(Precision.EXACT)
    .fetcherDispatcher(posterIo)
    .decoderDispatcher(posterIo)
    .memoryCacheKey(posterKey(url, width))
    .placeholderMemoryCacheKey(posterKey(url, width))
    .crossfade(false)

fun ImageView.loadPoster(url: String) {
    // Disposing first stops an earlier request from later filling a recycled view.
    if (url.isBlank()) {
        dispose()
        setImageDrawable(null)
        return
    }
    context.imageLoader.enqueue(
        ImageRequest.Builder(context)
            .data(url)
            .target(this)
            .thumbnail(url, context.posterWidth())
            .build(),
    )
}
