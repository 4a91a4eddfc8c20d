/*
 * Home screen for a TV player. onCreate binds every tile, chip and nav-rail entry to its target
 * activity, then fills the sports ticker, hero and "Coming Up" rail from the selected sports
 * source, and the discovery rails from the configured rail order. A lifecycle coroutine then
 * waits, under time caps, for a sync answer and device registration; on a reset or parental change
 * it toasts and repaints the discovery rails. onResume refreshes the profile chip, the notices (as
 * a line, or an alerts dot plus dialog) and the VPN and WAN status each time Home returns to the
 * front. An update check runs on a background thread at most once per process, guarded by a
 * companion flag, and can lead into a cancellable download dialog.
 */
package io.garvotor.player

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import org.json.JSONArray

/**
 * Views are looked up with nullable findViewById throughout, so a layout that omits an element
 * simply skips its wiring instead of crashing.
 */
class HomeActivity : AppCompatActivity() {
    /**
     * One client per activity instance, internal so code elsewhere in the module can reach it
     * through the activity.
     */
    internal val http = OkHttpClient()

    /**
     * The steps run in order: layout inflation comes first because every lookup below reads from
     * it, then click wiring, then the sports and discovery loads, the background sync coroutine
     * and finally the update check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Brand logo.
        findViewById<ImageView?>(R.id.brandLogo)?.applyBrandLogo()

        // Main tiles
        findViewById<View?>(R.id.tileLive)?.setOnClickListener { startActivity(Intent(this, GuideActivity::class.java)) }
        findViewById<View?>(R.id.tileMovies)?.setOnClickListener { startActivity(Intent(this, MoviesActivity::class.java)) }
        findViewById<View?>(R.id.tileSeries)?.setOnClickListener { startActivity(Intent(this, SeriesActivity::class.java)) }
        findViewById<View?>(R.id.tileSports)?.setOnClickListener { startActivity(Intent(this, SportsActivity::class.java)) }
        findViewById<View?>(R.id.multiviewChip)?.setOnClickListener {
            startActivity(Intent(this, MultiviewActivity::class.java))
        }
        findViewById<View?>(R.id.vpnChip)?.setOnClickListener {
            startActivity(Intent(this, VpnActivity::class.java))
        }
        findViewById<View?>(R.id.tileSettings)?.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<View?>(R.id.profileChip)?.setOnClickListener { startActivity(Intent(this, ProfilesActivity::class.java)) }
        findViewById<View?>(R.id.logoutBtn)?.setOnClickListener { confirmLogout() }

        // Left navigation rail.
        findViewById<View?>(R.id.navLiveTv)?.setOnClickListener { startActivity(Intent(this, GuideActivity::class.java)) }
        findViewById<View?>(R.id.navMovies)?.setOnClickListener { startActivity(Intent(this, MoviesActivity::class.java)) }
        findViewById<View?>(R.id.navSeries)?.setOnClickListener { startActivity(Intent(this, SeriesActivity::class.java)) }
        findViewById<View?>(R.id.navSports)?.setOnClickListener { startActivity(Intent(this, SportsActivity::class.java)) }
        // Search has no screen of its own here and opens the same guide as Live TV.
        findViewById<View?>(R.id.navSearch)?.setOnClickListener { startActivity(Intent(this, GuideActivity::class.java)) }
        findViewById<View?>(R.id.navSettings)?.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<View?>(R.id.navAvatar)?.setOnClickListener { startActivity(Intent(this, ProfilesActivity::class.java)) }
        findViewById<View?>(R.id.navVpn)?.setOnClickListener { startActivity(Intent(this, VpnActivity::class.java)) }
        // D-pad entry point: the Home item of the nav rail takes first focus.
        findViewById<View?>(R.id.navHome)?.apply { isSelected = true; post { requestFocus() } }

        // Sports ticker, hero and rail.
        loadSports()

        // Discovery rails.
        populateDiscovery()

        // Pre-warm caches so the Movies and Series tiles open quickly.
        Prefetch.warm(this)

        // Bound to lifecycleScope, so the whole sync sequence is cancelled if the activity is
        // destroyed before it finishes.
        lifecycleScope.launch {
            // Registration is fetched concurrently with the sync poll; both are time-capped.
            val regDeferred = async(Dispatchers.IO) { loadRegistration(this@HomeActivity) }
            // Waits at most 5000 ms. On timeout sync is null, and every later sync?.reset or
            // sync?.parentalChanged test then reads as not-true, so a slow answer means no reset
            // or parental toast from the sync path.
            val sync = withTimeoutOrNull(5000) { loadSyncResult(this@HomeActivity) }
            // Registration started before the sync poll, so it gets the sync time plus up to 1500
            // ms more. Its result is discarded, and a timeout only stops the waiting; the async
            // block keeps running as a child of this scope. At worst Home waits about 6.5 s here
            // before the checks below.
            withTimeoutOrNull(1500) { regDeferred.await() }

            // A pending device reset (not reported by the sync answer) reloads the lists here.
            if (sync?.reset != true && DeviceId.takeResetDue(this@HomeActivity)) {
                // withContext suspends until the cache clear finishes on the IO pool, so the
                // repaint further down runs only after it.
                withContext(Dispatchers.IO) { clearSessionCache(this@HomeActivity) }
                Diag.event(this@HomeActivity, "INFO", "device",
                    "this device was reset from My devices / Admin — lists reloading")
                Toast.makeText(this@HomeActivity,
                    "This TV's app was refreshed — lists are reloading",
                    Toast.LENGTH_LONG).show()
                populateDiscovery()
                // Re-registration is launched as a child on IO and not awaited, so the rest of
                // this block continues at once.
                launch(Dispatchers.IO) { registerDevice(this@HomeActivity) }
            } else if (sync?.reset == true) {
                DeviceId.takeResetDue(this@HomeActivity) // consume the pending flag too
            }
            // A reset message wins over a parental message, so at most one of these two toasts
            // shows.
            if (sync?.reset == true) {
                Toast.makeText(this@HomeActivity,
                    "Your app was refreshed from your account — lists are reloading",
                    Toast.LENGTH_LONG).show()
            } else if (sync?.parentalChanged == true) {
                // Parental.on is read at this point, after the sync call has returned, so the
                // toast reports the state at that moment.
                Toast.makeText(this@HomeActivity,
                    if (Parental.on) "Parental controls are ON" else "Parental controls are OFF",
                                Toast.LENGTH_LONG).show()
            }
            // A reset or a parental change may toggle rails, so repaint Home.
            if (sync?.reset == true || sync?.parentalChanged == true) {
                // If the device-flag branch above also ran and the sync reported a parental
                // change, populateDiscovery runs a second time here, each call starting its own
                // coroutine.
                populateDiscovery()
            }
            // A second warm-up after any reset or repaint; the first one in onCreate ran before
            // the sync finished.
            Prefetch.warm(this@HomeActivity)
        }

        // Updater — once per process, gated on a newer published build.
        maybePromptUpdate()
    }

    /** Ask the updater whether a newer build is published; if so prompt to
     *  install. Runs off the UI thread and stays silent when nothing is found. */
    private fun maybePromptUpdate() {
        // The flag is set before the thread starts, so even a failed or empty fetch uses up the
        // single check for this process, and a recreated Home never asks again.
        if (updatePrompted) return
        updatePrompted = true
        // A plain thread rather than lifecycleScope, so the fetch can outlive the activity; the
        // isFinishing check below guards the UI step.
        Thread {
            val latest = Updater.fetchLatest() ?: return@Thread
            // Only a strictly higher code prompts: a published 42 against an installed 42 returns
            // silently.
            if (latest.code <= BuildConfig.VERSION_CODE) return@Thread
            runOnUiThread {
                // A finishing activity can no longer host a dialog, so in that case the prompt is
                // dropped.
                if (!isFinishing) showUpdateDialog(latest)
            }
        }.start()
    }

