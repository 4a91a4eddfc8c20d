package io.garvotor.player

/** A titled row of items. */
data class Rail(
    val key: String,
    val title: String,
    val items: List<RailItem>,
    val kind: String = "movie",
    val panel: String = ""
)
