/*
 * IPTV panel stand-in (test code, not part of the app): an Xtream-style panel for each panel in
 * stubs/data/panels.json, chosen by the request's host name (its own host or its stream host).
 * /player_api.php checks the line's user, password, status and expiry, then answers the account
 * (no action) or the action asked for, filtered by category_id where given. Guides are built around
 * the current time from each channel's cycle of titles (titles and descriptions base64). The stream
 * paths /live, /movie, /series and /timeshift (catch-up) serve the clips in stubs/media, /images
 * the poster.
 */
package io.garvotor.player.stubs

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object Panel {
    /** One subscriber line. [expAt] (epoch seconds) is null for a line that never expires. */
    class Line(val username: String, val password: String, var status: String, var expAt: Long?, val maxConnections: Int) {
        /** The status a panel reports: an "Active" line past its expiry is "Expired". */
        fun status() = if (status == "Active" && expAt != null && expAt!! < now()) "Expired" else status
    }

    class Site(val data: JSONObject) {
        val host: String = data.getString("host")
        val streamHost: String = data.optString("streamHost", host)
        val name: String = data.getString("name")
        val lines = data.getJSONArray("lines").objects().map {
            Line(it.getString("username"), it.getString("password"), it.getString("status"),
                if (it.isNull("expDays")) null else now() + it.getLong("expDays") * 86400, it.getInt("maxConnections"))
        }
        val channels = data.getJSONArray("channels").objects()
        val movies = data.getJSONArray("movies").objects()
        val series = data.getJSONArray("series").objects()
        fun icon(name: String) = "http://$host:${StandIns.PANEL_PORT}/images/$name.png"
        fun channel(id: String?) = channels.firstOrNull { it.getString("stream_id") == id }
        fun movie(id: String?) = movies.firstOrNull { it.getString("stream_id") == id }
        fun show(id: String?) = series.firstOrNull { it.getString("series_id") == id }
    }

    @Volatile var sites: List<Site> = emptyList()
    private val loaded = now()
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val SHIFT = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")

    fun load() { sites = data("panels.json").getJSONArray("panels").objects().map(::Site) }

    /** A line of any panel, for tests that change its status or expiry. */
    fun line(username: String) = sites.flatMap { it.lines }.first { it.username == username }

    fun handle(c: Call) {
        val s = sites.firstOrNull { c.host == it.host || c.host == it.streamHost }
            ?: return c.send(404, "text/plain", "No panel here".toByteArray())
        val p = c.path.trim('/').split('/')
        when {
            c.path == "/player_api.php" -> api(c, s)
            // Every /images path gets the same poster.png whatever name it asks for, where a real
            // panel's icons differ per item.
            p[0] == "images" -> c.file(File(StandIns.dir, "media/poster.png").readBytes(), "image/png")
            p[0] in listOf("live", "movie", "series") && p.size == 4 -> stream(c, s, p[0], p[1], p[2], p[3], null)
            p[0] == "timeshift" && p.size == 6 -> stream(c, s, "timeshift", p[1], p[2], p[5], p[3] to p[4])
            else -> c.send(404, "text/plain", "Not found".toByteArray())
        }
    }

    private fun api(c: Call, s: Site) {
        val q = c.query
        val line = s.lines.firstOrNull { it.username == q["username"] && it.password == q["password"] }
        val denied = JSONObject().put("user_info", JSONObject().put("auth", 0))
        if (line == null) return c.json(denied)
        val action = q["action"] ?: return c.json(account(s, line))
        if (line.status() != "Active") return c.json(denied)
        val cat = q["category_id"]
        c.json(when (action) {
            "get_live_categories" -> categories(s, "liveCategories")
            "get_vod_categories" -> categories(s, "vodCategories")
            "get_series_categories" -> categories(s, "seriesCategories")
            "get_live_streams" -> JSONArray(s.channels.withIndex().filter { cat == null || it.value.getString("category_id") == cat }
                .map { (i, ch) -> JSONObject(ch.toString()).put("num", i + 1).put("stream_type", "live")
                    .put("stream_icon", s.icon("ch-${ch.get("stream_id")}")).put("added", loaded.toString()) })
            "get_vod_streams" -> JSONArray(s.movies.withIndex().filter { cat == null || it.value.getString("category_id") == cat }
                .map { (i, m) -> movieRow(s, m).put("num", i + 1) })
            "get_series" -> JSONArray(s.series.withIndex().filter { cat == null || it.value.getString("category_id") == cat }
                .map { (i, sr) -> seriesRow(s, sr).put("num", i + 1) })
            "get_vod_info" -> s.movie(q["vod_id"])?.let { vodInfo(s, it) } ?: JSONArray()
            "get_series_info" -> s.show(q["series_id"])?.let { seriesInfo(s, it) } ?: JSONArray()
            "get_short_epg" -> JSONObject().put("epg_listings", JSONArray(s.channel(q["stream_id"])
                ?.let { guide(s, it, now(), now() + 2 * 86400) }.orEmpty().take(q["limit"]?.toIntOrNull() ?: 4)))
            "get_simple_data_table" -> JSONObject().put("epg_listings", JSONArray(s.channel(q["stream_id"])?.let {
                // The day so far and three more; with past=1 also the channel's catch-up days (at least one).
                val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
                val from = if (q["past"] == "1") now() - it.optInt("tv_archive_duration").coerceAtLeast(1) * 86400L else midnight
                guide(s, it, from, midnight + 3 * 86400)
            }.orEmpty()))
            else -> JSONArray()
        })
    }

    /**
     * active_cons and is_trial are fixed at "0" in this stub, while a real panel reports the
     * line's actual open connections.
     */
    private fun account(s: Site, line: Line) = JSONObject()
        .put("user_info", JSONObject().put("username", line.username).put("password", line.password)
            .put("message", "Welcome to ${s.name}").put("auth", 1).put("status", line.status())
            .put("exp_date", line.expAt?.toString() ?: JSONObject.NULL).put("is_trial", "0").put("active_cons", "0")
            .put("created_at", (loaded - 400 * 86400).toString()).put("max_connections", line.maxConnections.toString())
            .put("allowed_output_formats", JSONArray(listOf("ts"))))
        .put("server_info", JSONObject().put("url", s.streamHost).put("port", StandIns.PANEL_PORT.toString())
            .put("https_port", "443").put("server_protocol", "http").put("rtmp_port", "1935")
            .put("timezone", ZoneId.systemDefault().id).put("timestamp_now", now()).put("time_now", time(now())))

    private fun categories(s: Site, key: String) =
        JSONArray(s.data.getJSONArray(key).objects().map { JSONObject(it.toString()).put("parent_id", 0) })

    private fun movieRow(s: Site, m: JSONObject) = JSONObject().put("name", m.getString("name")).put("stream_type", "movie")
        .put("stream_id", m.getInt("stream_id")).put("stream_icon", s.icon("movie-${m.get("stream_id")}"))
        .put("rating", m.getString("rating")).put("added", (loaded + m.getLong("addedDays") * 86400).toString())
        .put("category_id", m.getString("category_id")).put("container_extension", m.getString("container_extension"))

    private fun seriesRow(s: Site, sr: JSONObject) = JSONObject().put("name", sr.getString("name"))
        .put("series_id", sr.getInt("series_id")).put("cover", s.icon("series-${sr.get("series_id")}"))
        .put("plot", sr.getString("plot")).put("cast", sr.getString("cast")).put("director", sr.getString("director"))
        .put("genre", sr.getString("genre")).put("releaseDate", sr.getString("releaseDate")).put("rating", sr.getString("rating"))
        .put("last_modified", (loaded + sr.getLong("modifiedDays") * 86400).toString()).put("category_id", sr.getString("category_id"))

    private fun vodInfo(s: Site, m: JSONObject): JSONObject {
        val info = JSONObject().put("movie_image", s.icon("movie-${m.get("stream_id")}"))
            .put("backdrop_path", JSONArray(listOf(s.icon("backdrop-${m.get("stream_id")}"))))
        for (k in listOf("name", "plot", "cast", "director", "genre", "releasedate", "duration", "rating", "youtube_trailer")) info.put(k, m.getString(k))
        return JSONObject().put("info", info).put("movie_data", movieRow(s, m))
    }

    private fun seriesInfo(s: Site, sr: JSONObject): JSONObject {
        val seasons = sr.getJSONObject("seasons")
        val episodes = JSONObject()
        for (season in seasons.keys()) episodes.put(season, JSONArray(episodes(sr, season).map { (id, n, title) ->
            JSONObject().put("id", id).put("episode_num", n).put("season", season.toInt()).put("container_extension", "mp4")
                .put("title", "${sr.getString("name")} - ${"S%02dE%02d".format(season.toInt(), n)} - $title")
                .put("info", JSONObject().put("movie_image", s.icon("episode-$id")).put("duration", "00:45:00")
                    .put("plot", "Episode $n of season $season.").put("rating", sr.getString("rating")))
        }))
        val info = seriesRow(s, sr).put("backdrop_path", JSONArray(listOf(s.icon("backdrop-${sr.get("series_id")}"))))
            .put("youtube_trailer", sr.getString("youtube_trailer"))
        return JSONObject().put("info", info).put("episodes", episodes)
            .put("seasons", JSONArray(seasons.keys().asSequence().map { JSONObject().put("season_number", it.toInt())
                .put("name", "Season $it").put("episode_count", seasons.getJSONArray(it).length()) }.toList()))
    }

    /** (id, number, title) of a season's episodes; the id is the series id, the season and the number, e.g. 501102. */
    private fun episodes(sr: JSONObject, season: String): List<Triple<String, Int, String>> {
        val titles = sr.getJSONObject("seasons").getJSONArray(season)
        return (0 until titles.length()).map { Triple("${sr.get("series_id")}$season%02d".format(it + 1), it + 1, titles.getString(it)) }
    }

    /** The channel's programmes between [from] and [to]: slots of the guide's length, titled in turn from its cycle. */
    private fun guide(s: Site, ch: JSONObject, from: Long, to: Long): List<JSONObject> {
        val epgId = ch.optString("epg_channel_id")
        val g = s.data.getJSONObject("guide").optJSONObject(epgId) ?: return emptyList()
        val slot = g.getLong("slot") * 60
        val titles = g.getJSONArray("titles")
        val now = now()
        val archiveFrom = if (ch.optInt("tv_archive") == 1) now - ch.optInt("tv_archive_duration") * 86400L else Long.MAX_VALUE
        return (from / slot until (to + slot - 1) / slot).map { n ->
            val start = n * slot
            val title = titles.getString((n % titles.length()).toInt())
            JSONObject().put("id", n.toString()).put("epg_id", epgId).put("channel_id", epgId).put("lang", "en")
                .put("title", b64(title)).put("description", b64("$title on ${ch.getString("name")}."))
                .put("start", time(start)).put("end", time(start + slot))
                .put("start_timestamp", start.toString()).put("stop_timestamp", (start + slot).toString())
                .put("now_playing", if (start <= now && now < start + slot) 1 else 0)
                .put("has_archive", if (start >= archiveFrom && start + slot <= now) 1 else 0)
        }
    }

    /** A stream of an active line: a known channel, movie or episode, or a catch-up start inside the channel's archive. */
    private fun stream(c: Call, s: Site, kind: String, user: String, pass: String, file: String, shift: Pair<String, String>?) {
        // Only the line's status is checked: maxConnections is reported but never enforced in this
        // stub, unlike a real panel, which limits how many streams a line may hold at once.
        val line = s.lines.firstOrNull { it.username == user && it.password == pass }
        if (line?.status() != "Active") return c.send(403, "text/plain", "Line not active".toByteArray())
        val id = file.substringBefore('.')
        val ext = file.substringAfter('.', "")
        val ok = when (kind) {
            "live" -> s.channel(id) != null && ext == "ts"
            "movie" -> s.movie(id)?.getString("container_extension") == ext
            "series" -> ext == "mp4" && s.series.any { sr -> sr.getJSONObject("seasons").keys().asSequence().any { season -> episodes(sr, season).any { it.first == id } } }
            else -> {
                val ch = s.channel(id)
                val start = runCatching { LocalDateTime.parse(shift!!.second, SHIFT).atZone(ZoneId.systemDefault()).toEpochSecond() }.getOrNull()
                ch != null && ext == "ts" && ch.optInt("tv_archive") == 1 && start != null && (shift!!.first.toIntOrNull() ?: 0) > 0 &&
                    start < now() && start >= now() - ch.optInt("tv_archive_duration") * 86400L
            }
        }
        if (!ok) return c.send(404, "text/plain", "No such stream".toByteArray())
        // Every valid stream of a kind serves the same clip file, not the channel, film or episode
        // asked for as a real panel would.
        c.file(File(StandIns.dir, "media/clip.$ext").readBytes(), if (ext == "ts") "video/mp2t" else "video/mp4")
    }

    /** Newest [n] movies or series of the panel named [panel], as config rail items. */
    fun latest(panel: String, kind: String, n: Int): JSONArray {
        val s = sites.firstOrNull { it.name == panel } ?: return JSONArray()
        val rows = if (kind == "series") s.series.sortedByDescending { it.getLong("modifiedDays") }
            .map { JSONObject().put("id", it.getString("series_id")).put("year", it.getString("releaseDate").take(4)).put("icon", s.icon("series-${it.get("series_id")}")) to it }
        else s.movies.sortedByDescending { it.getLong("addedDays") }
            .map { JSONObject().put("id", it.getString("stream_id")).put("year", it.getString("releasedate").take(4))
                .put("icon", s.icon("movie-${it.get("stream_id")}")).put("ext", it.getString("container_extension")) to it }
        return JSONArray(rows.take(n).map { (item, row) -> item.put("name", row.getString("name")) })
    }

    private fun time(epoch: Long) = TIME.format(Instant.ofEpochSecond(epoch).atZone(ZoneId.systemDefault()))
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
}
