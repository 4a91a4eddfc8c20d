/*
 * Talks to an Xtream Codes style player_api.php endpoint and turns its JSON into data classes for
 * live channels, movies, series, episodes and guide entries. Each API call is built against base
 * with URL-encoded credentials, fetched through request on one shared OkHttp client, and parsed
 * with org.json, or streamed with JsonReader for the movie list. authenticate checks the account
 * and may move streamBase to the host named in server_info. liveUrl, movieUrl and episodeUrl read
 * streamBase, so that rerouting only reaches stream URLs built after authenticate. Under Parental
 * mode, the category calls record adult category ids per action in adultIds, and the stream lists
 * drop items in those categories or with adult names.
 */
package io.garvotor.player

import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** Xtream Codes API client: player_api + m3u-free catalog. */
class Xtream(private val base: String, private val user: String, private val pass: String) {

    /** Host used for STREAM URLs only. Defaults to [base]; [authenticate] may reroute it from server_info. */
    var streamBase = this.base

    /**
     * Ids stay strings and are compared as text against the categoryId of channels, movies and
     * series.
     */
    data class Category(val id: String, val name: String)

    /**
     * archiveDays is 0 when the stream has no catch-up; otherwise liveChannels makes it at least
     * 1.
     */
    data class Channel(
        val id: String,
        val name: String,
        val num: Int,
        val icon: String,
        val categoryId: String,
        val epgId: String = "",
        val archiveDays: Int = 0,
    )
    /**
     * Set only by authenticate from user_info.exp_date; 0 when that field is missing or not a
     * whole number.
     */
    var expDate = 0L
        private set

    /** action -> adult category ids, resolved once per session; channel/movie/series lists use it to filter under Parental mode. */
    private val adultIds = HashMap<String, Set<String>>()

    /**
     * Always targets base, never streamBase; extra must start with "&" and have its values already
     * encoded by the caller.
     */
    private fun api(action: String, extra: String = "") =
        "$base/player_api.php?username=${enc(user)}&password=${enc(pass)}&action=$action$extra"

    /**
     * URLEncoder form-encodes credentials, so user "a b" becomes "a+b" in the path.
     */
    fun liveUrl(streamId: String) =
        "$streamBase/live/${enc(user)}/${enc(pass)}/$streamId.ts"
    fun movieUrl(streamId: String, ext: String) =
        "$streamBase/movie/${enc(user)}/${enc(pass)}/$streamId.$ext"

    /** Validate credentials via the account info endpoint. Returns null on success or a human error message. */
    fun authenticate(): String? {
        // A request with no action returns the account object; a failed HTTP status or a
        // non-object body both count as unreachable.
        val obj = getJson("$base/player_api.php?username=${enc(user)}&password=${enc(pass)}") as? JSONObject
            ?: return "Could not reach the server"
        val ui = obj.optJSONObject("user_info") ?: return "Invalid username or password"
        // An explicit auth of "0" fails even when user_info is present.
        if (ui.optString("auth") == "0") return "Invalid username or password"
        // An empty status is accepted; the match is case-insensitive, so "active" passes and
        // "Expired" yields "Account is Expired".
        val status = ui.optString("status")
        if (status.isNotEmpty() && !status.equals("Active", true)) return "Account is $status"
        // From here on the login is accepted; the rest only decides streamBase.
        expDate = ui.optString("exp_date").toLongOrNull() ?: 0L
        // Derive the stream host/protocol/port from server_info, falling back to the login base.
        val si = obj.optJSONObject("server_info")
        if (si != null) {
            // A blank url falls back to the login host with its port stripped.
            val host = si.f("url").ifBlank { hostOf(base) }
            val proto = si.f("server_protocol").lowercase().let {
                if (it == "http" || it == "https") it else base.substringBefore("://").lowercase()
                    .let { sp -> if (sp == "http" || sp == "https") sp else "http" }
            }
            // The port key follows the chosen protocol; a port holding any non-digit becomes
            // empty.
            val port = si.f(if (proto == "https") "https_port" else "port").takeIf { it.all(Char::isDigit) } ?: ""
            /** Default ports (80/443) and missing ports are left out of the URL. */
            streamBase = safeBase(
                when {
                    port.isNotBlank() && port != "80" && port != "443" -> "$proto://$host:$port"
                    else -> "$proto://$host"
                },
                base,
            )
        }
        // When server_info is absent, streamBase keeps its previous value.
        return null
    }

