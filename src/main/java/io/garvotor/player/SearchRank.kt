package io.garvotor.player

/**
 * Search ordering: exact name match first, then prefix, then substring, then by channel
 * number (numbered channels first), then alphabetically.
 */
object SearchRank {

    fun <T> sort(items: List<T>, q: String, ch: (T) -> Xtream.Channel): List<T> {
        val needle = q.trim()
        val word = Regex(Regex.escape(needle), RegexOption.IGNORE_CASE)
        return items.sortedWith(
            compareBy(
                { !ch(it).name.trim().equals(needle, ignoreCase = true) },
                { !ch(it).name.trim().startsWith(needle, ignoreCase = true) },
                { !word.containsMatchIn(ch(it).name) },
                { ch(it).num.takeIf { n -> n > 0 } ?: Int.MAX_VALUE },
                { ch(it).name.lowercase() }
            ))
    }
}
