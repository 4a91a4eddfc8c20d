/*
 * Rebuilds the activity's navigation from the given playlists when run.
 */
package io.garvotor.player

class BuildNavOnMain(
    private val activity: MoviesActivity,
    private val playlists: List<Playlist>
) {
    suspend fun execute() {
        activity.buildNav(playlists)
    }
}
