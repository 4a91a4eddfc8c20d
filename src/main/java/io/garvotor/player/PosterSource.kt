package io.garvotor.player

/**
 * Adapters implement this so that nearby off-screen posters get prefetched.
 */
interface PosterSource {
    /** Poster URL for an adapter position; blank when there is none. */
    fun posterUrl(position: Int): String
}
