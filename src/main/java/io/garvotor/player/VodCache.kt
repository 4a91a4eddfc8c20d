/*
 * Persists each playlist's movie and series catalogues, plus their category lists, as small JSON
 * files in the app's files directory, named by kind and playlist id. Saves go through one
 * synchronized writer that writes a temp file and renames it into place. Loads stream the items
 * array entry by entry into a flat string map, then rebuild the Xtream models from it. Freshness
 * comes only from file modification times. Failures come back as false or null, and each distinct
 * failure description is logged at most once per process.
 */
package io.garvotor.player

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.HashSet

/**
 * Stores the loaded Movie/Series catalogues and their categories as files, so the lists survive
 * leaving the screen or the app being closed.
 *
 * Tiny wire names keep the files small: Movie = i/n/ic/c/e/r/a, Series = i/n/ic/c/r/a.
 * Rating and added are written only when non-zero.
 *
 * Kept as Xtream models (not raw JSON) so the screens never see the wire format. Everything here
 * is best-effort: a failed save or a corrupt file is recorded once and never thrown.
 */
object VodCache {

    /** 24h. */
    const val TTL_MS = 24L * 60 * 60 * 1000

    /**
     * Holds the descriptions report has already logged, so a repeated failure with the same
     * description stays silent for the life of the process; the synchronized wrapper makes
     * concurrent add calls safe.
     */
    private val reported = Collections.synchronizedSet(HashSet<String>())

    /**
     * For example, kind "vod" and playlist id 7 give vod_7.json, and kind "series" gives
     * series_7.json.
     */
    private fun file(ctx: Context, p: Playlist, kind: String) =
        File(ctx.filesDir, "${kind}_${p.id}.json")

    /**
     * Category files such as vod_cats_7.json keep the kind as their prefix, so clearAll's prefix
     * match also removes the "vod" and "series" category files.
     */
    private fun catsFile(ctx: Context, p: Playlist, kind: String) =
        File(ctx.filesDir, "${kind}_cats_${p.id}.json")

    /** Saved categories count as fresh for 15 minutes. */
    fun catsFresh(ctx: Context, p: Playlist, kind: String): Boolean {
        val f = catsFile(ctx, p, kind)
        if (!f.exists()) return false
        val age = System.currentTimeMillis() - f.lastModified()
        // The window is 0 to 900000 ms with the upper end excluded. An age of exactly 15 minutes
        // is already not fresh, and a modification time in the future gives a negative age, which
        // also counts as not fresh.
        return age in 0 until 15 * 60_000L
    }

    fun isStale(ctx: Context, p: Playlist, kind: String): Boolean {
        val f = file(ctx, p, kind)
        // A missing file counts as stale. An age of exactly TTL_MS is still fresh, and a future
        // modification time gives a negative age, so it counts as not stale.
        return !f.exists() || System.currentTimeMillis() - f.lastModified() > TTL_MS
    }

    fun savedAt(ctx: Context, p: Playlist, kind: String): Long {
        val f = file(ctx, p, kind)
        // Returns 0 when nothing has been saved; otherwise the time of the last successful rename,
        // in epoch milliseconds.
        return if (f.exists()) f.lastModified() else 0L
    }

    private fun report(ctx: Context, what: String, e: Throwable) {
        // The key is only the description, so a later failure with a different exception but the
        // same description is not logged; runCatching stops a failure in Diag from escaping.
        if (reported.add(what)) runCatching {
            Diag.event(ctx.applicationContext, "WARN", "vod",
                "$what: ${e.javaClass.simpleName} ${e.message.orEmpty()}".trim())
        }
    }

    /** Write through a temp file and rename it into place, one save at a time. */
    @Synchronized
    private fun write(ctx: Context, f: File, what: String, body: (JsonWriter) -> Unit): Boolean {
        // The temp file sits beside the target, so the rename stays within one directory.
        val tmp = File(f.parentFile, "${f.name}.tmp")
        return try {
            // use closes the writer even if body throws, so buffered output is flushed before the
            // rename.
            JsonWriter(tmp.bufferedWriter()).use(body)
            // If the first rename fails, the old file is deleted and the rename retried once; if
            // that also fails, the old copy is already gone.
            if (!tmp.renameTo(f)) {
                f.delete()
                if (!tmp.renameTo(f)) throw IOException("rename failed")
            }
            true
        } catch (e: Throwable) {
            // Any Throwable, including errors, is turned into a false result, and the partial temp
            // file is removed.
            tmp.delete()
            report(ctx, "could not save $what", e)
            false
        }
    }

    /** Reads the objects of the `items` array one at a time, never the whole catalogue at once. */
    private fun items(r: JsonReader, each: (Map<String, String>) -> Unit) {
        r.beginObject()
        while (r.hasNext()) {
            // Top-level keys other than items are skipped, so extra fields do not break reading.
            if (r.nextName() != "items") {
                r.skipValue()
                continue
            }
            r.beginArray()
            // One map is reused for every entry, so the callback must read what it needs before
            // returning.
            val o = HashMap<String, String>(8)
            while (r.hasNext()) {
                o.clear()
                r.beginObject()
                while (r.hasNext()) {
                    val k = r.nextName()
                    // A null field is treated as absent.
                    if (r.peek() == JsonToken.NULL) {
                        r.nextNull()
                        continue
                    }
                    // Numbers arrive as their text, so a rating of 7.5 comes back as "7.5" and
                    // each loader parses it. A nested object or array here throws, and the loader
                    // catches that.
                    o[k] = if (r.peek() == JsonToken.BOOLEAN) r.nextBoolean().toString() else r.nextString()
                }
                r.endObject()
                each(o)
            }
            r.endArray()
        }
        r.endObject()
    }

