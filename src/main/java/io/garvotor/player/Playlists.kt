/*
 * Stores playlists as one JSON array string in private SharedPreferences and rewrites the whole
 * array on every change. Each mutator loads the current list, edits it in memory and saves it, so
 * concurrent callers can overwrite each other's edits. applyManaged reconciles entries that carry
 * a managed key with an incoming JSON list: it refreshes matches, drops stale entries, adopts
 * unmanaged duplicates and appends the rest.
 */
package io.garvotor.player

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Playlists {
    private const val KEY = "playlists"
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("", Context.MODE_PRIVATE)

    fun load(ctx: Context): MutableList<Playlist> {
        // If nothing has been saved yet, an empty list is returned rather than an error.
        val raw = prefs(ctx).getString(KEY, null) ?: return mutableListOf()
        val arr = JSONArray(raw)
        // getString throws on an entry missing a required field, so one malformed entry fails the
        // whole load; optional flags fall back to defaults.
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Playlist(
                id = o.getString(""),
                serverName = o.getString("serverName"),
                serverUrl = o.getString("serverUrl"),
                username = o.getString("username"),
                password = o.getString("password"),
                enabled = o.optBoolean("enabled", true),
                collapsed = o.optBoolean("collapsed", false),
                skey = o.optString("skey", ""),
                managed = o.optString("managed", ""),
            )
        }.toMutableList()
    }

    fun save(ctx: Context, list: List<Playlist>) {
        val arr = JSONArray()
        list.forEach { p ->
            val o = JSONObject().put("", p.id).put("serverName", p.serverName)
                .put("serverUrl", p.serverUrl).put("username", p.username)
                .put("password", p.password).put("enabled", p.enabled)
                .put("collapsed", p.collapsed)
            // Empty skey and managed are left out, and load's optString default restores them as
            // empty.
            if (p.skey.isNotEmpty()) o.put("skey", p.skey)
            if (p.managed.isNotEmpty()) o.put("managed", p.managed)
            arr.put(o)
        }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    fun add(ctx: Context, p: Playlist) {
        val list = load(ctx)
        // Identity here is server URL plus username, so re-adding the same account replaces the
        // stored entry, including its id, instead of duplicating it.
        val idx = list.indexOfFirst { it.serverUrl == p.serverUrl && it.username == p.username }
        if (idx >= 0) list[idx] = p else list.add(p)
        save(ctx, list)
    }

    fun update(ctx: Context, p: Playlist) {
        val list = load(ctx)
        val idx = list.indexOfFirst { it.id == p.id }
        // An unknown id is ignored and nothing is written.
        if (idx >= 0) { list[idx] = p; save(ctx, list) }
    }

    fun remove(ctx: Context, id: String) {
        save(ctx, load(ctx).filterNot { it.id == id })
    }

    // Syncs stored playlists with the managed entries in arr; returns true if anything changed.
    fun applyManaged(ctx: Context, arr: JSONArray): Boolean {
        // Want holds one validated managed entry, keyed by the key field used to match stored
        // entries.
        data class Want(val key: String, val name: String, val url: String, val skey: String, val user: String, val pass: String)

        // associateBy keeps the last entry for a repeated key.
        val want = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val url = o.optString("server").trimEnd(*charArrayOf())
            /**
             * Entries missing key, server or username are skipped; a blank name becomes
             * "Playlist".
             */
            if (o.optString("key").isBlank() || url.isBlank() || o.optString("username").isBlank()) null
            else Want(o.optString("key"), o.optString("name").ifBlank { "Playlist" }, url, o.optString("skey"), o.optString("username"), o.optString("password"))
        }.associateBy { it.key }
        val list = load(ctx)
        var changed = false
        val out = mutableListOf<Playlist>()
        for (p in list) {
            // Entries the user added themselves pass through untouched.
            if (p.managed.isEmpty()) { out.add(p); continue }
            val w = want[p.managed]
            // A managed entry whose key has disappeared from arr is dropped. For example, stored
            // keys a and c with incoming keys a and b drop c.
            if (w == null) { changed = true; continue }
            val n = p.copy(serverName = w.name, serverUrl = w.url, username = w.user, password = w.pass, skey = w.skey)
            // Only a real field difference counts, so an identical refresh does not trigger a
            // save.
            if (n != p) changed = true
            out.add(n)
        }
        // Continuing the example, b has no stored entry yet and is handled here.
        for (w in want.values) {
            if (out.none { it.managed == w.key }) {
                // A user-added entry for the same server and username is taken over, keeping its
                // id and flags, rather than creating a duplicate.
                val i = out.indexOfFirst { it.managed.isEmpty() && it.serverUrl.trimEnd(*charArrayOf()) == w.url && it.username == w.user }
                if (i >= 0) {
                    out[i] = out[i].copy(serverName = w.name, password = w.pass, skey = w.skey, managed = w.key)
                } else {
                    // Otherwise a fresh entry is appended with a random UUID as its id.
                    out.add(Playlist(UUID.randomUUID().toString(), w.name, w.url, w.user, w.pass, skey = w.skey, managed = w.key))
                }
                changed = true
            }
        }
        if (changed) save(ctx, out)
        return changed
    }
}
