package io.garvotor.player

/**
 * One IPTV account/source. [enabled]/[collapsed] are UI state (default on / expanded).
 * [skey] and [managed] default to "".
 */
data class Playlist(
    val id: String,
    val serverName: String,
    val serverUrl: String,     // Xtream base URL
    val username: String,
    val password: String,
    var enabled: Boolean = true,
    var collapsed: Boolean = false,
    val skey: String = "",
    val managed: String = "",
) {
    /**
     * Trailing slashes are stripped, so "x//" becomes "x". An empty URL stays empty.
     */
    fun xtream(): Xtream = Xtream(serverUrl.trimEnd('/'), username, password)
}
