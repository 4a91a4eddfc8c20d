/*
 * Clears the session cache on the IO dispatcher, returning failures as a Result.
 */
package io.garvotor.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearSessionCache(a: HomeActivity) =
    withContext(Dispatchers.IO) { runCatching { Session.clearCache(a) } }
