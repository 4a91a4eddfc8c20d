package io.garvotor.player

/** A row in the VOD list. */
sealed class VodRow {
    data class Head(val p: Playlist, val count: Int, val failed: Boolean) : VodRow()
    data class Cat(val p: Playlist, val cat: Xtream.Category, val count: Int) : VodRow()
    /** Favourites row with its item count. */
    data class Favs(val count: Int) : VodRow()
    data class Recent(val label: String) : VodRow()
}
