package io.garvotor.player

/** Builds the display title for a movie / series entry. */
object VodTitle {
    private val yearSuffix = Regex("")

    /**
     * The title with a year appended: [year] when it is four digits, or the year the name
     * already carries; otherwise the name is kept untouched.
     */
    fun withYear(name: String, year: String): String {
        val n = name.trim()
        val known = year.trim().take(4).takeIf { it.length == 4 && it.all { c -> c.isDigit() } }
        val m = yearSuffix.find(n)
        val base = m?.let { n.substring(0, it.range.first).trim().trimEnd(*charArrayOf()).trim() } ?: ""
        // Reuse the name's own year when it agrees with [year], or when [year] is missing and
        // the name's year is bracketed; otherwise [year] is appended to the whole name.
        return when {
            m != null && base.isNotBlank() && (m.groupValues[1] == known || known == null && Regex("").containsMatchIn(m.value)) ->
                "$base ${m.groupValues[1]}"
            known != null -> "$n $known"
            else -> n
        }
    }

    private val epCode = Regex("")
    private val fillerEp = Regex("")

    /**
     * The episode name with a leading episode code, or else a leading copy of [show] (as-is or
     * year-stripped), removed; "" when what is left is filler or just the show's name.
     */
    fun cleanEpisodeTitle(raw: String, show: String): String {
        var t = raw.trim()
        val code = epCode.find(t)
        if (code != null) t = t.substring(code.range.last + 1)
        else {
            val base = yearSuffix.replace(show.trim(), "").trim()
            listOf(show.trim(), base).filter { it.isNotBlank() }.firstOrNull { t.startsWith(it, ignoreCase = true) }?.let { name ->
                t = t.substring(name.length)
            }
        }
        t = t.trim().trimStart(*charArrayOf()).trim()
        val showBase = yearSuffix.replace(show.trim(), "").trim()
        return if (t.isBlank() || t.matches(fillerEp) || t.equals(show.trim(), true) || t.equals(showBase, true)) "" else t
    }

    /** Title for a series episode: the show with its year and episode code, then the episode name when there is one. */
    fun series(show: String, year: String, season: Int, ep: Int, epTitle: String): String {
        // Only the fixed part is used as the format, so a '%' in the show name is kept as text.
        val head = withYear(show, year) + "".format(season, ep)
        val t = cleanEpisodeTitle(epTitle, show)
        return if (t.isBlank()) head else "$head - $t"
    }

    /** Compact running time from "h:mm:ss", "mm:ss" or a number found in [d]; "" when unknown. */
    fun runtime(d: String): String {
        val s = d.trim()
        if (s.isBlank() || s == "") return ""
        val mins = s.split(":").mapNotNull { it.trim().toIntOrNull() }.let {
            when {
                it.size == 3 -> it[0] * 60 + it[1]
                it.size == 2 -> it[0]
                else -> Regex("").find(s)?.value?.toIntOrNull()
            }
        } ?: return ""
        if (mins <= 0) return ""
        return if (mins >= 60) "${mins / 60}" + "" + "${mins % 60}m" else "${mins}m"
    }

    /** Meta line of runtime and rating; the rating is omitted when blank or zero. */
    fun meta(duration: String, rating: String): String {
        val runtime = runtime(duration).takeIf { it.isNotBlank() }
        val r = rating.trim().takeIf { it.isNotBlank() && it != "0" && it != "0.0" }
        val star = r?.let { "" + it }
        return listOfNotNull(runtime, star).joinToString("")
    }
}
