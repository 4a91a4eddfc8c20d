/*
 * Gathers guide counts for every playlist concurrently within the caller's coroutine scope.
 */
package io.garvotor.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * awaitAll returns results in list order, not in completion order.
 */
internal suspend fun CoroutineScope.allCounts(list: List<Playlist>, activity: SettingsActivity): List<Triple<String, Int?, Int?>> =
    list.map { async { playlistCounts(activity, it) } }.awaitAll()  // parallel — not sequential