    /** Write a numeric field only when it carries information. */
    private fun JsonWriter.num(k: String, d: Double) {
        // Omits zero, NaN and infinite values; a missing field loads back as 0.0.
        if (d != 0.0 && !d.isNaN() && !d.isInfinite()) name(k).value(d)
    }

    // ---- Movies ---------------------------------------------------------------------------------

    fun saveMovies(ctx: Context, p: Playlist, byCat: Map<String, List<Xtream.Movie>>): Boolean =
        write(ctx, file(ctx, p, "vod"), "the movie list") { w ->
            w.beginObject().name("items").beginArray()
            // The map key is written as c, and every list is flattened into one array in the map's
            // iteration order.
            for ((cat, list) in byCat) for (m in list) {
                w.beginObject()
                w.name("i").value(m.id)
                w.name("n").value(m.name)
                w.name("ic").value(m.icon)
                w.name("c").value(cat)
                w.name("e").value(m.ext)
                w.num("r", m.rating)
                if (m.added != 0L) w.name("a").value(m.added)
                w.endObject()
            }
            w.endArray().endObject()
        }

    /** `null` = no usable cache (absent, empty, or unreadable) -> fall back to the network. */
    fun loadMovies(ctx: Context, p: Playlist): Map<String, List<Xtream.Movie>>? {
        val f = file(ctx, p, "vod")
        if (!f.exists()) return null
        // LinkedHashMap keeps categories in the order they first appear, which is the order the
        // save wrote them.
        val out = LinkedHashMap<String, MutableList<Xtream.Movie>>()
        return try {
            JsonReader(f.bufferedReader()).use { r ->
                items(r) { o ->
                    val cat = o["c"].orEmpty()
                    // A missing c files the movie under the empty-string category. A blank or
                    // missing e becomes "mp4", and an unparsable r or a becomes 0.
                    out.getOrPut(cat) { mutableListOf() }.add(
                        Xtream.Movie(
                            o["i"].orEmpty(), o["n"].orEmpty(), o["ic"].orEmpty(),
                            cat, o["e"].orEmpty().ifBlank { "mp4" },
                            o["r"]?.toDoubleOrNull() ?: 0.0,
                            o["a"]?.toLongOrNull() ?: 0L,
                        ),
                    )
                }
            }
            // A file whose items array is empty yields null, so the caller refetches.
            out.takeIf { it.isNotEmpty() }
        } catch (e: Throwable) {
            report(ctx, "saved movie list unreadable", e)
            null
        }
    }

    // ---- Series ---------------------------------------------------------------------------------

    fun saveSeries(ctx: Context, p: Playlist, byCat: Map<String, List<Xtream.Series>>): Boolean =
        write(ctx, file(ctx, p, "series"), "the series list") { w ->
            w.beginObject().name("items").beginArray()
            // Series records have no extension field, so each holds one key fewer than a movie
            // record.
            for ((cat, list) in byCat) for (m in list) {
                w.beginObject()
                w.name("i").value(m.id)
                w.name("n").value(m.name)
                w.name("ic").value(m.icon)
                w.name("c").value(cat)
                w.num("r", m.rating)
                if (m.added != 0L) w.name("a").value(m.added)
                w.endObject()
            }
            w.endArray().endObject()
        }

    fun loadSeries(ctx: Context, p: Playlist): Map<String, List<Xtream.Series>>? {
        val f = file(ctx, p, "series")
        if (!f.exists()) return null
        val out = ArrayList<Xtream.Series>()
        return try {
            JsonReader(f.bufferedReader()).use { r ->
                items(r) { o ->
                    out.add(
                        Xtream.Series(
                            o["i"].orEmpty(), o["n"].orEmpty(), o["ic"].orEmpty(),
                            o["c"].orEmpty(), o["r"]?.toDoubleOrNull() ?: 0.0,
                            o["a"]?.toLongOrNull() ?: 0L,
                        ),
                    )
                }
            }
            // groupBy keeps categories in the order they first appear.
            if (out.isEmpty()) null else out.groupBy { it.categoryId }
        } catch (e: Throwable) {
            report(ctx, "saved series list unreadable", e)
            null
        }
    }

    // ---- Categories -----------------------------------------------------------------------------

    fun saveCats(ctx: Context, p: Playlist, kind: String, cats: List<Xtream.Category>): Boolean =
        write(ctx, catsFile(ctx, p, kind), "the $kind categories") { w ->
            w.beginObject().name("items").beginArray()
            // Each category is written as an object with i for its id and n for its name.
            for (c in cats) w.beginObject().name("i").value(c.id).name("n").value(c.name).endObject()
            w.endArray().endObject()
        }

    fun loadCats(ctx: Context, p: Playlist, kind: String): List<Xtream.Category>? {
        val f = catsFile(ctx, p, kind)
        if (!f.exists()) return null
        val out = ArrayList<Xtream.Category>()
        return try {
            JsonReader(f.bufferedReader()).use { r ->
                items(r) { out.add(Xtream.Category(it["i"].orEmpty(), it["n"].orEmpty())) }
            }
            // An empty category list yields null, the same as a missing file.
            out.takeIf { it.isNotEmpty() }
        } catch (e: Throwable) {
            report(ctx, "saved $kind categories unreadable", e)
            null
        }
    }

    /** Deletes every saved catalogue and category file. File names carry only the playlist **id**. */
    fun clearAll(ctx: Context) {
        // Deletes every file starting with vod_ or series_, including leftover .tmp files. The
        // result of each delete is ignored, and nothing happens if listFiles returns null.
        ctx.filesDir.listFiles { f -> f.name.startsWith("vod_") || f.name.startsWith("series_") }
            ?.forEach { it.delete() }
    }
}
