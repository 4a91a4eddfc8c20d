/*
 * Runs the null-on-failure account sync on the IO dispatcher.
 */
package io.garvotor.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSyncResult(a: HomeActivity) =
    withContext(Dispatchers.IO) { syncAccountOrNull(a) }
