/*
 * Builds the settings screen from one shared preferences file, sets its sliders and toggle rows
 * from the stored values, and writes changes back either from each row's callback or from the Save
 * button. Each slider position maps to a stored value through a fixed offset or step, and the
 * companion helpers turn those values into label text. The device ID, version check, guide counts,
 * playlist expiry dates and parental PIN changes all run in lifecycleScope, and the shown blocking
 * calls run on Dispatchers.IO before their results are applied. The playlist list is rebuilt on
 * every resume, and expiry labels stay cached by playlist id across rebuilds.
 */
package io.garvotor.player

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate, which the lifecycle runs before onResume, so renderPlaylists finds it
     * set.
     */
    private lateinit var list: RecyclerView
    /**
     * Maps a playlist id to its finished expiry label; it lives as long as this activity, so later
     * rebuilds of the list reuse labels instead of fetching again.
     */
    private val expiry = HashMap<String, String>()
    override fun onCreate(b: Bundle?) { super.onCreate(b); setContentView(R.layout.activity_settings)
        // Every setting here shares the "pstv" file.
        val p = getSharedPreferences("pstv", MODE_PRIVATE)
        list = findViewById(R.id.playlists); list.layoutManager = LinearLayoutManager(this)
        // The new playlist appears on return because onResume reloads the list from Playlists.
        findViewById<Button>(R.id.addPlaylist).setOnClickListener { startActivity(Intent(this, LoginActivity::class.java).putExtra("add", true)) }
        findViewById<Button>(R.id.billingBtn).setOnClickListener { startActivity(Intent(this, BillingActivity::class.java)) }

        val timeout = findViewById<SeekBar>(R.id.timeout); val timeoutLabel = findViewById<TextView>(R.id.timeoutLabel)
        // The slider covers 1 to 15 seconds as progress 0 to 14; the default 4 sits at progress 3,
        // and Save writes progress + 1 back.
        val cur = p.getInt("ctrl_timeout", 4); timeout.max = 14; timeout.progress = cur - 1; render(timeoutLabel, cur)
        timeout.setOnSeekBarChangeListener(TimeoutSeekListener(p, timeoutLabel))
        val openLast = findViewById<Switch>(R.id.openLast)
        // Each toggle row writes its own key as soon as it changes; the boolean passed here only
        // applies while the key is unset.
        ToggleRow.bind(findViewById(R.id.openLastRow), openLast,
            findViewById(R.id.openLastState), p.getBoolean("open_last", false)) { on -> p.edit().putBoolean("open_last", on).apply() }
        ToggleRow.bind(findViewById(R.id.zapArrowsRow), findViewById(R.id.zapArrows),
            findViewById(R.id.zapArrowsState), p.getBoolean("zap_arrows", true)) { on -> p.edit().putBoolean("zap_arrows", on).apply() }
        ToggleRow.bind(findViewById(R.id.liveHlsRow), findViewById(R.id.liveHls),
            findViewById(R.id.liveHlsState), p.getBoolean("live_use_ts", false)) { on ->
            p.edit().putBoolean("live_use_ts", on).apply()
            // turning it off also resets the remembered HLS state
            if (!on) PlayerActivity.resetHlsMemory()
        }
        setupParental()
        ToggleRow.bind(findViewById(R.id.clearOnExitRow), findViewById(R.id.clearOnExit),
            findViewById(R.id.clearOnExitState), p.getBoolean("clear_cache_on_exit", false)) { on -> p.edit().putBoolean("clear_cache_on_exit", on).apply() }
        findViewById<Button>(R.id.clearCache).setOnClickListener { Session.clearCache(this); Toast.makeText(this, "Cache cleared", Toast.LENGTH_SHORT).show() }
        findViewById<Button>(R.id.clearFavs).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Clear all favorites for this profile?")
                .setPositiveButton("Clear") { _, _ ->
                    Favorites.clear(this)
                    Toast.makeText(this, "Favorites cleared", Toast.LENGTH_SHORT).show()
                }.setNegativeButton("Cancel", null).show()
        }
        findViewById<Button>(R.id.forceClose).setOnClickListener { Session.forceStop(this) }
        findViewById<Button>(R.id.logoutBtn).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Log out?")
                .setMessage("Signs out and clears your playlists, profiles and favorites on this device.")
                .setPositiveButton("Log out") { _, _ -> Session.logout(this) }
                .setNegativeButton("Cancel", null).show()
        }
        val buffer = findViewById<SeekBar>(R.id.buffer); val bufferLabel = findViewById<TextView>(R.id.bufferLabel)
        // The buffer slider covers 5 to 60 seconds as progress 0 to 55; the default 20 sits at
        // progress 15, and Save writes progress + 5.
        val curBuf = p.getInt("buffer_secs", 20); buffer.max = 55; buffer.progress = curBuf - 5; renderBuf(bufferLabel, curBuf)
        buffer.setOnSeekBarChangeListener(BufferSeekListener(p, bufferLabel))
        // start buffer: slider steps of 250 ms from 500 ms
        val startbuf = findViewById<SeekBar>(R.id.startbuf); val startbufLabel = findViewById<TextView>(R.id.startbufLabel)
        // Integer division rounds down to a step, so a stored 2600 shows at progress 8 and is
        // saved back as startMs(8) = 2500; values beyond 500 to 5000 ms are clamped to the ends.
        val curStart = p.getInt("startbuf_ms", 2500); startbuf.max = 18; startbuf.progress = ((curStart - 500) / 250).coerceIn(0, 18); renderStart(startbufLabel, curStart)
        startbuf.setOnSeekBarChangeListener(StartBufferSeekListener(p, startbufLabel))
        // Save writes all three slider values and open_last together; the toggle rows have already
        // written their keys on change.
        findViewById<Button>(R.id.saveSettings).setOnClickListener { p.edit().putInt("ctrl_timeout", timeout.progress + 1).putInt("buffer_secs", buffer.progress + 5).putInt("startbuf_ms", startMs(startbuf.progress)).putBoolean("open_last", openLast.isChecked).apply(); Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show() }
        // -------- EPG --------
        val epgLabel = findViewById<TextView>(R.id.epgLabel); val updateEpg = findViewById<Button>(R.id.updateEpg)
        // multi-line: one line per playlist profile
        epgLabel.maxLines = 20
        epgLabel.isSingleLine = false
        // Run once when the screen opens; the count is fetched inside lifecycleScope so it is
        // dropped if the activity is destroyed first.
        fun showCount() { lifecycleScope.launch { onCreateShowCount(epgLabel) } }
        showCount()
        // The button is disabled before the coroutine starts, so a second tap cannot start another
        // update while the first runs.
        updateEpg.setOnClickListener { updateEpg.isEnabled = false; updateEpg.text = "Updating…"; lifecycleScope.launch { updateEpgCounts(updateEpg, epgLabel) } }
        // -------- Device ID --------
        // the local code shows at once; a fetched code replaces it when one comes back
        val deviceIdLabel = findViewById<TextView>(R.id.deviceIdLabel)
        // A blank code shows the connect hint instead of an empty ID.
        fun showDeviceId(c: String) { deviceIdLabel.text = if (c.isNotBlank()) "Device ID  ·  $c" else "Device ID  ·  (connect to the internet)" }
        showDeviceId(DeviceId.code(this))
        // A null result keeps the local code on screen; a non-null one replaces it on the main
        // thread after the IO call returns.
        lifecycleScope.launch { val c = withContext(Dispatchers.IO) { registerDevice() }; if (c != null) showDeviceId(c) }
        // -------- app version + update --------
        val appVerLabel = findViewById<TextView>(R.id.appVerLabel)
        val updateApp = findViewById<Button>(R.id.updateApp)
        // Null until the first check finishes, and stays null when that check returns nothing;
        // renderVer and the button handler both read it.
        var latest: Updater.Latest? = null
        fun renderVer() {
            // Copied to a local so the smart cast holds for the code comparisons below.
            val l = latest
            val head = "Version ${BuildConfig.VERSION_NAME}"
            appVerLabel.text = head + when {
                l == null -> ""
                // Only a strictly higher version code counts as an update; an equal or lower one
                // reads as up to date.
                l.code > BuildConfig.VERSION_CODE -> "  ·  update available: ${l.name}"
                else -> "  ·  up to date"
            }
            // Re-enables the button after a download or failed download, since the button handler
            // disables it.
            updateApp.isEnabled = true
            updateApp.text = if (l != null && l.code > BuildConfig.VERSION_CODE) "⬇  Install ${l.name}" else "↻  Check for Update"
        }
        fun checkVer() {
            appVerLabel.text = "Version ${BuildConfig.VERSION_NAME}  ·  checking…"
            // The label shows "checking…" until the fetch returns; renderVer then replaces the
            // whole text.
            lifecycleScope.launch { latest = withContext(Dispatchers.IO) { fetchLatestVersion() }; renderVer() }
        }
        // open the licenses screen
        findViewById<Button>(R.id.licensesBtn).setOnClickListener { startActivity(Intent(this, LicensesActivity::class.java)) }
        checkVer()
        updateApp.setOnClickListener {
            val l = latest
            // With a newer version known the tap installs it; otherwise the tap runs a fresh
            // check.
            if (l != null && l.code > BuildConfig.VERSION_CODE) {
                updateApp.isEnabled = false; updateApp.text = "Downloading… 0%"
                // The first callback updates the percentage. The second restores the label and
                // button and shows the error message; the third restores them after the download.
                Updater.downloadAndInstall(this, { pct -> updateApp.text = "Downloading… $pct%" }, { msg ->
                    renderVer()
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                }) { renderVer() }
            } else checkVer()
        }
    }
    // -------------- parental controls (portal-backed PIN) --------------
    private fun setupParental() {
        // Reads the same "pstv" file that onCreate uses.
        val p = getSharedPreferences("pstv", MODE_PRIVATE)
        val row = findViewById<View>(R.id.parentalRow)
        val sw = findViewById<Switch>(R.id.parental)
        val state = findViewById<TextView>(R.id.parentalState)
        val changePin = findViewById<Button>(R.id.changePin)
        // Read once here, so the handlers below use the account that was stored when the screen
        // was built.
        val email = p.getString("portal_email", "") ?: ""; val pass = p.getString("portal_pass", "") ?: ""
        fun render() = setupParentalRender(sw, state, changePin)
        // local-PIN variants through Standalone; not attached to any view
        fun toggleStandalonePin() {
            if (!Parental.on) askNewPin { pin -> Standalone.setPin(this, pin); render(); toast("Parental controls ON — adult content hidden") }
            else askPin("Enter your PIN to turn parental controls off") { cur ->
                toast(if (!Parental.checkPin(this, cur)) "Wrong PIN" else { Standalone.clearPin(this); render(); "Parental controls OFF" }) }
        }
        fun changeStandalonePin() {
            askPin("Enter your current PIN") { cur -> if (!Parental.checkPin(this, cur)) toast("Wrong PIN") else askNewPin { pin -> Standalone.setPin(this, pin); render(); toast("PIN changed") } }
        }
        // The switch and PIN button reflect the current state even when no account is stored and
        // the row only shows a hint.
        render()
        // Without a portal email the row shows a hint and changePin gets no handler, so the later
        // handlers are never attached.
        if (email.isBlank()) { row.setOnClickListener { toast("Sign in with your portal account to use parental controls") }; return }
        // the whole row is the click target
        row.setOnClickListener { if (!Parental.on) askNewPin { pin -> submitParental(email, pass, sw, state, changePin, "set", pin, "", "Parental controls ON — adult content hidden") }
            else askPin("Enter your PIN to turn parental controls off") { cur -> if (!Parental.checkPin(this, cur)) toast("Wrong PIN") else submitParental(email, pass, sw, state, changePin, "off", "", cur, "Parental controls OFF") } }
        // The current PIN is checked on the device first, and only then is it sent with the new
        // PIN as a "set" request.
        changePin.setOnClickListener { askPin("Enter your current PIN") { cur -> if (!Parental.checkPin(this, cur)) toast("Wrong PIN") else askNewPin { pin -> submitParental(email, pass, sw, state, changePin, "set", pin, cur, "PIN changed") } } }
    }
    /**
     * Returns the launched Job; the request and the redraw of the switch, state and button happen
     * in setupParentalSubmit.
     */
    private fun submitParental(email: String, pass: String, sw: Switch, state: TextView, changePin: Button, action: String, pin: String, currentPin: String, done: String) = lifecycleScope.launch {
        setupParentalSubmit(done, email, pass, action, pin, currentPin, sw, state, changePin)
    }
    /**
     * Numeric password input, with the filter stopping typing after 4 characters.
     */
    private fun pinField(): EditText = Th.newEditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; filters = arrayOf(InputFilter.LengthFilter(4)); hint = "4-digit PIN" }
    /**
     * Passes the raw text without checking its format; the callers decide with Parental.checkPin.
     */
    private fun askPin(title: String, onPin: (String) -> Unit) { val f = pinField(); AlertDialog.Builder(this).setTitle(title).setView(f).setPositiveButton("OK") { _, _ -> onPin(f.text.toString()) }.setNegativeButton("Cancel", null).show() }
    /**
     * The dialog closes on Save even when a check fails. For example "123" gives "PIN must be 4
     * digits", "1234" against "1243" gives "PINs don't match", and the user has to open it again.
     */
    private fun askNewPin(onPin: (String) -> Unit) { val f1 = pinField(); val f2 = pinField(); f2.hint = "Repeat PIN"; val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0); addView(f1); addView(f2) }; AlertDialog.Builder(this).setTitle("Set a 4-digit PIN").setView(box).setPositiveButton("Save") { _, _ -> val a = f1.text.toString(); val b = f2.text.toString(); when { !a.matches(Regex("\\d{4}")) -> toast("PIN must be 4 digits"); a != b -> toast("PINs don't match"); else -> onPin(a) } }.setNegativeButton("Cancel", null).show() }
    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * Reloads on every resume, so changes made in LoginActivity or elsewhere show when the user
     * comes back.
     */
    override fun onResume() { super.onResume(); renderPlaylists() }
    fun renderPlaylists() { val pls = Playlists.load(this)
        // The first callback saves a playlist's enabled flag at once; the second confirms before
        // launching the removal.
        val adapter = PlaylistAdapter(pls, expiry, { p, on -> p.enabled = on; Playlists.update(this, p) }) { p ->
            AlertDialog.Builder(this).setTitle("Remove ${p.serverName}?").setMessage("Remove this playlist from this TV and its saved account backup? Services supplied by your account or provider can return when you sign in again.").setNegativeButton("Cancel", null).setPositiveButton("Remove") { _, _ -> lifecycleScope.launch { removePlaylist(p) } }.show() }
        list.adapter = adapter
        // Only ids without a cached label are fetched. The expiry is in seconds, so it is
        // multiplied by 1000 for Date, and 0 or less reads as "No expiry date". The result is
        // written on the main thread, and then the row at that index is redrawn.
        pls.forEachIndexed { i, p -> if (!expiry.containsKey(p.id)) lifecycleScope.launch { val exp = withContext(Dispatchers.IO) { p.playlistExpDate() }; expiry[p.id] = if (exp > 0) "Expires " + SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(exp * 1000)) else "No expiry date"; adapter.notifyItemChanged(i) } } }
    // The row and label helpers, shared with the slider listeners and the guide and parental helpers.
    companion object {
        fun render(timeoutLabel: TextView, v: Int) { timeoutLabel.text = "Hide menu bar after: ${v}s" }
        fun renderBuf(bufferLabel: TextView, v: Int) { bufferLabel.text = "Buffer (anti-buffering): ${v}s" }
        /**
         * Inverse of the progress mapping in onCreate: progress 8 gives 8 * 250 + 500 = 2500 ms,
         * and progress 18 gives 5000 ms.
         */
        fun startMs(p: Int) = p * 250 + 500
        /**
         * Shows milliseconds as seconds with two decimals, so 2500 reads "2.50s", with the decimal
         * mark following the default locale.
         */
        fun renderStart(startbufLabel: TextView, ms: Int) { startbufLabel.text = "Start buffer (lower = faster start): " + String.format("%.2fs", ms / 1000.0) }
        /**
         * Each triple is a profile name, its channel count (null when its update failed) and the
         * number of channels tagged for the guide.
         */
        fun renderCounts(epgLabel: TextView, c: List<Triple<String, Int?, Int?>>) {
            // When every profile's count is null, nothing has been cached, so one hint replaces
            // the per-profile lines.
            if (c.isEmpty() || c.all { it.second == null }) { epgLabel.text = "No channels cached yet — tap Update"; return }
            // Null counts add as 0. For ("A", 100, 40) and ("B", null, null), total is 100 and epg
            // is 40.
            val total = c.sumOf { it.second ?: 0 }; val epg = c.sumOf { it.third ?: 0 }
            val lines = c.joinToString("\n") { (name, ch, n) ->
                when {
                    // Checked in order: a failed update first, then an empty profile, then zero
                    // tagged channels, and otherwise the full "n of ch" line.
                    ch == null -> "$name:   ⚠ update failed"
                    ch == 0 -> "$name:   ⚠ no channels"
                    (n ?: 0) == 0 -> "$name:   ⚠ 0 channels tagged for guide  (of ${"%,d".format(ch)})"
                    else -> "$name:   ${"%,d".format(n)} of ${"%,d".format(ch)} channels tagged for guide"
                }
            }
            // The total line appears only when there are two or more profiles; with one profile it
            // would repeat that profile's own line.
            val totalLine = if (c.size > 1) "\nTotal:   ${"%,d".format(epg)} of ${"%,d".format(total)} channels tagged for guide" else ""
            epgLabel.text = lines + totalLine + "\n\n“Tagged for guide” means the provider gave the channel a guide ID — the actual listings still depend on the provider filling them in."
        }
        /**
         * The change-PIN button is shown only while parental controls are on, since changing the
         * PIN needs the current one.
         */
        fun setupParentalRender(sw: Switch, state: TextView, changePin: Button) { sw.isChecked = Parental.on; ToggleRow.render(state, Parental.on)
            changePin.visibility = if (Parental.on) View.VISIBLE else View.GONE }
    }
}
