/*
 * Lists watch items, keeping movies and series not flagged adult; a failed fetch gives an empty
 * list.
 */
package io.garvotor.player

suspend fun loadContinueWatching(a: HomeActivity): List<Watch.Item> {
    val items = runCatching { Watch.list(a, null, true, 20) }.getOrNull().orEmpty()
    return items
        .filter { it.type == "movie" || it.type == "series" }
        .filterNot { Parental.isAdult(it.title) }
}
