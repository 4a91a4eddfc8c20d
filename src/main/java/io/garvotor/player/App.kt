package io.garvotor.player

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory store of loaded playlists, one entry per source.
 */
object App {
    /** [categoryAt] is the per-category refresh time, keyed by category id. */
    class Loaded(
        val playlist: Playlist,
        val categories: List<Xtream.Category>,
        val channelsByCat: Map<String, List<Xtream.Channel>>,
        val streamBase: String,
        /** False when not every category has been loaded. */
        val complete: Boolean = true,
        val categoriesAt: Long = 0L,
        val fullAt: Long = 0L,
        val categoryAt: Map<String, Long> = emptyMap()
    ) {
        // Channel counts: all channels, and those with an EPG id.
        val total: Int get() = channelsByCat.values.sumOf { it.size }
        /**
         * Counts channels with a non-blank epgId. This is recomputed on every read.
         */
        val epgCount: Int get() = channelsByCat.values.sumOf { cs -> cs.count { it.epgId.isNotBlank() } }
        /** stream_id → archive days, built once on first use. */
        val archiveById: Map<String, Int> by lazy {
            val m = HashMap<String, Int>()
            // Channels with archiveDays of 0 or less are left out. If an id appears in several
            // categories, the last one seen wins.
            for (cs in channelsByCat.values) for (c in cs) if (c.archiveDays > 0) m[c.id] = c.archiveDays
            m
        }
        /**
         * An unknown category id gives 0.
         */
        fun count(catId: String) = channelsByCat[catId]?.size ?: 0
    }
    /**
     * Keyed by source. The concurrent map allows reads and writes from different threads.
     */
    val loaded = ConcurrentHashMap<String, Loaded>()

    /** Archive days for a channel by id, across every loaded source — 0 = none. */
    fun archiveDaysFor(streamId: String): Int =
        loaded.values.firstNotNullOfOrNull { it.archiveById[streamId] } ?: 0

    // --- Live-TV zap list ---
    var zapUrls: List<String>? = null
    var zapNames: List<String>? = null
    var zapNums: List<String>? = null
    var zapIcons: List<String>? = null

    /** Runtime config. Null when not yet (or never) loaded. */
    var config: AppConfig? = null
}
