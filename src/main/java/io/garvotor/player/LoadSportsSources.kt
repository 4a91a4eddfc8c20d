/*
 * Runs SportsSource.list with the activity's HTTP client on the IO dispatcher.
 */
package io.garvotor.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SportsSource.loadSources(home: HomeActivity) =
    withContext(Dispatchers.IO) { SportsSource.list(home.http) }
