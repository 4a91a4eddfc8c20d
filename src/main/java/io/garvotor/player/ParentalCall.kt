package io.garvotor.player

// Send the parental action to the portal. A null result comes with an optional error message.
suspend fun SettingsActivity.parentalCall(email: String, pass: String, action: String, newPin: String, oldPin: String): Pair<Triple<Boolean, String, String>?, String?> =
    PortalApi.parental(email, pass, action, newPin, oldPin)
