package io.garvotor.player

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Per-profile list of shown sports, stored server-side keyed by portal login + profile, with
 * on-device SharedPreferences acting as an offline fallback/cache.
 * All server calls are best-effort: with no credentials or no network it silently falls back to the
 * cache.
 */
object SportsPrefs {

    private val JSON = "application/json".toMediaType()
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private fun cacheKey(profile: Int) = "sportsprefs_cache_$profile"

    /** The shown list for the active profile. Server first, falling back to the on-device cache
     *  when the server can't be reached or no credentials are saved. */
    fun get(ctx: Context): List<String> {
        val sp = ctx.getSharedPreferences("pstv", Context.MODE_PRIVATE)
        val profile = sp.getInt("last_profile", 0)
        val remote = call(ctx, "get", null)
        if (remote != null) {
            // Every successful server read overwrites the cache, so offline reads show the last
            // server copy. Entries are newline-joined, so a name containing a newline would come
            // back split.
            sp.edit().putString(cacheKey(profile), remote.joinToString("\n")).apply()
            return remote
        }
        // An empty cache splits to a single "" that the filter drops, giving an empty list. Blank
        // entries are dropped too.
        return (sp.getString(cacheKey(profile), "") ?: "")
            .split("\n").filter { it.isNotBlank() }
    }

    /** Persist the shown list: write the local cache immediately, then best-effort server. */
    fun set(ctx: Context, shown: List<String>) {
        val sp = ctx.getSharedPreferences("pstv", Context.MODE_PRIVATE)
        val profile = sp.getInt("last_profile", 0)
        // The cache is written first, so the choice survives a failed server call. The call's
        // result is ignored.
        sp.edit().putString(cacheKey(profile), shown.joinToString("\n")).apply()
        call(ctx, "set", shown)
    }

    /** Returns the shown list on success, null on any failure (so [get] falls back to the cache). */
    private fun call(ctx: Context, action: String, shown: List<String>?): List<String>? {
        val sp = ctx.getSharedPreferences("pstv", Context.MODE_PRIVATE)
        val pass = sp.getString("portal_pass", "") ?: ""
        val email = sp.getString("portal_email", "") ?: ""
        val profile = sp.getInt("last_profile", 0)
        if (email.isEmpty()) return null  // no portal credentials saved — nothing to key on server
        try {
            val body = JSONObject().put("email", email).put("password", pass)
                .put("profile_id", profile).put("action", action).apply {
                    if (shown != null) put("shown", JSONArray().apply { shown.forEach { put(it) } })
                }
            val req = Request.Builder()
                .url("${"https://portal.example/api/public/app-config".substringBefore("/api/")}/api/public/app-sports-prefs")
                .post(body.toString().toRequestBody(JSON)).build()
            http.newCall(req).execute().use { r ->
                val o = JSONObject(r.body?.string() ?: "{}")
                // A missing body parses as {}, which lacks "ok", so it counts as a failure and the
                // caller falls back to the cache.
                if (!o.optBoolean("ok")) return null
                // When "ok" is true but "shown" is absent, this counts as an empty list, and get
                // then caches that over any earlier list.
                val arr = o.optJSONArray("shown") ?: return emptyList()
                return (0 until arr.length()).map { arr.optString(it) }
            }
        } catch (e: Exception) { return null }
    }
}
