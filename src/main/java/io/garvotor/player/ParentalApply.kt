package io.garvotor.player

// Apply the portal's parental result on this device.
suspend fun SettingsActivity.parentalApply(res: Triple<Boolean, String, String>): Boolean =
    Parental.apply(this, res.first, res.second, res.third)