    /** Trimmed string field; empty when missing, null or the literal "null". */
    private fun JSONObject.f(k: String): String =
        if (isNull(k)) "" else optString(k).trim().takeUnless { it.equals("null", true) }.orEmpty()
    private fun hostOf(u: String): String =
        u.substringAfter("://").substringBefore("/").substringBefore(":")

    private fun rawCategories(action: String): List<Category> {
        // Throws instead of returning an empty list, so callers can tell a failed fetch from a
        // server with no categories.
        val arr = getJson(api(action)) as? JSONArray ?: throw IOException("Invalid category response")
        // Non-object entries are skipped; missing fields become "".
        return (0 until arr.length()).mapNotNull { idx ->
            arr.optJSONObject(idx)?.let { o -> Category(o.optString("category_id"), o.optString("category_name")) }
        }
    }

    /** Categories for [action]; under Parental mode the adult ones are remembered and removed. */
    private fun cleanCats(action: String): List<Category> {
        val all = rawCategories(action)
        if (!Parental.on) return all
        // Overwrites the cached set for this action on every category load, so later stream
        // filtering uses the latest list.
        adultIds[action] = all.filter { Parental.isAdult(it.name) }.map { it.id }.toSet()
        return all.filterNot { Parental.isAdult(it.name) }
    }

    fun liveCategories(): List<Category> = cleanCats("get_live_categories")

    /** adult category ids for [action], resolved once per session. */
    private fun adultCatIds(action: String): Set<String> {
        // With Parental off nothing is filtered and the cache is neither read nor filled.
        if (!Parental.on) return emptySet()
        // The lookup only runs when no entry exists; a failed fetch stores emptySet, and that
        // stays cached until cleanCats replaces it.
        return adultIds.getOrPut(action) {
            runCatching {
                rawCategories(action).filter { Parental.isAdult(it.name) }.map { it.id }.toSet()
            }.getOrDefault(emptySet())
        }
    }

    /**
     * Returns null on a failed status, a missing body or text not starting with "[" or "{"; text
     * with one of those prefixes that is still malformed makes the org.json constructor throw
     * JSONException.
     */
    private fun getJson(url: String): Any? {
        // use closes the response whichever branch returns.
        request(url).use { r ->
            if (!r.isSuccessful) return null
            val body = r.body?.string()?.trim() ?: return null
            return when {
                body.startsWith("[") -> JSONArray(body)
                body.startsWith("{") -> JSONObject(body)
                else -> null
            }
        }
    }

    /**
     * A null categoryId asks for every live stream.
     */
    fun liveChannels(categoryId: String? = null): List<Channel> {
        val path = api("get_live_streams", categoryId?.let { "&category_id=${enc(it)}" } ?: "")
        // Resolved before the stream list, so it may cost one extra category request the first
        // time.
        val badCats = adultCatIds("get_live_categories")
        val arr = getJson(path) as? JSONArray ?: throw IOException("Invalid live response")
        // Catch-up days: tv_archive "1" with duration "7" gives 7, with "0", "-3" or a missing
        // duration gives 1; any other tv_archive gives 0.
        return (0 until arr.length()).mapNotNull { idx ->
            arr.optJSONObject(idx)?.let { o ->
                Channel(o.optString("stream_id"), o.optString("name"), o.optInt("num"),
                    o.optString("stream_icon"), o.optString("category_id"),
                    o.optString("epg_channel_id"),
                    if (o.optString("tv_archive") == "1") (o.optString("tv_archive_duration").toIntOrNull() ?: 1).coerceAtLeast(1) else 0)
            }
        }.filterNot { it.categoryId in badCats || Parental.isAdult(it.name) }
    }

