/*
 * Suspends and returns Watch.list's entries for "live", passing false.
 */
package io.garvotor.player

internal suspend fun GuideActivity.recentLive() = Watch.list(this, "live", false)
