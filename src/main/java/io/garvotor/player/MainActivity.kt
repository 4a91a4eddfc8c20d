package io.garvotor.player

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Diag.install(applicationContext)
        DeviceDiag.install(applicationContext)
        Tls.installForPlayback()
        setContentView(R.layout.activity_splash)
        val status = findViewById<TextView>(R.id.status)
        lifecycleScope.launch {
            status.text = "Connecting…"
            // Taken before the config fetch so that fetch time counts toward the minimum splash.
            val started = System.currentTimeMillis()
            // On failure the splash stays up with a message, with no retry.
            val cfg = try { withContext(Dispatchers.IO) { AppConfig.fetch("https://backend.example/api/public/app-config") } }
                      catch (e: Exception) {
                status.text = "Can't reach the server. Check your connection and reopen the app."
                return@launch
            }
            App.config = cfg
            Th.update(this@MainActivity, cfg.theme)
            findViewById<ImageView?>(R.id.brandLogo)?.applyBrandLogo()
            // Maintenance: hide the progress spinner, show the operator's message, and stop here.
            if (cfg.maintenanceOn) {
                findViewById<View>(R.id.progress).visibility = View.GONE
                status.text = cfg.maintenanceMsg.ifBlank { "We're doing some maintenance. Please try again shortly." }
                return@launch
            }
            // Returning user (playlists already saved): reconcile the session in parallel
            // (capped at 5s) while showing a shorter minimum splash. A new user gets the
            // longer splash.
            val prefs = getSharedPreferences("pstv", MODE_PRIVATE)
            val hadPlaylists = Playlists.load(this@MainActivity).isNotEmpty()
            val reconcileJob = if (hadPlaylists) async(Dispatchers.IO) {
                withTimeoutOrNull(5_000) { Session.reconcileOnLaunch(this@MainActivity) }
            } else null
            val minSplash = if (hadPlaylists) 900L else 1800L
            val elapsed = System.currentTimeMillis() - started
            // Only the remaining time is waited. For example, if the config fetch took 300 ms, a
            // returning user waits 600 ms more, and a new user 1500 ms more.
            if (elapsed < minSplash) delay(minSplash - elapsed)
            // Awaited after the delay so the splash and the reconcile overlap. The wait is the
            // longer of the two, and the reconcile is capped at 5 s from its start: its blocking
            // network call can't be cancelled, so the cap bounds the wait and it ends in the background.
            withTimeoutOrNull(started + elapsed + 5_000 - System.currentTimeMillis()) { reconcileJob?.await() }
            // Re-read after the reconcile so the route reflects whatever state it left.
            if (Playlists.load(this@MainActivity).isEmpty()) {
                startActivity(Intent(this@MainActivity, LoginActivity::class.java)); finish(); return@launch
            }
            // Home is started first so the player opens on top of it and Back returns to Home.
            startActivity(Intent(this@MainActivity, HomeActivity::class.java))
            val lastUrl = prefs.getString("last_url", null)
            if (prefs.getBoolean("open_last", false) && lastUrl != null) {
                startActivity(Intent(this@MainActivity, PlayerActivity::class.java)
                    .putExtra("url", lastUrl).putExtra("name", prefs.getString("last_name", "") ?: "")
                    .putExtra("live", true))
            }
            finish()
        }
    }
}