    /**
     * ext is the file suffix used by movieUrl; the parser defaults it to "mp4".
     */
    data class Movie(val id: String, val name: String, val icon: String,
                     val categoryId: String, val ext: String, val rating: Double = 0.0, val added: Long = 0)
    fun vodCategories(): List<Category> = cleanCats("get_vod_categories")
    /**
     * Volatile so cancelRequest, called from another thread, sees the call most recently stored by
     * request.
     */
    @Volatile private var activeCall: Call? = null
    private val cancelled = AtomicBoolean(false)

    /**
     * The flag is set before the current call is read, and request stores its call before reading
     * the flag, so a call created concurrently is cancelled by one side or the other.
     */
    fun cancelRequest() {
        cancelled.set(true)
        activeCall?.cancel()
    }

    @Throws(IOException::class)
    private fun request(url: String): Response {
        val call = http.newCall(Request.Builder().url(url).build())
        activeCall = call
        // A call cancelled before execute makes execute throw IOException, which callers receive
        // as a failed fetch.
        if (cancelled.get()) call.cancel()
        return call.execute()
    }

    /**
     * Reads the movie array token by token from the response stream and filters each movie as it
     * is read, without building a JSONArray.
     */
    fun vodStreams(categoryId: String? = null): List<Movie> {
        val url = api("get_vod_streams", categoryId?.let { "&category_id=$it" } ?: "")
        // Resolved before the HTTP call so the reader can filter while streaming.
        val badCats = adultCatIds("get_vod_categories")
        val movies = ArrayList<Movie>()
        request(url).use { response ->
            if (!response.isSuccessful) throw IOException("Catalog HTTP ${response.code}")
            val body = response.body ?: throw IOException("Missing catalog body")
            JsonReader(body.charStream()).use { reader ->
                if (reader.peek() != JsonToken.BEGIN_ARRAY) throw IOException("Invalid movie response")
                reader.beginArray()
                while (reader.hasNext()) {
                    // Array elements that are not objects are skipped whole.
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue(); continue
                    }
                    // Defaults are reset for every object, so a movie missing a field never
                    // inherits the previous one's value.
                    var id = ""; var name = ""; var icon = ""; var category = ""; var ext = "mp4"
                    var rating = 0.0; var added = 0L
                    reader.beginObject()
                    while (reader.hasNext()) {
                        val key = reader.nextName()
                        // JSON null leaves the default in place, e.g. a null container_extension
                        // keeps "mp4".
                        if (reader.peek() == JsonToken.NULL) { reader.nextNull(); continue }
                        // Numbers are read through nextString and then parsed; e.g. rating "7.5"
                        // gives 7.5 and "" gives 0.0.
                        when (key) {
                            "stream_id" -> id = reader.nextString()
                            "name" -> name = reader.nextString()
                            "stream_icon" -> icon = reader.nextString()
                            "category_id" -> category = reader.nextString()
                            "container_extension" -> ext = reader.nextString().ifBlank { "mp4" }
                            "rating" -> rating = reader.nextString().toDoubleOrNull() ?: 0.0
                            "added" -> added = reader.nextString().toLongOrNull() ?: 0L
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    // Dropped when the category is adult or the title itself is judged adult.
                    if (category !in badCats && !Parental.isAdult(name)) {
                        movies += Movie(id, name, icon, category, ext, rating, added)
                    }
                }
                reader.endArray()
            }
        }
        return movies
    }
    fun seriesCategories(): List<Category> = cleanCats("get_series_categories")

    data class Series(val id: String, val name: String, val icon: String,
                      val categoryId: String, val rating: Double = 0.0, val added: Long = 0)

    /**
     * Unlike seriesEpisodes, a bad response throws here instead of returning an empty list.
     */
    fun seriesList(categoryId: String): List<Series> {
        val badCats = adultCatIds("get_series_categories")
        return (getJson(api("get_series", "&category_id=${enc(categoryId)}")) as? JSONArray
            ?: throw IOException("Invalid series response"))
            .let { parseSeries(it) }.filterNot { it.categoryId in badCats || Parental.isAdult(it.name) }
    }

    /** every series across all categories (single call). */
    fun allSeries(): List<Series> {
        // Same filtering as seriesList, applied to the list returned without a category filter.
        val badCats = adultCatIds("get_series_categories")
        return (getJson(api("get_series")) as? JSONArray ?: throw IOException("Invalid series response"))
            .let { parseSeries(it) }.filterNot { it.categoryId in badCats || Parental.isAdult(it.name) }
    }

    /**
     * The added value comes from last_modified; a non-numeric value gives 0, and rating falls back
     * to 0.0 when absent or unparseable.
     */
    private fun parseSeries(arr: JSONArray): List<Series> =
        (0 until arr.length()).mapNotNull { idx -> arr.optJSONObject(idx)?.let { o ->
            Series(o.optString("series_id"), o.optString("name"), o.optString("cover"),
                o.optString("category_id"), o.optDouble("rating", 0.0),
                o.optString("last_modified").toLongOrNull() ?: 0L) } }

    data class Episode(val id: String, val title: String, val season: Int, val num: Int, val ext: String)

    /** Flattened episode list sorted by season/number. */
    fun seriesEpisodes(seriesId: String): List<Episode> {
        /**
         * Any fetch or shape problem yields an empty list rather than an exception.
         */
        val obj = getJson(api("get_series_info", "&series_id=$seriesId")) as? JSONObject ?: return emptyList()
        val eps = obj.optJSONObject("episodes") ?: return emptyList()
        val out = mutableListOf<Episode>()
        val keys = eps.keys()
        while (keys.hasNext()) {
            // Season keys are JSON object keys; a non-numeric key maps to season 0.
            val season = keys.next()
            val arr = eps.optJSONArray(season) ?: continue
            for (i in 0 until arr.length()) {
                // Non-object episode entries are skipped.
                val e = arr.optJSONObject(i) ?: continue
                out += Episode(e.optString("id"), e.optString("title"),
                    season.toIntOrNull() ?: 0, e.optInt("episode_num"),
                    e.optString("container_extension").ifBlank { "mp4" })
            }
        }
        /**
         * e.g. (2,1), (1,3), (1,1) become (1,1), (1,3), (2,1).
         */
        return out.sortedWith(compareBy({ it.season }, { it.num }))
    }

    fun episodeUrl(episodeId: String, ext: String) =
        "$streamBase/series/${enc(user)}/${enc(pass)}/$episodeId.$ext"

    data class Programme(val title: String, val startTs: Long, val stopTs: Long, val hasArchive: Boolean? = null) {
        /**
         * Half-open: with start 100 and stop 200, now 200 is not current.
         */
        fun isNow(now: Long): Boolean = startTs <= now && now < stopTs
    }

    /** Next broadcast for a channel (limit 2: now + next). */
    fun shortEpg(streamId: String, limit: Int = 2): List<Programme> {
        // Returns an empty list on any failure, including a missing epg_listings array.
        val obj = getJson(api("get_short_epg", "&stream_id=$streamId&limit=$limit")) as? JSONObject
            ?: return emptyList()
        return parseProgrammes(obj.optJSONArray("epg_listings") ?: return emptyList())
    }

    /**
     * Titles are Base64-decoded; non-numeric timestamps become 0 and hasArchive stays null.
     */
    private fun parseProgrammes(arr: JSONArray): List<Programme> =
        (0 until arr.length()).mapNotNull { idx -> arr.optJSONObject(idx)?.let { e ->
            Programme(
                b64(e.optString("title")),
                e.optString("start_timestamp").toLongOrNull() ?: 0L,
                e.optString("stop_timestamp").toLongOrNull() ?: 0L)
        } }

    /** Full guide from get_simple_data_table: valid programmes sorted by start. */
    fun fullEpg(streamId: String): List<Programme> {
        val obj = getJson(api("get_simple_data_table", "&stream_id=$streamId")) as? JSONObject
            ?: return emptyList()
        // Entries with stop not after start are dropped, which includes ones whose timestamps both
        // failed to parse to 0.
        return parseProgrammes(obj.optJSONArray("epg_listings") ?: return emptyList())
            .filter { it.stopTs > it.startTs }.sortedBy { it.startTs }
    }

    /** all known programmes for catch-up/archive browsing. */
    @Throws(IOException::class)
    fun archiveEpg(streamId: String): List<Programme> {
        // Throws instead of returning empty, so the caller can report that catch-up is
        // unavailable; the listing is neither filtered nor sorted.
        val obj = getJson(api("get_simple_data_table", "&stream_id=${enc(streamId)}&past=1")) as? JSONObject
            ?: throw IOException("Catch-up guide unavailable")
        val arr = obj.optJSONArray("epg_listings") ?: throw IOException("Catch-up guide unavailable")
        return (0 until arr.length()).mapNotNull { idx -> arr.optJSONObject(idx)?.let { e ->
            Programme(b64(e.optString("title")), e.optLong("start_timestamp"),
                e.optLong("stop_timestamp"), if (e.has("has_archive") && !e.isNull("has_archive")) {
                // Maps "1"/"true" to true and "0"/"false" to false; any other value, or a missing
                // or null field, gives null.
                when (e.optString("has_archive").lowercase()) { "0", "false" -> false; "1", "true" -> true; else -> null }
            } else null) } }
    }

    /**
     * Falls back to the raw text only when decoding throws; text that happens to be valid Base64
     * is decoded.
     */
    private fun b64(s: String): String =
        try { String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8) }
        catch (_: Exception) { s }

