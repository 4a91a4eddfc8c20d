/*
 * Suspends while Favorites.refresh runs with this activity as its argument.
 */
package io.garvotor.player

internal suspend fun GuideActivity.refreshFavorites() {
    Favorites.refresh(this)
}
