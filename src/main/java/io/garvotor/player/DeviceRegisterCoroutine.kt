/*
 * Suspending wrapper that registers the device through DeviceId.
 */
package io.garvotor.player

internal suspend fun SettingsActivity.registerDevice(): String? = DeviceId.register(this)
