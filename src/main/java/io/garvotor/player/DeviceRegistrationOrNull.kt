package io.garvotor.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun deviceRegistrationOrNull(a: HomeActivity): String? {
    // Any failure in register gives null.
    return withContext(Dispatchers.IO) { runCatching { DeviceId.register(a) }.getOrNull() }
}
