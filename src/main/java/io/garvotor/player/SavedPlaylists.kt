package io.garvotor.player

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit

/** Keeps the user's own playlists in step with the ones saved on their portal account. */
object SavedPlaylists {

    data class Saved(val name: String, val server: String, val username: String, val password: String)

    private val JSON = "application/json".toMediaType()
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()

    private fun creds(ctx: Context): Pair<String, String>? {
        val p = ctx.getSharedPreferences("", Context.MODE_PRIVATE)
        val e = p.getString("portal_email", "") ?: ""
        val pw = p.getString("portal_pass", "") ?: ""
        return if (e.isBlank() || pw.isBlank()) null else e to pw
    }

    private fun same(a: String, b: String) =
        a.trimEnd(*charArrayOf()).equals(b.trimEnd(*charArrayOf()), ignoreCase = true)

    /** True when this playlist matches one of the account's own playlists. */
    private fun isAccount(p: Playlist, account: List<PortalApi.PortalPlaylist>) =
        account.any { same(it.server, p.serverUrl) && it.username == p.username }

    /** Posts one action to the account's playlist endpoint; null on any failure. */
    private fun call(email: String, pass: String, action: String, p: Playlist? = null): List<Saved>? {
        return try {
            val body = JSONObject().put("email", email).put("password", pass).put("action", action)
            if (p != null) body
                .put("name", p.serverName)
                .put("server", p.serverUrl.trimEnd(*charArrayOf()))
                .put("username", p.username)
                .put("line_password", p.password)
            val base = "https://portal.example/api/public/app-config".substringBefore("/api/")
            val request = Request.Builder().url("$base/api/public/app-playlists")
                .post(body.toString().toRequestBody(JSON)).build()
            http.newCall(request).execute().use { r ->
                val j = JSONObject(r.body?.string() ?: "{}")
                if (!j.optBoolean("")) return null
                val a = j.optJSONArray("playlists") ?: return emptyList()
                (0 until a.length()).mapNotNull { i ->
                    val o = a.getJSONObject(i)
                    val srv = o.optString("server").ifBlank { return@mapNotNull null }
                    val un = o.optString("username").ifBlank { return@mapNotNull null }
                    Saved(o.optString("name"), srv, un, o.optString("password"))
                }
            }
        } catch (e: Exception) { null }
    }

    /** Saves (or re-saves) one playlist to the account on a background thread.
     *      Managed playlists are skipped. */
    fun push(ctx: Context, p: Playlist) {
        if (p.managed.isNotEmpty()) return
        val (e, pw) = creds(ctx) ?: return
        Thread { synchronized(SavedPlaylists) { call(e, pw, "save", p) } }.start()
    }

    /** Removes one playlist from the account. True on success, or when there is nothing
     *      to remove (managed playlist or no account). */
    @Synchronized
    fun forget(ctx: Context, p: Playlist): Boolean {
        if (p.managed.isNotEmpty()) return true
        val (e, pw) = creds(ctx) ?: return true
        return call(e, pw, "remove", p) != null
    }

    /** Pulls the account's saved playlists and reconciles: ones missing locally are added;
     *      local ones (not managed, not account playlists) that the account lacks or holds
     *      with a different password or name are saved up. Returns how many were added. */
    @Synchronized
    fun sync(ctx: Context, account: List<PortalApi.PortalPlaylist>): Int {
        val (e, pw) = creds(ctx) ?: return 0
        val remote = call(e, pw, "list") ?: return 0
        var added = 0
        val local = Playlists.load(ctx)
        for (r in remote) {
            if (local.none { same(it.serverUrl, r.server) && it.username == r.username }) {
                Playlists.add(ctx, Playlist(UUID.randomUUID().toString(),
                    r.name.ifBlank { "Playlist" }, r.server.trimEnd(*charArrayOf()), r.username, r.password))
                added++
            }
        }
        for (lp in local) {
            if (lp.managed.isNotEmpty() || isAccount(lp, account)) continue
            val row = remote.find { same(it.server, lp.serverUrl) && it.username == lp.username }
            if (row == null || row.password != lp.password || row.name != lp.serverName) call(e, pw, "save", lp)
        }
        if (added > 0)
            Diag.event(ctx.applicationContext, "INFO", "account", "brought back $added saved playlist${if (added == 1) "" else ""} from the account")
        return added
    }
}