    data class MovieInfo(
        val name: String, val plot: String, val cast: String, val director: String,
        val genre: String, val year: String, val duration: String, val rating: String,
        val backdrop: String, val cover: String, val trailer: String, val ext: String,
    )

    /** MovieInfo with the bits the list API omits. */
    fun vodInfo(vodId: String): MovieInfo? {
        /**
         * Missing info or movie_data become empty objects, so their fields come out as "" and ext
         * as "mp4".
         */
        val o = getJson(api("get_vod_info", "&vod_id=$vodId")) as? JSONObject ?: return null
        val i = o.optJSONObject("info") ?: JSONObject()
        val md = o.optJSONObject("movie_data") ?: JSONObject()
        /**
         * Year keeps the first four characters, e.g. "2019-05-01" gives "2019".
         */
        return MovieInfo(
            name = i.optString("name").ifBlank { md.optString("name") },
            plot = i.optString("plot").ifBlank { i.optString("description") },
            cast = i.optString("cast").ifBlank { i.optString("actors") },
            director = i.optString("director"), genre = i.optString("genre"),
            year = i.optString("releasedate").ifBlank { i.optString("release_date") }.take(4),
            duration = i.optString("duration"), rating = i.optString("rating"),
            backdrop = firstBackdrop(i),
            cover = i.optString("movie_image").ifBlank { i.optString("cover_big") },
            trailer = i.optString("youtube_trailer"),
            ext = md.optString("container_extension").ifBlank { "mp4" })
    }

