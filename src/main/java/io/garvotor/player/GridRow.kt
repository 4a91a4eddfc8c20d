/*
 * Models grid rows as either a titled header with a count or a card with click and long-press
 * callbacks.
 */
package io.garvotor.player

sealed class GridRow {
    data class Header(val title: String, val count: Int) : GridRow()
    /**
     * Data-class equality also compares both lambdas, so cards built with new lambda instances
     * compare unequal.
     */
    data class Card(
        val icon: String,
        val name: String,
        val onClick: () -> Unit,
        val onLong: () -> Unit,
        val isFav: Boolean = false,
        val key: String = "",
        val url: String = ""
    ) : GridRow()
}