    private fun showUpdateDialog(latest: Updater.Latest) {
        // Choosing Later only dismisses, and because the companion flag stays set the prompt comes
        // back only in a new process.
        AlertDialog.Builder(this)
            .setTitle("Update available")
            .setMessage("Version ${latest.name} is ready to install with the latest improvements.")
            .setPositiveButton("Install") { _, _ -> startUpdate() }
            .setNegativeButton("Later", null)
            .show()
    }

    /** Download the new APK with live progress; install when it lands. */
    private fun startUpdate() {
        // Sizes are given in dp and converted to pixels: at density 2.0 the 18 dp padding is 36 px
        // and the 12 dp bar margin is 24 px.
        val d = resources.displayMetrics.density
        val pad = (18 * d).toInt()
        val prog = android.widget.TextView(this).apply { text = "Downloading update…  0%"; textSize = 16f }
        val bar = android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progress = 0
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (12 * d).toInt() }
        }
        val box = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(prog)
            addView(bar)
        }
        // Assigned only after dlg.show() and downloadAndInstall return. The cancel lambdas capture
        // the variable, so they see the handle once it is set; before that the null-safe call
        // inside runCatching makes them a no-op.
        var handle: Updater.DownloadHandle? = null
        val dlg = AlertDialog.Builder(this)
            .setTitle("Updating")
            .setView(box)
            .setCancelable(true)
            .setNegativeButton("Cancel", { di, _ ->
                runCatching { handle?.cancel() }
                di.dismiss()
            })
            .create()
        // Back-button cancel → cancel the in-flight download (not just close).
        dlg.setOnCancelListener { runCatching { handle?.cancel() } }
        // The dialog is shown before the download starts, so the first progress callback already
        // has visible views to update.
        dlg.show()
        // The first callback turns its value into a whole percent (42.9 becomes 42 via toInt) for
        // both the label and the bar. The second dismisses the dialog and toasts the value it
        // gets. The third only dismisses.
        handle = Updater.downloadAndInstall(this, { progress ->
            val p = progress.toInt()
            prog.text = "Downloading update…  $p%"
            bar.progress = p
        }, { err ->
            runCatching { dlg.dismiss() }
            Toast.makeText(this, err, Toast.LENGTH_LONG).show()
        }, { runCatching { dlg.dismiss() } })
    }

    /** Confirm, then sign out and clear this device's user data via [Session.logout]. */
    private fun confirmLogout() {
        // Cancel closes without side effects; only the positive button calls Session.logout.
        AlertDialog.Builder(this)
            .setTitle("Log out?")
            .setMessage("This signs out and clears your playlists, profiles and favorites on this device.")
            .setPositiveButton("Log out") { _, _ -> Session.logout(this) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** BACK on Home asks before leaving the app. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes BACK, so the default behaviour of finishing Home does not run
        // and the app closes only through Exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            android.app.AlertDialog.Builder(this)
                .setTitle("Exit ${getString(R.string.app_name)}?")
                .setPositiveButton("Exit") { _, _ ->
                    // Report the exit off the UI thread.
                    Thread { Session.onUserExit(this) }.start()
                    // finishAffinity closes this activity and every activity beneath it in the
                    // same task, while the exit-report thread runs on independently.
                    finishAffinity()
                }
                .setNegativeButton("Cancel", null)
                .show()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /** Active-profile chip, notices and VPN/WAN status — refreshed on every resume. */
    override fun onResume() {
        super.onResume()
        // refreshIfStale gets populateDiscovery as its callback, so the rails can be repainted
        // from there.
        Standalone.refreshIfStale(this) { populateDiscovery() }
        // Profiles are read as a JSON array string under "profiles", and the last chosen id as an
        // int under "last_profile", both from this preference file.
        val prefs = getSharedPreferences("pstv", MODE_PRIVATE)
        // A missing key parses as "[]" and yields no profiles; malformed JSON becomes null through
        // runCatching. Both leave the name empty.
        val profiles = runCatching { JSONArray(prefs.getString("profiles", "[]")) }.getOrNull()
        // Defaults to 0 when nothing has been saved.
        val lastId = prefs.getInt("last_profile", 0)
        // The last used profile, else the first one.
        var name = ""
        if (profiles != null) {
            for (i in 0 until profiles.length()) {
                val profile = profiles.getJSONObject(i)
                // Example: profiles [{id 1, "A"}, {id 3, "B"}] with lastId 3. Index 0 sets "A"
                // because name is still empty; index 1 matches, sets "B" and breaks. With lastId 7
                // nothing matches and "A" stays.
                if (profile.optInt("id") == lastId || name.isEmpty()) name = profile.optString("name")
                if (profile.optInt("id") == lastId) break
            }
        }
        // The chip hides whenever no name resolved, including when the matched profile's own name
        // is empty.
        findViewById<View?>(R.id.profileChip)?.visibility = if (name.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView?>(R.id.profileName)?.text = name

        // A null config counts as no notices.
        val notices = App.config?.notices ?: emptyList()
        val alertsBtn = findViewById<View?>(R.id.navAlerts)
        if (alertsBtn != null) {
            // Layouts with an alerts button show a dot instead of the notice line.
            findViewById<View?>(R.id.notice)?.visibility = View.GONE
            findViewById<View?>(R.id.alertsDot)?.visibility = if (notices.isEmpty()) View.GONE else View.VISIBLE
            // Reassigned on each resume; showAlerts reads the notices again at click time rather
            // than using this list.
            alertsBtn.setOnClickListener { showAlerts() }
        } else {
            val notice = findViewById<TextView?>(R.id.notice)
            val n = notices.firstOrNull()
            notice?.visibility = if (n == null) View.GONE else View.VISIBLE
            // Title and text are joined with two spaces and trimmed, so an empty title leaves just
            // the text; only the first notice appears.
            notice?.text = n?.let { "${it.title}  ${it.text}".trim() } ?: ""
        }
        refreshWanAndVpn()
    }

    private fun refreshWanAndVpn() {
        // One isUp reading drives the dot, the nav icon and the VPN label, so all three agree
        // within a refresh.
        val up = VpnManager.isUp(this)
        findViewById<View?>(R.id.vpnDot)?.let {
            it.visibility = if (up) View.VISIBLE else View.GONE
            it.setThemedBackground(R.drawable.vpn_dot_on)
        }
        findViewById<ImageView?>(R.id.navVpnIcon)?.setColorFilter(
            if (up) Th.c(0xFF37D67A.toInt()) else Th.c(0xFF94A3B8.toInt()))
        val wan = findViewById<TextView?>(R.id.wanStatus)
        val vpn = findViewById<TextView?>(R.id.vpnStatus)
        // Skips only the label updates and the WAN lookup when neither label exists; the dot and
        // icon above are already set.
        if (wan == null && vpn == null) return
        // Example: up with server "X" gives "VPN: On · X"; up with a blank server gives just "VPN:
        // On".
        vpn?.text = if (up) "VPN: On" +
            (if (VpnManager.currentServer.isNotBlank()) " · " + VpnManager.currentServer else "")
        else "VPN: Off"
        vpn?.setTextColor(if (up) Th.c(0xFF37D67A.toInt()) else Th.c(0xFF94A3B8.toInt()))
        wan?.text = "WAN IP: …"
        // Launched on the main dispatcher in a new scope, separate from lifecycleScope; the
        // one-argument overload receives the WAN label, which may be null.
        CoroutineScope(Dispatchers.Main).launch { refreshWanAndVpn(wan) }
    }

    private fun showAlerts() {
        // Notices are read when the button is pressed, so the dialog reflects the config at that
        // moment.
        val notices = App.config?.notices ?: emptyList()
        val dlg = Dialog(this)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.setContentView(R.layout.dialog_alerts)
        // A transparent window background lets the dialog layout's own background show without the
        // default frame.
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Each notice becomes its title and text on separate lines, trimmed, with a blank line
        // between notices.
        dlg.findViewById<TextView?>(R.id.alertsBody)?.text =
            if (notices.isEmpty()) "You're all caught up — no alerts right now."
            else notices.joinToString("\n\n") { "${it.title}\n${it.text}".trim() }
        dlg.findViewById<View?>(R.id.alertsClose)?.setOnClickListener { dlg.dismiss() }
        // 55 % of the screen width: a 1920 px wide display gives a 1056 px dialog, and the height
        // wraps the content.
        dlg.window?.setLayout((resources.displayMetrics.widthPixels * 0.55).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dlg.show()
        // Focus is requested after show() so the D-pad starts on the close button.
        dlg.findViewById<View?>(R.id.alertsClose)?.requestFocus()
    }

    /** Sports ticker, source picker, hero and "Coming Up" rail from the
     *  selected sports source. */
    private fun loadSports() {
        // Looked up once, before the coroutine. If the layout lacks it the ticker is skipped, but
        // the picker, hero and rail still render.
        val box = findViewById<android.widget.LinearLayout?>(R.id.sportsBox)
        lifecycleScope.launch {
            // Sources load on IO. Everything after withContext resumes on the main thread, so
            // views can be touched directly.
            val sources = withContext(Dispatchers.IO) { SportsSource.loadSources(this@HomeActivity) }
            val key = SportsSource.resolve(this@HomeActivity, sources)

            // Source picker — visible only when there is more than one source.
            findViewById<TextView?>(R.id.sportsSrc)?.let { src ->
                if (sources.size > 1) {
                    src.visibility = View.VISIBLE
                    // Falls back to "Source ▾" when the resolved key matches no source.
                    val label = sources.firstOrNull { it.key == key }?.label ?: "Source ▾"
                    src.text = label
                    src.setOnClickListener {
                        // The dialog lists labels in the same order as sources, so which indexes
                        // straight into sources; each pick starts a fresh load that rebuilds the
                        // ticker, hero and rail.
                        val labels = sources.map { it.label }.toTypedArray()
                        AlertDialog.Builder(this@HomeActivity)
                            .setTitle("Sports source")
                            .setItems(labels) { _, which ->
                                SportsSource.setKey(this@HomeActivity, sources[which].key)
                                // Reload with the newly saved key.
                                loadSports()
                            }
                            .show()
                    }
                } else {
                    src.visibility = View.GONE
                }
            }

            // Entries for the resolved key are loaded on IO after the picker is already set up.
            val evs = withContext(Dispatchers.IO) { SportsSource.load(this@HomeActivity, key) }

            // Ticker text strip; its heading hides when there are no events.
            if (box != null) {
                // Cleared first so a reload after a source change replaces the ticker instead of
                // appending to it.
                box.removeAllViews()
                findViewById<View?>(R.id.sportsHeader)?.visibility =
                    if (evs.isEmpty()) View.GONE else View.VISIBLE
                // At most 8 rows; a live row shows the "● LIVE" prefix in place of its time.
                evs.take(8).forEach { ev ->
                    box.addView(android.widget.TextView(this@HomeActivity).apply {
                        text = (if (ev.live) "● LIVE  " else "${ev.time}  ") + ev.title
                        setTextColor(if (ev.live) Th.c(0xFF5B9DF9.toInt()) else Th.c(0xFFF1F5F9.toInt()))
                        textSize = 14f
                        setPadding(0, 6, 0, 6)
                        maxLines = 1
                        ellipsize = android.text.TextUtils.TruncateAt.END
                    })
                }
            }

            // Render the hero with the top event.
            populateHero(evs)

            // Render the horizontal "Coming Up" rail.
            populateRail(evs)
        }
    }

    /** Hero panel: the configured Featured item if the layout shows it, else
     *  the first LIVE event, else the first event, else a welcome card. */
    private fun populateHero(evs: List<Ev>) {
        // Without a hero title view the layout has no hero, and nothing here changes.
        val title = findViewById<TextView?>(R.id.heroTitle) ?: return
        val kicker = findViewById<TextView?>(R.id.heroKicker)
        val tags = findViewById<TextView?>(R.id.heroTags)
        val watch = findViewById<View?>(R.id.heroWatch)
        val info = findViewById<View?>(R.id.heroInfo)
        val order = App.config?.railOrder ?: emptyList()
        // Featured wins only when the layout is empty or includes "featured".
        val f = App.config?.featured
        // Example: railOrder ["continue", "sports"] hides Featured even when one is configured,
        // while an empty order lets it show.
        if (f != null && (order.isEmpty() || "featured" in order)) {
            // Seconds since the epoch, the same unit as startTs, which is multiplied by 1000 for
            // Date below.
            val now = System.currentTimeMillis() / 1000L
            // Live means a positive start time that has already passed. With now 1000, a startTs
            // of 900 is live, 1200 shows "STARTS …", and 0 falls through to "FEATURED EVENT".
            val live = f.startTs in 1..now
            title.text = f.title
            kicker?.text = when {
                live -> "LIVE NOW · FEATURED"
                // The time uses the h:mm a pattern in the device locale and is uppercased, giving
                // e.g. "STARTS 7:30 PM · FEATURED".
                f.startTs > now -> "STARTS " + java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault()).format(java.util.Date(f.startTs * 1000L)).uppercase() + " · FEATURED"
                else -> "FEATURED EVENT"
            }
            tags?.text = listOf(f.category, f.label).filter { it.isNotBlank() }.joinToString("  ·  ")
            // Sports receives the label plus its alternates to tune.
            val labels = (listOf(f.label) + f.altLabels).filter { it.isNotBlank() }
            // Blank labels were dropped, so the list passed under "tune_labels" may be empty; Info
            // opens Sports without it.
            watch?.setOnClickListener {
                startActivity(Intent(this, SportsActivity::class.java)
                    .putStringArrayListExtra("tune_labels", ArrayList(labels)))
            }
            info?.setOnClickListener {
                startActivity(Intent(this, SportsActivity::class.java))
            }
            // The featured path ends here and the loaded entries are not used for the hero.
            return
        }
        // Prefers the first live entry, otherwise the first entry in list order.
        val top = (evs.firstOrNull { it.live } ?: evs.firstOrNull())
        if (top != null) {
            title.text = top.title
            kicker?.text = if (top.live) "LIVE NOW · SPORTS" else "TODAY · SPORTS"
            // "4K" is always the first tag; blank category or channel fields are skipped.
            tags?.text = listOf("4K", top.cat, top.ch).filter { it.isNotBlank() }.joinToString("  ·  ")
            watch?.setOnClickListener { startActivity(Intent(this, SportsActivity::class.java)) }
            info?.setOnClickListener { startActivity(Intent(this, SportsActivity::class.java)) }
        } else {
            // No events — fallback welcome card.
            title.text = "Live TV, Movies & Sports"
            kicker?.text = "WELCOME"
            tags?.text = "4K  ·  Movies  ·  Series  ·  Sports"
            watch?.setOnClickListener { startActivity(Intent(this, GuideActivity::class.java)) }
            info?.setOnClickListener { startActivity(Intent(this, MoviesActivity::class.java)) }
        }
    }

    /** Horizontal "Coming Up" rail — up to 14 events as focusable mini-cards.
     *  Tap → Sports Hub. */
    private fun populateRail(evs: List<Ev>) {
        // No rail view means nothing to render.
        val rail = findViewById<android.widget.LinearLayout?>(R.id.railBox) ?: return
        val railTitle = findViewById<View?>(R.id.railTitle)
        rail.removeAllViews()
        // The rail's wrapper follows the rail-order setting.
        val order = App.config?.railOrder ?: emptyList()
        // The wrapper, the rail's parent view, is hidden when "sports" is missing from a non-empty
        // order; the rail itself was already cleared above.
        val sportsOn = order.isEmpty() || "sports" in order
        (rail.parent as? View)?.visibility = if (sportsOn) View.VISIBLE else View.GONE
        // With no entries but sports enabled, the wrapper stays visible with an empty rail and a
        // hidden title.
        if (evs.isEmpty() || !sportsOn) {
            railTitle?.visibility = View.GONE
            return
        }
        railTitle?.visibility = View.VISIBLE
        val d = resources.displayMetrics.density
        val px = { v: Int -> (v * d).toInt() }
        val lift = android.animation.AnimatorInflater.loadStateListAnimator(this, R.animator.focus_lift)
        // At most 14 cards, each 230×122 dp plus margins.
        evs.take(14).forEach { ev ->
            // Mini-card — LIVE/time header, wrapping title, category.
            val card = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                layoutParams = android.widget.LinearLayout.LayoutParams(px(230), px(122)).apply {
                    rightMargin = px(14); topMargin = px(4); bottomMargin = px(8) }
                setThemedBackground(R.drawable.rail_card)
                setPadding(px(16), px(14), px(16), px(14)); isFocusable = true; isClickable = true
                stateListAnimator = lift.clone()   // an animator drives one view, so each card gets a copy
            }
            val kick = android.widget.TextView(this).apply {
                text = if (ev.live) "● LIVE" else ev.time
                setTextColor(if (ev.live) Th.c(0xFFF43F5E.toInt()) else Th.c(0xFF5B9DF9.toInt()))
                textSize = 13f; setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            val ttl = android.widget.TextView(this).apply {
                text = ev.title; setTextColor(Th.c(0xFFF1F5F9.toInt())); textSize = 16f
                maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END
                setPadding(0, px(8), 0, 0)
            }
            val sub = android.widget.TextView(this).apply {
                text = ev.cat; setTextColor(Th.c(0xFF8A93A6.toInt())); textSize = 12f
                setPadding(0, px(6), 0, 0); maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
            }
            card.addView(kick); card.addView(ttl); card.addView(sub)
            // Every card opens the same Sports screen, with no extras.
            card.setOnClickListener { startActivity(Intent(this, SportsActivity::class.java)) }
            rail.addView(card)
        }
    }

    /** Home discovery rails, in the configured rail order (or the default one). */
    private fun populateDiscovery() {
        // No rails container in the layout means no discovery rails.
        val box = findViewById<android.widget.LinearLayout?>(R.id.railsBox) ?: return
        val cfg = App.config
        // Unlike the hero and the "Coming Up" rail, where an empty order means everything is on,
        // here a missing or empty order means this fixed default list.
        val order = cfg?.railOrder?.takeIf { it.isNotEmpty() }
            ?: listOf("continue", "latest_movies", "new_episodes")
        // The config is captured now and handed to the coroutine; every call starts a separate
        // coroutine.
        lifecycleScope.launch { populateDiscoveryRails(order, box, cfg) }
    }

    /** Section title + horizontal card row. */
    internal fun addRail(box: android.widget.LinearLayout, title: String, cards: List<View>) {
        // Only appends and never clears, so rebuilding the same box requires emptying it first.
        val d = resources.displayMetrics.density
        box.addView(android.widget.TextView(this).apply {
            text = title; setTextColor(Th.c(0xFFF1F5F9.toInt())); textSize = 19f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, (8 * d).toInt(), 0, (12 * d).toInt())
        })
        box.addView(android.widget.HorizontalScrollView(this).apply {
            // Clipping is disabled on both the scroll view and the inner row, so a focused card
            // can grow past the row bounds.
            isHorizontalScrollBarEnabled = false; clipChildren = false; clipToPadding = false
            addView(android.widget.LinearLayout(this@HomeActivity).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                clipChildren = false; clipToPadding = false   // focus-scale cushion
                cards.forEach { addView(it) }
            })
        })
    }

    /** Generic poster card — art top, title, optional subtitle. */
    private fun posterCard(
        icon: String, label: String, sub: String, onClick: () -> Unit
    ): View {
        // The card is 140 dp wide with a 198 dp art area, and its height wraps to the text below.
        val d = resources.displayMetrics.density
        val px = { v: Int -> (v * d).toInt() }
        val root = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            layoutParams = android.widget.LinearLayout.LayoutParams(px(140), android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                rightMargin = px(14); topMargin = px(4); bottomMargin = px(16)
            }
            setThemedBackground(R.drawable.poster_cell)
            setPadding(px(4), px(4), px(4), px(6))
            isFocusable = true; isClickable = true
            // Loaded fresh for every card here, whereas the "Coming Up" rail clones one loaded
            // copy.
            stateListAnimator = android.animation.AnimatorInflater.loadStateListAnimator(this@HomeActivity, R.animator.focus_lift)
        }
        val thumb = android.widget.ImageView(this).apply {
            scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            layoutParams = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, px(198))
            setThemedBackground(R.drawable.poster_bg)
            // A blank icon sends no request, so the poster_bg background serves as the art.
            if (icon.isNotBlank()) {
                // Coil loads the image asynchronously into this view with a crossfade; the card is
                // returned before the image arrives.
                coil.Coil.imageLoader(context).enqueue(coil.request.ImageRequest.Builder(context).data(icon).target(this)
                    .apply { crossfade(true) }
                    .build())
            }
        }
        root.addView(thumb)
        root.addView(android.widget.TextView(this).apply {
            text = label; setTextColor(Th.c(0xFFF1F5F9.toInt())); textSize = 13f
            maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END
            setPadding(px(2), px(6), px(2), 0)
        })
        // The subtitle view exists only for a non-blank sub, so such cards are one line shorter.
        if (sub.isNotBlank()) root.addView(android.widget.TextView(this).apply {
            text = sub; setTextColor(Th.c(0xFF8A93A6.toInt())); textSize = 11f
            maxLines = 1; setPadding(px(2), px(2), px(2), 0)
        })
        root.setOnClickListener { onClick() }
        return root
    }

    /** VOD card: series open their series page, movies their detail page. */
    internal fun railCardVod(m: RailItem, kind: String, pl: Playlist): View =
        posterCard(m.icon, m.name, "") {
            // Any kind other than "series" opens the movie detail page; these cards never carry a
            // subtitle.
            if (kind == "series") startActivity(Intent(this, SeriesDetailActivity::class.java)
                .putExtra("playlist", pl.id).putExtra("series", m.id).putExtra("name", m.name))
            else startActivity(Intent(this, DetailActivity::class.java)
                .putExtra("playlist", pl.id).putExtra("vod", m.id).putExtra("name", m.name))
        }

    /** Continue Watching card — resume sheet on tap for positions > 5s,
     *  straight play otherwise. Series entries deep-link episode-aware into
     *  their series page. */
    internal fun railCardContinue(w: Watch.Item): View {
        // Example: position 125 gives mm 2 and ss 5, shown as "▸ 2:05"; at 5 or below there is no
        // subtitle and a tap starts from 0.
        val mm = w.position / 60
        val ss = w.position % 60
        val sub = if (w.position > 5) "▸ %d:%02d".format(mm, ss) else ""
        // The playlist is looked up only for series entries with an episode id. A null lookup
        // result sends the entry to the player like any other.
        val pl = if (w.type == "series" && w.epId.isNotBlank())
            RecentGroup.playlistFor(this, w.url) else null
        return posterCard(w.poster, w.title, sub) {
            // showResumeChoice receives two actions: the first reopens at the saved position, the
            // second at 0.
            if (w.position > 5) showResumeChoice(w.title, w.position,
                { openContinue(pl, w, w.position) },
                { openContinue(pl, w, 0) })
            else openContinue(pl, w, 0)
        }
    }

    /**
     * With a playlist, the series page opens with the episode id under "auto_ep" and the start
     * position. Without one, the player opens the stored url directly, with the w_ extras
     * describing the item.
     */
    private fun openContinue(pl: Playlist?, w: Watch.Item, pos: Int) {
        if (pl != null) startActivity(Intent(this, SeriesDetailActivity::class.java)
            .putExtra("playlist", pl.id).putExtra("series", w.itemId)
            .putExtra("name", w.title).putExtra("auto_ep", w.epId)
            .putExtra("resume", pos))
        else startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("url", w.url).putExtra("name", w.title)
            .putExtra("w_type", w.type).putExtra("w_id", w.itemId)
            .putExtra("w_ep", w.epId).putExtra("w_title", w.title)
            .putExtra("w_poster", w.poster).putExtra("resume", pos))
    }

    /**
     * Companion state lives as long as the process, so the flag resets only when the app process
     * is recreated.
     */
    companion object {
        // Once per process.
        private var updatePrompted = false
    }
}
