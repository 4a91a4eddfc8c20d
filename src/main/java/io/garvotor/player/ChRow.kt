/*
 * Two kinds of channel-list row: a category header with its count, or a playlist channel.
 */
package io.garvotor.player

sealed class ChRow {
    data class Head(val name: String, val count: Int) : ChRow()
    data class Chan(val playlist: Playlist, val channel: Xtream.Channel) : ChRow()
}
