/*
 * Reloads one playlist's catalog and reports its server name with channel and guide counts.
 */
package io.garvotor.player

internal suspend fun playlistCounts(activity: SettingsActivity, p: Playlist): Triple<String, Int?, Int?> {
    // Any failure, including a result that is not App.Loaded, gives null counts instead of
    // throwing.
    val r = runCatching {
        LiveCatalog.categories(activity, p, true)
        (LiveCatalog.channels(activity, p, null, true) as App.Loaded).let { it.total to it.epgCount }
    }.getOrNull()
    return Triple(p.serverName, r?.first, r?.second)
}
