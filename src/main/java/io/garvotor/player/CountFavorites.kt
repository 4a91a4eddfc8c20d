package io.garvotor.player

// Counts saved series across providers, de-duped per provider by series id.
fun countFavorites(
    snapshot: Map<String, Map<String, List<Xtream.Series>>>,
    servers: Map<String, String>,
    favorites: Set<String>,
): Int = snapshot.entries.sumOf { (pid, groups) ->
    val server = servers[pid] ?: return@sumOf 0
    // A series saved under "server|series:id" counts once per provider, even when listed in
    // several groups; providers with no server count zero.
    groups.values.flatten().mapNotNull { s ->
        s.id.takeIf { favorites.contains("$server|series:$it") }
    }.toSet().size
}
