package io.garvotor.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import coil.Coil

// Session teardown/maintenance helpers shared by the Settings screen and the
// forced left-menu exit.
object Session {

    /** Log out: wipe the local playlist + every cached list so the next login
     *  starts fresh, even if it's a different server/account. The local
     *  favourites mirror and its cached entries are cleared too. */
    fun logout(ctx: Context) {
        Prefetch.cancel()
        CatalogRequests.cancelAll()
        try {
            Favorites.resetLocal()
            ChannelCache.clearAll(ctx); VodCache.clearAll(ctx)
            App.loaded.clear(); VodMem.clear()
        } catch (_: Exception) {}
        val fp = ctx.getSharedPreferences("", Context.MODE_PRIVATE)
        fp.all.keys.filter { it.startsWith("favs_cache_") }
            .forEach { fp.edit().remove(it).apply() }
        ctx.getSharedPreferences("", Context.MODE_PRIVATE)
            .edit()
            .remove("playlists").remove("user").remove("pass")
            .remove("portal_email").remove("portal_pass").remove("portal_name")
            // Active-profile + session state, including the last_* entries.
            .remove("profiles").remove("last_profile")
            .remove("last_url").remove("last_name")
            .apply()
        ctx.getSharedPreferences("pstv", Context.MODE_PRIVATE).edit()
            .remove("portal_email").remove("portal_pass").remove("portal_name")
            .remove("profiles").remove("last_profile").remove("last_url").remove("last_name").apply()
        val i = Intent(ctx, LoginActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        ctx.startActivity(i)
    }

    /** Launch-time sanity pass: bring the locally-stored server/login data in
     *  line with the config or the portal, and drop the cached lists if any of
     *  it changed. Silent on failure. */
    fun reconcileOnLaunch(ctx: Context) {
        try {
            val prefs = ctx.getSharedPreferences("", Context.MODE_PRIVATE)
            val email = prefs.getString("portal_email", "").orEmpty()
            val pass = prefs.getString("portal_pass", "").orEmpty()
            var changed = false
            if (email.isBlank() || pass.isBlank()) {
                // No portal account: check each saved playlist's server URL
                // against the app config and fix any mismatch.
                val cfg = App.config ?: return
                val servers = cfg.servers
                for (pl in Playlists.load(ctx)) {
                    val s = servers.firstOrNull { it.name == pl.serverName } ?: continue
                    val cfgUrl = s.url.trimEnd(*charArrayOf())
                    if (pl.serverUrl != cfgUrl) {
                        Playlists.update(ctx, pl.copy(serverUrl = cfgUrl))
                        changed = true
                    }
                }
            } else {
                val r = PortalApi.login(email, pass)
                if (r.ok) runCatching { SavedPlaylists.sync(ctx, r.playlists) }
                // Only update when the login succeeded and returned playlists.
                if (!r.ok || r.playlists.isEmpty()) return
                val stored = Playlists.load(ctx)
                for (pl in r.playlists) {
                    val srv = pl.server.trimEnd(*charArrayOf())
                    val m = stored.firstOrNull { it.username == pl.username }
                        ?: stored.firstOrNull { it.serverName == pl.name }
                        ?: continue
                    if (m.serverUrl != srv || m.username != pl.username ||
                        m.password != pl.password || m.serverName != pl.name) {
                        Playlists.update(ctx, m.copy(
                            serverName = pl.name, serverUrl = srv,
                            username = pl.username, password = pl.password))
                        changed = true
                    }
                }
            }
            if (changed) {
                Prefetch.cancel()
                CatalogRequests.cancelAll()
                App.loaded.clear()
                ChannelCache.clearAll(ctx); VodMem.clear(); VodCache.clearAll(ctx)
            }
        } catch (_: Exception) {}
    }

    /** Wipe all app-level caches so a forced stop / relaunch starts from a clean
     *  slate. Keeps the app's own update package (cacheDir/update.apk). */
    fun clearCache(ctx: Context) {
        Prefetch.cancel()            // stop any in-flight catalog prefetch
        CatalogRequests.cancelAll()  // abort queued/in-flight catalog requests
        runCatching {
            ctx.cacheDir.listFiles()?.forEach { if (it.name != "update.apk") it.deleteRecursively() }
        }
        runCatching { ChannelCache.clearAll(ctx) }
        runCatching { VodCache.clearAll(ctx) }
        App.loaded.clear(); VodMem.clear()
        runCatching { Coil.imageLoader(ctx).memoryCache?.clear() }
        runCatching { Coil.imageLoader(ctx).diskCache?.clear() }
    }

    /** Run on a user-initiated exit. Clears the caches when the
     *  "clear on exit" setting is on. */
    fun onUserExit(ctx: Context) {
        val app = ctx.applicationContext
        val prefs = app.getSharedPreferences("", Context.MODE_PRIVATE)
        if (app.getSharedPreferences("pstv", Context.MODE_PRIVATE).getBoolean("clear_cache_on_exit", false)) clearCache(app)
    }

    /** Hard-stop the app. Runs the user exit (cache-clear per setting) + drops
     *  the tunnel, finishes every activity in the task, then kills the process
     *  outright and hard-exits the VM. */
    fun forceStop(activity: Activity) {
        val ctx = activity.applicationContext
        Session.onUserExit(ctx)
        runCatching { if (VpnManager.isUp(ctx)) VpnManager.disconnect(ctx) }
        activity.finishAffinity()
        android.os.Process.killProcess(android.os.Process.myPid())
        kotlin.system.exitProcess(0)
    }
}
