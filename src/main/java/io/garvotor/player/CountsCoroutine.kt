package io.garvotor.player

// Cache-first: per-list counts come from the in-RAM loaded data, falling back to
// the disk ChannelCache. No network here.
internal suspend fun showCounts(activity: SettingsActivity, list: List<Playlist>): List<Triple<String, Int?, Int?>> =
    list.map { p ->
        val loaded = App.loaded[p.id] ?: ChannelCache.load(activity, p)
        // Null counts mean neither memory nor disk had data for this playlist.
        Triple(p.serverName, loaded?.total, loaded?.epgCount)
    }
