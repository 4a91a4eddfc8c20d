package io.garvotor.player

/**
 * A featured programme entry: its title, category, display labels,
 * start/stop timestamps and whether it is pinned.
 */
data class Featured(
    val title: String,
    val category: String,
    val label: String,
    val altLabels: List<String>,
    val startTs: Long,
    val stopTs: Long,
    val pinned: Boolean
)
