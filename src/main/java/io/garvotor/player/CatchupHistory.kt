package io.garvotor.player

object CatchupHistory {
    /** Programmes starting inside catch-up history, oldest first. */
    fun available(rows: List<Xtream.Programme>, days: Int, now: Long): List<Xtream.Programme> {
        if (days <= 0) return emptyList()
        // Timestamps are in seconds; days = 7 reaches 604,800 s back.
        val oldest = now - days * 86_400L
        return rows
            .filter { it.startTs > 0 && it.stopTs > it.startTs && it.startTs >= oldest &&
                it.startTs < now && it.hasArchive != false }
            .distinctBy { it.startTs to it.stopTs }
            .sortedBy { it.startTs }
    }

    /** Slot-by-slot history for browsing: real guide programmes plus synthetic hour slots.
     *  Full history stays reachable when EPG starts mid-window. */
    fun timeline(rows: List<Xtream.Programme>, days: Int, now: Long): List<Xtream.Programme> {
        if (days <= 0) return emptyList()
        val oldest = now - days * 86_400L
        val guide = rows.filter { it.startTs > 0 && it.stopTs > it.startTs && it.stopTs > oldest }
        val epgStart = guide.minOfOrNull { it.startTs } ?: now
        val guideEdge = minOf(epgStart, now)
        // Starts at most 366 days before the guide edge, rounded up to a whole minute: 125 becomes
        // 180.
        var t = maxOf(oldest, guideEdge - 366 * 86_400L).let { it + 59 - (it + 59) % 60 }
        val synthetic = mutableListOf<Xtream.Programme>()
        while (t < guideEdge) {
            // Slots end on the next hour boundary or the guide edge: t = 3,660 ends at 7,200.
            val end = minOf(((t / 3_600) + 1) * 3_600, guideEdge)
            synthetic += Xtream.Programme("Replay by time — programme details unavailable", t, end)
            t = end
        }
        return (synthetic + available(rows, days, now)).sortedBy { it.startTs }
    }

    /** Index of the last row starting at or before [position], or 0 if there is none. */
    fun initial(rows: List<Xtream.Programme>, position: Long): Int =
        rows.indexOfLast { it.startTs <= position }.coerceAtLeast(0)
}
