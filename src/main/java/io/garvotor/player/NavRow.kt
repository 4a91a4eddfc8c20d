package io.garvotor.player

sealed class NavRow {
  object Recent : NavRow()    // recently-watched row
  object Favs : NavRow()      // favorites row
  /**
   * A negative total or count means not yet known; the adapter shows an ellipsis.
   */
  data class Header(val playlist: Playlist, val total: Int) : NavRow()
  data class Cat(val playlist: Playlist, val catId: String?, val name: String, val count: Int) : NavRow()  // catId null = ALL
}
