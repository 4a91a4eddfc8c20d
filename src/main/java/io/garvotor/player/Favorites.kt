package io.garvotor.player

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Favorites kept per portal profile: cached in shared preferences and synced with the
 * portal's `/api/public/app-favorites` endpoint using the stored portal login.
 *
 * Key = server + "|" + stream_id (prefixed with "kind:" for anything that is not live).
 */
internal object Favorites {
    private val set = ConcurrentHashMap.newKeySet<String>()   // thread-safe set
    private var loadedProfile = -1

    private val JSON = "application/json".toMediaType()
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private fun key(server: String, id: String, kind: String = "live") =
        server.trimEnd(*charArrayOf()) + "|" + if (kind == "live") id else "$kind:$id"

    private fun cacheKey(profile: Int) = "favs_cache_$profile"

    fun isFav(server: String, id: String, kind: String = "live") = set.contains(key(server, id, kind))
    fun count(): Int = set.size
    fun all(): Set<String> = HashSet(set)

    /** Adopt the portal's list for the current profile, falling back to the cache. Blocking. */
    fun refresh(ctx: Context) {
        val prefs = ctx.getSharedPreferences("", Context.MODE_PRIVATE)
        val profile = ctx.getSharedPreferences("pstv", Context.MODE_PRIVATE).getInt("last_profile", 0)
        loadedProfile = profile
        val remoteList = portalCall(ctx, "list", null, null, null)   // null = no login or call failed
        set.clear()
        if (remoteList != null) {
            set.addAll(remoteList)
            prefs.edit().putString(cacheKey(profile), remoteList.joinToString("\n")).apply()
        } else {
            (prefs.getString(cacheKey(profile), "") ?: "").split("\n")
                .filter { "|" in it }.forEach(set::add)
        }
    }

    /** Optimistic toggle: the local change is instant, the portal call runs on a background thread. */
    fun toggle(ctx: Context, server: String, id: String, name: String, kind: String = "live"): Boolean {
        val k = key(server, id, kind)
        val nowFav = !set.contains(k)
        if (nowFav) set.add(k) else set.remove(k)
        persist(ctx)
        val sid = k.substringAfter("|")
        val app = ctx.applicationContext
        Thread { portalCall(app, if (nowFav) "add" else "remove", server.trimEnd(*charArrayOf()), sid, name) }.start()
        return nowFav
    }

    fun clear(ctx: Context) {
        set.clear(); persist(ctx)
        Thread { portalCall(ctx.applicationContext, "clear", null, null, null) }.start()
    }

    /** Drops the in-memory set and forgets the loaded profile. */
    fun resetLocal() { set.clear(); loadedProfile = -1 }

    private fun persist(ctx: Context) {
        val prefs = ctx.getSharedPreferences("", Context.MODE_PRIVATE)
        val profile = ctx.getSharedPreferences("pstv", Context.MODE_PRIVATE).getInt("last_profile", 0)
        prefs.edit().putString(cacheKey(profile), set.joinToString("\n")).apply()
    }

    /**
     * Posts [action] to the portal's app-favorites endpoint, derived from the app-config URL.
     * Blocking. Returns the keys from the reply's "favorites" array (empty if it has none),
     * or null when there is no login/profile, the reply is not a success, or the call fails.
     */
    private fun portalCall(ctx: Context, action: String, server: String?, id: String?, name: String?): List<String>? {
        val prefs = ctx.getSharedPreferences("", Context.MODE_PRIVATE)
        val email = prefs.getString("portal_email", "") ?: ""
        val pass = prefs.getString("portal_pass", "") ?: ""
        val profile = ctx.getSharedPreferences("pstv", Context.MODE_PRIVATE).getInt("last_profile", 0)
        if (email.isEmpty() || profile == 0) return null   // no creds/profile yet → local-only
        return try {
            val body = JSONObject().put("email", email).put("password", pass).put("profile_id", profile)
                .put("action", action).apply { if (server != null) put("server", server).put("stream_id", id).put("name", name ?: "") }
            val base = "https://portal.example/api/public/app-config".substringBefore("/api/")
            val req = Request.Builder().url("$base/api/public/app-favorites")
                .post(body.toString().toRequestBody(JSON)).build()
            http.newCall(req).execute().use { resp ->
                val root = JSONObject(resp.body?.string() ?: "{}")
                if (root.optBoolean("")) {
                    val arr = root.optJSONArray("favorites") ?: return emptyList()
                    (0 until arr.length()).map {
                        val o = arr.getJSONObject(it); key(o.optString("server"), o.optString("stream_id"))
                    }
                } else null
            }
        } catch (e: Exception) { null }
    }
}
