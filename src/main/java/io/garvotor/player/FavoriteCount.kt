package io.garvotor.player

// Counts favorited movies across the snapshot. Each profile id is resolved to its
// server via `servers`; profiles without a server count nothing. Ids are deduped per
// server, so a movie listed in several categories counts once.
fun favoriteCount(
    snapshot: Map<String, Map<String, List<Xtream.Movie>>>,
    servers: Map<String, String>,
    favorites: Set<String>,
): Int {
    val prefix = "vod:"
    var favs = 0
    for ((pid, cats) in snapshot) {
        val server = servers[pid] ?: continue
        val ids = HashSet<String>()
        // Keys take the form "server|vod:id", so server "s1" with movie 42 matches "s1|vod:42".
        // The set counts each id once.
        for (items in cats.values) for (m in items) if (favorites.contains("$server|$prefix${m.id}")) ids.add(m.id)
        favs += ids.size
    }
    return favs
}
