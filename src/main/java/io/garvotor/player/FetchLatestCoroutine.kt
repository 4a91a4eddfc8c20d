package io.garvotor.player

/**
 * Pass-through to Updater.fetchLatest; the result may be null.
 */
internal suspend fun fetchLatestVersion(): Updater.Latest? = Updater.fetchLatest()