    /**
     * seasons is ordered by season number, each paired with its episodes ordered by number.
     */
    data class SeriesDetail(
        val name: String, val plot: String, val cast: String, val director: String,
        val genre: String, val year: String, val rating: String, val backdrop: String,
        val cover: String, val trailer: String, val seasons: List<Pair<Int, List<EpisodeX>>>,
    )
    data class EpisodeX(val id: String, val title: String, val season: Int, val num: Int,
                        val ext: String, val icon: String, val plot: String,
                        val duration: String = "", val rating: String = "")

    fun seriesDetail(seriesId: String): SeriesDetail? {
        /**
         * Returns null only when the response is not a JSON object; missing sections yield empty
         * fields and no seasons.
         */
        val o = getJson(api("get_series_info", "&series_id=$seriesId")) as? JSONObject ?: return null
        val i = o.optJSONObject("info") ?: JSONObject()
        val epsObj = o.optJSONObject("episodes") ?: JSONObject()
        /**
         * Keys sort numerically, so "1", "10", "2" come out as 1, 2, 10; non-numeric keys sort
         * first and map to season 0.
         */
        val seasons = epsObj.keys().asSequence().toList().sortedBy { it.toIntOrNull() }.mapNotNull { sk ->
            val arr = epsObj.optJSONArray(sk) ?: return@mapNotNull null
            val eps = (0 until arr.length()).mapNotNull { idx -> arr.optJSONObject(idx)?.let { e ->
                val ei = e.optJSONObject("info")
                // Per-episode artwork, plot, duration and rating come from the nested info object
                // and are "" when it is absent.
                EpisodeX(e.optString("id"), e.optString("title"), sk.toIntOrNull() ?: 0,
                    e.optInt("episode_num"), e.optString("container_extension").ifBlank { "mp4" },
                    ei?.optString("movie_image") ?: "", ei?.optString("plot") ?: "",
                    ei?.optString("duration") ?: "", ei?.optString("rating") ?: "")
            } }.sortedBy { it.num }
            // seasons without episodes are left out
            if (eps.isEmpty()) null else (sk.toIntOrNull() ?: 0) to eps
        }
        return SeriesDetail(
            name = i.optString("name"), plot = i.optString("plot"), cast = i.optString("cast"),
            director = i.optString("director"), genre = i.optString("genre"),
            year = i.optString("releaseDate").ifBlank { i.optString("release_date") }.take(4),
            rating = i.optString("rating"), backdrop = firstBackdrop(i),
            cover = i.optString("cover"), trailer = i.optString("youtube_trailer"), seasons = seasons)
    }

