package io.garvotor.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exceptions from register reach the caller, unlike loadRegistration.
 */
suspend fun registerDevice(a: HomeActivity): Unit =
    withContext(Dispatchers.IO) { DeviceId.register(a) }
