package io.garvotor.player

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** A sports-guide source. The list is fetched from the server, not hard-coded here.
 *  If the user hasn't picked a source, or their pick isn't in the current list, the first available
 *  source is used. */
object SportsSource {
    /** One source: its key and display label. */
    data class Src(val key: String, val label: String)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("pstv", Context.MODE_PRIVATE)
    fun chosenKey(ctx: Context): String = prefs(ctx).getString("sports_src", "") ?: ""
    fun setKey(ctx: Context, key: String) { prefs(ctx).edit().putString("sports_src", key).apply() }

    /** Fetch the configured sports sources (best-effort; any failure returns an empty list). */
    fun list(http: OkHttpClient): List<Src> = try {
        val base = "https://portal.example/api/public/app-config".substringBefore("/api/")
        http.newCall(Request.Builder().url("$base/api/public/sports-sources").build())
            .execute().use { r ->
                val arr = JSONObject(r.body!!.string()).optJSONArray("sources")
                    ?: return emptyList()
                (0 until arr.length()).map {
                    val o = arr.getJSONObject(it)
                    // Missing fields become "", so a source can have an empty key.
                    Src(o.optString("key"), o.optString("label"))
                }
            }
    } catch (e: Exception) { emptyList() }

    /** The key to use for [sources]: the user's saved choice if it's still in the list, else the
     *  first source's key, else "" (no sources configured). */
    fun resolve(ctx: Context, sources: List<Src>): String {
        val saved = chosenKey(ctx)
        // A stale saved key is not cleared. It is only bypassed until it appears in the list
        // again.
        return if (saved.isNotBlank() && sources.any { it.key == saved }) saved
        else sources.firstOrNull()?.key.orEmpty()
    }
}
