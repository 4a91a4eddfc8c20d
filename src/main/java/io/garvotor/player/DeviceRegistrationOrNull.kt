/*
 * Registers the device on the IO dispatcher; any exception becomes null instead of propagating.
 */
package io.garvotor.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadRegistration(a: HomeActivity): String? {
    return withContext(Dispatchers.IO) { runCatching { DeviceId.register(a) }.getOrNull() }
}
