package io.garvotor.player

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Batch EPG fetcher for just the channels on screen.
 *
 * Sends the server, credentials and a list of channel IDs in one request to
 * the EPG endpoint and returns compact per-channel programme lists.
 */
object Epg {
    // Same origin as the app-config endpoint: cut at /api/ and append the EPG path.
    private val ENDPOINT = "https://portal.example/api/public/app-config".substringBefore("/api/") + "/api/public/epg"
    private val JSON = "application/json".toMediaType()
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /** Fetch programmes for [ids]. Returns {} on any failure — a missing
     *  guide row is a clean answer, never a raised exception.
     *  [full] asks for the full listing, otherwise the short one. */
    fun fetch(playlist: Playlist, streamBase: String, ids: List<String>,
              full: Boolean): Map<String, List<Xtream.Programme>> =
        fetch(streamBase, playlist.username, playlist.password, ids, full)
    fun fetch(streamBase: String, username: String, password: String,
              ids: List<String>, full: Boolean): Map<String, List<Xtream.Programme>> {
        // An empty ID list returns at once, with no request sent.
        if (ids.isEmpty()) return emptyMap()
        val body = JSONObject()
            .put("server", streamBase)
            .put("username", username)
            .put("password", password)
            .put("mode", if (full) "full" else "short")
            .put("ids", JSONArray(ids))
            .toString().toRequestBody(JSON)
        // Timeouts, network errors and malformed JSON all end in the catch as an empty map.
        return try {
            http.newCall(Request.Builder().url(ENDPOINT).post(body).build()).execute()
                .use { r ->
                    if (!r.isSuccessful) return emptyMap()
                    // A successful response without an "epg" object gives an empty map, not
                    // partial data.
                    val epgObj = JSONObject(r.body!!.string()).optJSONObject("epg") ?: return emptyMap()
                    val out = HashMap<String, List<Xtream.Programme>>()
                    for (id in epgObj.keys()) {
                        // Entries that aren't arrays are skipped. An array holding no objects
                        // still maps its ID to an empty list.
                        val arr = epgObj.optJSONArray(id) ?: continue
                        val progs = ArrayList<Xtream.Programme>(arr.length())
                        for (i in 0 until arr.length()) {
                            val p = arr.optJSONObject(i) ?: continue
                            // Missing fields fall back to the optString/optLong defaults instead
                            // of dropping the programme.
                            progs.add(Xtream.Programme(
                                p.optString("t"), p.optLong("s"), p.optLong("e")))
                        }
                        out[id] = progs
                    }
                    out
                }
        } catch (e: Exception) {
            emptyMap()
        }
    }
}