    /**
     * An array yields its first element, or "" when empty; a plain string is used as is.
     */
    private fun firstBackdrop(i: JSONObject): String = when (val bp = i.opt("backdrop_path")) {
        is JSONArray -> bp.optString(0) ?: ""
        is String -> bp
        else -> ""
    }

    /**
     * Form encoding: space becomes "+" and "&" becomes "%26".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {
        // One client shared by every instance; connect, read and whole-call limits are 8, 30 and
        // 35 seconds.
        private val http: OkHttpClient = Tls.okhttp(OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(35, TimeUnit.SECONDS))

        /** accept only a safe http(s) host style url with nonempty normalized host;
         * otherwise keep the known-good provider endpoint instead of storing/building a broken stream URL. */
        fun safeBase(candidate: String?, fallback: String): String {
            val c = candidate?.trim()?.trimEnd('/') ?: return fallback
            // A malformed URL throws in the URL constructor and counts as rejected.
            val ok = runCatching {
                val url = URL(c)
                (url.protocol == "http" || url.protocol == "https") &&
                    url.host.isNotBlank() &&
                    !url.host.equals("null", true)
            }.getOrDefault(false)
            // Returns the cleaned candidate, never the raw input.
            return if (ok) c else fallback
        }
    }
}

/**
 * A null array gives an empty list; entries that are not objects are skipped.
 */
private inline fun <T> JSONArray?.mapObj(f: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    val out = ArrayList<T>(length())
    for (i in 0 until length()) optJSONObject(i)?.let { out.add(f(it)) }
    return out
}
