/*
 * Fetches the remote app config and keeps its raw JSON in the "pstv" preferences, so that
 * cachedConfig can rebuild it later without the network. refreshNow runs on a worker path: it
 * stores the new config in App, restarts at MainActivity when the license has expired, and
 * otherwise reconciles the session and device and compares playlist snapshots to decide whether
 * the UI must reload. Profiles share the same preferences as a JSON array plus a "last_profile"
 * id. profiles() always guarantees a default entry, and every other profile method reads through
 * it. The parental PIN is salted and hashed here, and only the salt and hash reach Parental.
 */
package io.garvotor.player

import android.app.Activity
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Standalone mode: remote app config with a local cache, device-local playlist
 * profiles and the parental PIN.
 */
object Standalone {
    private const val CFG = "sa_cfg_cache"
    @Volatile private var cfgAt = 0L

    /** Synchronously fetches the remote config and caches the raw response for [cachedConfig]. */
    fun fetchConfig(ctx: Context): AppConfig {
        val raw = AppConfig.fetchRaw("https://config.example/api/public/app-config")
        val cfg = AppConfig.parse(raw)
        // The raw text is cached only after parse returns, so a response that makes parse throw
        // never replaces the last good cache.
        ctx.applicationContext.getSharedPreferences("pstv", Context.MODE_PRIVATE).edit().putString(CFG, raw).apply()
        cfgAt = System.currentTimeMillis()
        return cfg
    }
    /**
     * Returns null when nothing is cached or the cached text no longer parses.
     */
    fun cachedConfig(ctx: Context): AppConfig? =
        ctx.applicationContext.getSharedPreferences("pstv", Context.MODE_PRIVATE).getString(CFG,null)
            ?.let { runCatching { AppConfig.parse(it) }.getOrNull() }

    fun refreshIfStale(act: Activity, onChanged: () -> Unit) {
        // The config counts as stale after 15 minutes, the age the app's other caches allow.
        if (System.currentTimeMillis() - cfgAt < 15 * 60_000L) return
        Thread { refreshNow(act, act.applicationContext, onChanged) }.start()
    }

    /**
     * Fetches the latest config. On an expired license, returns to MainActivity;
     * otherwise reconciles session and device and calls [onChanged] on the UI
     * thread if the playlists changed.
     */
    private fun refreshNow(act: Activity, app: Context, onChanged: () -> Unit) {
        // Any failure in fetching or parsing ends the refresh quietly and leaves the current
        // config in place.
        val cfg = runCatching { fetchConfig(app) }.getOrNull() ?: return
        App.config = cfg
        if (cfg.licenseExpired) {
            // NEW_TASK with CLEAR_TASK empties the back stack, so the user cannot navigate back
            // into the expired session; the early return then skips reconciliation.
            act.runOnUiThread { act.startActivity(android.content.Intent(act, MainActivity::class.java)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)) }
            return
        }
        // The playlists are snapshotted as JSON text, so any change made by the next two calls
        // shows up as a string difference.
        val before = Playlists.load(app).toString()
        // Each step is wrapped on its own, so a failing reconcile still lets registration and the
        // comparison run.
        runCatching { Session.reconcileOnLaunch(app) }
        runCatching { DeviceId.register(app) }
        // The isFinishing check keeps the callback from touching an activity that is closing.
        if (Playlists.load(app).toString() != before) act.runOnUiThread { if (!act.isFinishing) onChanged() }
    }

    /** Current server and line, used for log attribution. */
    @Volatile var curSrv: String = ""; @Volatile var curLine: String = ""
    fun notePlaying(ctx: Context, url: String) {
        curSrv = DeviceDiag.hostOf(url).orEmpty(); curLine = RecentGroup.playlistFor(ctx, url)?.username.orEmpty()
    }
    /**
     * Falls back to the username of the first enabled playlist, or to an empty string when there
     * is none or loading fails.
     */
    fun lineForLog(ctx: Context): String = curLine.ifBlank {
        runCatching { Playlists.load(ctx).firstOrNull { it.enabled }?.username }.getOrNull().orEmpty() }

    // ── Profiles, stored locally in prefs as a JSON array of {id, name}.
    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("pstv", Context.MODE_PRIVATE)

    fun profiles(ctx: Context): JSONArray {
        val p = prefs(ctx)
        // Stored text that does not parse is treated as empty, which reseeds the default and
        // overwrites it.
        val arr = runCatching { JSONArray(p.getString("profiles", "[]")) }.getOrDefault(JSONArray())
        if (arr.length() == 0) {
            val def = JSONArray().put(JSONObject().put("id", 0).put("name", "Main"))
            p.edit().putString("profiles", def.toString()).putInt("last_profile", 0).apply()
            return def
        }
        return arr
    }
    fun addProfile(ctx: Context, name: String): Boolean {
        // At most 6 profiles are allowed; the call returns false when the list is full.
        val arr = profiles(ctx); if (arr.length() >= 6) return false
        // The new id is one past the highest id and at least 1: ids 0 and 3 give 4, and id 0 alone
        // gives 1.
        var max = 1; for (i in 0 until arr.length()) max = maxOf(max, arr.getJSONObject(i).optInt("id") + 1)
        arr.put(JSONObject().put("id", max).put("name", name.take(50)))
        prefs(ctx).edit().putString("profiles", arr.toString()).apply(); return true
    }
    fun renameProfile(ctx: Context, id: Int, name: String) {
        val arr = profiles(ctx)
        // An unknown id leaves the array unchanged, but it is still rewritten.
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).optInt("id") == id) arr.getJSONObject(i).put("name", name.take(50))
        prefs(ctx).edit().putString("profiles", arr.toString()).apply()
    }
    fun deleteProfile(ctx: Context, id: Int) {
        // The first entry is the main profile and cannot be deleted.
        val arr = profiles(ctx); if (arr.length()==0 || arr.getJSONObject(0).optInt("id")==id) return  // keep main
        val out = JSONArray(); for (i in 0 until arr.length()) if (arr.getJSONObject(i).optInt("id")!=id) out.put(arr.getJSONObject(i))
        val p = prefs(ctx)
        // The deleted profile's favourites cache is dropped. If it was the last profile used, that
        // falls back to the first remaining entry, which always exists because the first entry is
        // never removed.
        p.edit().putString("profiles", out.toString()).remove("favs_cache_$id")
         .putInt("last_profile", if (p.getInt("last_profile",0)==id) out.getJSONObject(0).optInt("id") else p.getInt("last_profile",0)).apply()
    }

    // ── Parental PIN: SHA-256 of a random salt and the PIN, stored via Parental.
    fun setPin(ctx: Context, pin: String) {
        // The salt is 16 hex characters taken from a random UUID.
        val salt = java.util.UUID.randomUUID().toString().replace("-", "").take(16)
        // The input "salt:pin" is hashed and written as 64 lowercase hex characters.
        val hash = java.security.MessageDigest.getInstance("SHA-256")
            .digest("$salt:$pin".toByteArray()).joinToString("") { "%02x".format(it) }
        Parental.apply(ctx, true, salt, hash)
    }
    fun clearPin(ctx: Context) { Parental.apply(ctx, false, "", "") }
}
