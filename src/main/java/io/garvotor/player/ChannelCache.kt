/*
 * Writes a playlist's loaded catalogue to a JSON file and rebuilds it on read. save flattens every
 * channel into one array, each entry tagged with its category id, and load regroups the entries by
 * that tag. Both methods are synchronized on the shared object, so no load runs while any save is
 * writing, whatever the playlist. isStale looks only at the file's modification time, and clearAll
 * deletes by name prefix; neither takes that lock.
 */
package io.garvotor.player

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device cache of the parsed channel catalogue, one JSON file per playlist
 * (`channels_v2_<id>.json` in filesDir).
 *
 * A copy younger than [TTL_MS] is not considered stale.
 */
object ChannelCache {
    /**
     * 15 × 60 × 1000 = 900,000 ms.
     */
    private const val TTL_MS = 15 * 60 * 1000L

    private fun file(context: Context, playlist: Playlist) =
        File(context.filesDir, "channels_v2_${playlist.id}.json")

    // Older cache file name: never read, deleted after a successful save
    // and by clearAll.
    private fun oldFile(context: Context, playlist: Playlist) =
        File(context.filesDir, "channels_${playlist.id}.json")

    fun isStale(ctx: Context, p: Playlist): Boolean {
        val f = file(ctx, p)
        // A missing file counts as stale. A file written 16 minutes ago is 960,000 ms old, which
        // is more than 900,000, so it is stale.
        return !f.exists() || System.currentTimeMillis() - f.lastModified() > TTL_MS
    }

    // Serialised so that concurrent writers of the same playlist file don't interleave.
    @Synchronized
    fun save(ctx: Context, p: Playlist, data: App.Loaded) {
        // Never overwrite a cache with an empty load.
        if (data.total == 0 && data.categories.isEmpty()) return
        // This outer catch also swallows the write error rethrown below, so a failed save does
        // nothing more.
        try {
            val root = JSONObject()
                .put("streamBase", data.streamBase)
                .put("complete", data.complete)
                .put("categoriesAt", data.categoriesAt)
                .put("fullAt", data.fullAt)
                .put("categoryAt", JSONObject(data.categoryAt))
            val cats = JSONArray()
            for (cat in data.categories) {
                // These short keys must match the ones load reads back.
                cats.put(JSONObject().put("i", cat.id).put("n", cat.name))
            }
            root.put("cats", cats)
            val chans = JSONArray()
            // The map key, not any field of the channel, is written as "c". Load uses that value
            // both to regroup the channel and as the channel's own category.
            for ((catId, list) in data.channelsByCat) {
                for (c in list) {
                    val entry = JSONObject()
                        .put("i", c.id).put("n", c.name).put("u", c.num)
                        .put("ic", c.icon).put("c", catId).put("e", c.epgId)
                    // Archive days of zero or less are left out. Load's optInt("a") gives 0 when
                    // the key is absent, so these come back as 0.
                    if (c.archiveDays > 0) entry.put("a", c.archiveDays)
                    chans.put(entry)
                }
            }
            root.put("chans", chans)
            // AtomicFile: a crash mid-write never leaves a half-written file.
            val atomic = AtomicFile(file(ctx, p))
            var out: FileOutputStream? = null
            try {
                out = atomic.startWrite()
                out.write(root.toString().toByteArray(Charsets.UTF_8))
                atomic.finishWrite(out)
            } catch (e: Exception) {
                atomic.failWrite(out)
                // Rethrowing skips the legacy-file delete below when the write fails.
                throw e
            }
            // The legacy file is removed only after the new file has been committed.
            oldFile(ctx, p).delete()
        } catch (_: Exception) {
            // A failed cache write is only a lost optimisation.
        }
    }

    @Synchronized
    fun load(ctx: Context, p: Playlist): App.Loaded? {
        return try {
            val f = file(ctx, p)
            if (!f.exists()) return null
            val root = JSONObject(String(AtomicFile(f).readFully(), Charsets.UTF_8))
            val cats = ArrayList<Xtream.Category>()
            root.optJSONArray("cats")?.let { a ->
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    // optString turns missing keys into empty strings, so a sparse entry still
                    // loads.
                    cats.add(Xtream.Category(o.optString("i"), o.optString("n")))
                }
            }
            val chans = ArrayList<Pair<String, Xtream.Channel>>()
            root.optJSONArray("chans")?.let { a ->
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    chans.add(Pair(o.optString("c"), Xtream.Channel(
                        o.optString("i"), o.optString("n"), o.optInt("u"),
                        o.optString("ic"), o.optString("c"), o.optString("e"),
                        o.optInt("a")
                    )))
                }
            }
            // A file with neither channels nor categories is treated as a miss, the same case save
            // refuses to write.
            if (chans.isEmpty() && cats.isEmpty()) return null
            // groupBy keeps the order in which categories first appear and keeps file order inside
            // each category.
            val byCat = chans.groupBy({ it.first }, { it.second })
            App.Loaded(
                p, cats, byCat,
                Xtream.safeBase(root.optString("streamBase"), p.serverUrl),
                complete = root.optBoolean("complete", true),
                categoriesAt = root.optLong("categoriesAt", f.lastModified()),
                fullAt = root.optLong("fullAt", f.lastModified()),
                categoryAt = root.optJSONObject("categoryAt")
                    ?.let { o -> o.keys().asSequence().associateWith { o.optLong(it) } } ?: emptyMap()
            )
        } catch (_: Exception) {
            null // a corrupt cache is just a miss
        }
    }

    fun clearAll(ctx: Context) {
        // The prefix matches both the "channels_v2_" and the legacy names, for every playlist.
        ctx.filesDir.listFiles { f -> f.name.startsWith("channels_") }?.forEach { it.delete() }
    }
}
