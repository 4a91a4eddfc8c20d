/*
 * Returns how many entries Watch.list gives for "live" with false.
 */
package io.garvotor.player

internal suspend fun GuideActivity.recentCount() = Watch.list(this, "live", false).size
