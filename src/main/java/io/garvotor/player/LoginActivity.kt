/*
 * The login screen signs the user in one of two ways and stores the resulting playlists. Account
 * mode sends email and password to PortalApi, then merges the returned playlists into the
 * Playlists store and saves the profile data in two preference files. Playlist mode checks the
 * credentials with Xtream against the server picked in the spinner, then adds one playlist. The
 * local portalMode flag is set by the tab buttons and applied by applyMode, and the sign-in click
 * reads it to choose a path. Both paths report problems through showLoginError, and on success
 * they open HomeActivity, or just finish when the "add" extra is set.
 */
package io.garvotor.player

import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class LoginActivity : AppCompatActivity() {

    /**
     * All views and handlers are wired here, and the click handlers capture these local views and
     * the portalMode variable.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Without App.config the activity finishes and returns before any view is wired, because
        // the server list comes from cfg.
        val cfg = App.config ?: run { finish(); return }
        // Brand logo
        findViewById<ImageView>(R.id.brand)?.applyBrandLogo()
        findViewById<TextView>(R.id.versionLabel).text = "v${BuildConfig.VERSION_NAME}  (build ${BuildConfig.VERSION_CODE})"

        // Show the cached device ID, then register in the background and show the returned ID.
        val devIdLabel = findViewById<TextView>(R.id.deviceIdLogin)
        // A blank code leaves the label untouched, so it stays hidden until a non-blank ID
        // arrives.
        fun showDevId(c: String) { if (c.isNotBlank()) { devIdLabel.text = "Device ID  ·  $c"; devIdLabel.visibility = View.VISIBLE } }
        showDevId(DeviceId.code(this))
        // The cached code is shown at once; register runs on the IO dispatcher, and a null result
        // keeps the cached text on screen.
        lifecycleScope.launch {
            val id = withContext(Dispatchers.IO) { DeviceId.register(this@LoginActivity) }
            if (id != null) showDevId(id)
        }
        findViewById<TextView>(R.id.devBadge).visibility = View.GONE

        val tabAccount = findViewById<Button>(R.id.tabAccount)
        val tabPlaylist = findViewById<Button>(R.id.tabPlaylist)
        val spinner = findViewById<Spinner>(R.id.serverSpinner)
        val serverLabel = findViewById<TextView>(R.id.serverLabel)
        val username = findViewById<EditText>(R.id.username)
        val modeHint = findViewById<TextView>(R.id.modeHint)
        val password = findViewById<EditText>(R.id.password)
        // Server-address input for the manual "other server" option; hidden by default.
        val otherServerField = EditText(this).apply {
            hint = "Server address — e.g. https://tv.example"
            setSingleLine(); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setBackgroundResource(R.drawable.field_bg_dark)
            setTextColor(username.currentTextColor); setHintTextColor(username.currentHintTextColor)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, username.textSize)
            setPadding(username.paddingLeft, username.paddingTop, username.paddingRight, username.paddingBottom)
            // A generated ID is needed because username.nextFocusUpId refers to this field by its
            // ID.
            id = View.generateViewId()
            // D-pad / IME focus moves on to the username field.
            nextFocusDownId = R.id.username; nextFocusForwardId = R.id.username
            imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_NEXT
            visibility = View.GONE
        }
        // Manual server entry is off: the spinner lists only the configured servers.
        val devOther = false
        // Only the names go to the adapter, so spinner position i stands for cfg.servers[i], which
        // the server lookup during sign-in relies on.
        val items = cfg.servers.map { it.name } + emptyList<String>()
        val adapter = ServerSpinnerAdapter(this, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        // Example: with 3 configured servers otherIdx is 3, one past the last listed position, 2.
        val otherIdx = cfg.servers.size // position of the manual-entry option
        // Shows the server-address field (hiding the mode hint) and links focus to it while shown.
        fun otherShown(on: Boolean) {
            otherServerField.visibility = if (on) View.VISIBLE else View.GONE
            modeHint?.visibility = if (on) View.GONE else View.VISIBLE
            // -1 removes the explicit up-focus link, leaving D-pad focus from the username field
            // to the default search.
            username.nextFocusUpId = if (on) otherServerField.id else -1
        }
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // The field is shown only when manual entry is enabled, the extra position is
                // selected and the spinner itself is visible.
                otherShown(devOther && pos == otherIdx && spinner.visibility == View.VISIBLE)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        val error = findViewById<TextView>(R.id.error)
        val signIn = findViewById<Button>(R.id.signIn)

        // This is shared state for applyMode, both tab listeners and the sign-in click; true means
        // My Account, false means Playlist Login.
        var portalMode = true
        // Every change to portalMode must be followed by a call to this, because it is the only
        // place the tabs, hint texts and server picker are brought in line with the flag.
        fun applyMode() {
            val onTx = if (Th.active) Th.onColor(Th.c(0xFF5B9DF9.toInt(), Th.Role.TABS)) else Th.c(0xFF06121F.toInt())
            val offTx = Th.c(0xFF94A3B8.toInt())
            tabAccount.setThemedBackground(if (portalMode) R.drawable.tab_selected else R.drawable.tab_unselected)
            tabPlaylist.setThemedBackground(if (portalMode) R.drawable.tab_unselected else R.drawable.tab_selected)
            tabAccount.setTextColor(if (portalMode) onTx else offTx)
            tabPlaylist.setTextColor(if (portalMode) offTx else onTx)
            tabAccount.setTypeface(null, if (portalMode) Typeface.BOLD else Typeface.NORMAL)
            tabPlaylist.setTypeface(null, if (!portalMode) Typeface.BOLD else Typeface.NORMAL)
            // The server picker exists only in playlist mode, and its label copies the spinner's
            // visibility.
            spinner.visibility = if (portalMode) View.GONE else View.VISIBLE
            serverLabel.visibility = spinner.visibility
            // This is re-evaluated on each switch, because leaving playlist mode hides the spinner
            // and must hide the address field too.
            otherShown(!portalMode && devOther && spinner.selectedItemPosition == otherIdx)
            username.hint = if (portalMode) "Email" else "Username"
            modeHint.text = if (portalMode)
                "My Account — sign in with your account email & password"
            else
                "Playlist Login — use your subscription username & password"
        }
        tabAccount.setOnClickListener { portalMode = true; applyMode() }
        tabPlaylist.setOnClickListener { portalMode = false; applyMode() }
        // The first call styles the screen for the initial account mode.
        applyMode()

        // Password show/hide; the typeface is reset so the field keeps the default font.
        findViewById<CheckBox>(R.id.showPass).setOnCheckedChangeListener { _, checked ->
            password.inputType =
                InputType.TYPE_CLASS_TEXT or
                (if (checked) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                 else InputType.TYPE_TEXT_VARIATION_PASSWORD)
            password.typeface = Typeface.DEFAULT
            // This puts the cursor back at the end of the text after the input type changes.
            password.setSelection(password.text.length)
        }

        // Prefill remembered credentials
        val p = getSharedPreferences("", MODE_PRIVATE)
        // These keys are written only after a successful playlist login, and missing keys prefill
        // empty text.
        username.setText(p.getString("user", ""))
        password.setText(p.getString("pass", ""))

        // ---------- sign in (My Account / Playlist Login) ----------
        signIn.setOnClickListener {
            // Both values are trimmed, so whitespace-only input counts as empty and the trimmed
            // password is what gets sent.
            val u = username.text.toString().trim()
            val pw = password.text.toString().trim()
            if (u.isEmpty() || pw.isEmpty()) {
                error.text = "Enter your username and password"
                showLoginError(error)
                return@setOnClickListener
            }
            // The account branch always ends with return@setOnClickListener, so the playlist code
            // below runs only in playlist mode.
            if (portalMode) {
                // The button stays disabled while the request runs, so repeated taps don't start a
                // second login, and it is re-enabled before the result is checked.
                signIn.isEnabled = false; signIn.text = "Signing in…"; error.visibility = View.GONE
                lifecycleScope.launch {
                    val r = withContext(Dispatchers.IO) { PortalApi.login(u, pw) }
                    signIn.isEnabled = true; signIn.text = "Sign In"
                    if (!r.ok) {
                        // When the result carries no error text, a generic message is shown
                        // instead.
                        error.text = r.error ?: "Sign-in failed"
                        showLoginError(error)
                        return@launch
                    }
                    if (r.playlists.isEmpty()) {
                        error.text = "No active TV services on this account"
                        showLoginError(error)
                        return@launch
                    }
                    // Match existing playlists by server URL plus username or name, so a
                    // re-login doesn't add duplicates.
                    val existing = Playlists.load(this@LoginActivity)
                    for (pl in r.playlists) {
                        val already = existing.firstOrNull { it.serverUrl == pl.server.trimEnd('/') && (it.username == pl.username || it.serverName == pl.name) }
                        if (already != null) {
                            // Refresh the existing entry only when its name or credentials
                            // changed, and clear the channel cache then.
                            if (already.serverName != pl.name || already.username != pl.username || already.password != pl.password) {
                                Playlists.update(this@LoginActivity, already.copy(serverName = pl.name, username = pl.username, password = pl.password))
                                ChannelCache.clearAll(this@LoginActivity)
                            }
                            continue
                        }
                        // A new entry gets a random UUID and the slash-trimmed server URL.
                        Playlists.add(this@LoginActivity, Playlist(
                            UUID.randomUUID().toString(), pl.name,
                            pl.server.trimEnd('/'), pl.username, pl.password))
                    }
                    // Cache the profile list.
                    val profs = JSONArray()
                    // Each profile becomes a JSON object holding its id and name, and the whole
                    // array is stored as one string under "profiles".
                    for (pr in r.profiles) profs.put(JSONObject()
                        .put("", pr.id).put("name", pr.name))
                    val pedit = p.edit().putString("portal_email", u).putString("portal_pass", pw).putString("portal_name", r.name).putString("profiles", profs.toString())
                    // Keep the last used profile, defaulting to the first one.
                    pedit.putInt("last_profile", p.getInt("last_profile", r.profiles.firstOrNull()?.id ?: 0)).apply()
                    Account.saveProfiles(this@LoginActivity, r.profiles)
                    // The same account fields go into the "pstv" file as well, and each file keeps
                    // its own last_profile, defaulted the same way.
                    val sp = getSharedPreferences("pstv", MODE_PRIVATE)
                    sp.edit().putString("portal_email", u).putString("portal_pass", pw).putString("portal_name", r.name)
                        .putInt("last_profile", sp.getInt("last_profile", r.profiles.firstOrNull()?.id ?: 0)).apply()
                    // Sync the playlists to the saved-playlist store; failures are ignored.
                    withContext(Dispatchers.IO) {
                        // Any exception from the sync is swallowed, so the screen still goes on to
                        // navigate.
                        runCatching { SavedPlaylists.sync(this@LoginActivity, r.playlists) }
                    }
                    if (intent.getBooleanExtra("add", false)) {
                        // Opened only to add playlists: return to the caller.
                        finish(); return@launch
                    }
                    // The activity finishes after starting Home, so Back does not return to the
                    // login screen.
                    startActivity(Intent(this@LoginActivity, HomeActivity::class.java)); finish()
                }
                return@setOnClickListener
            }

            val server = if (devOther && spinner.selectedItemPosition == otherIdx) {
                val raw = otherServerField.text.toString().trim().trimEnd('/')
                if (raw.isEmpty()) { error.text = "Type the server address"; showLoginError(error); return@setOnClickListener }
                val withScheme = if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) raw else "http://$raw"
                Server(withScheme.substringAfter("://").substringBefore("/").substringBefore(":"), withScheme)
            } else {
                // If the selected position has no configured server, such as -1, the click does
                // nothing and shows no error.
                cfg.servers.getOrNull(spinner.selectedItemPosition) ?: return@setOnClickListener
            }
            signIn.isEnabled = false; signIn.text = "Signing in…"; error.visibility = View.GONE

            // Trailing slashes are trimmed so the stored URL and the lookup after saving compare
            // equal.
            val cleanUrl = server.url.trimEnd('/')

            // Playlist login: validate the credentials against the selected server, then save
            // the connection as a playlist.
            lifecycleScope.launch {
                val xt = Xtream(cleanUrl, u, pw)
                // A null result means the credentials were accepted; any other value is the
                // message to show, and a thrown exception becomes "Could not reach the server".
                val err = withContext(Dispatchers.IO) {
                    runCatching { xt.authenticate() }.getOrElse { "Could not reach the server" }
                }
                    signIn.isEnabled = true; signIn.text = "Sign In"
                    if (err == null) {
                        Playlists.add(this@LoginActivity, Playlist(
                            UUID.randomUUID().toString(), server.name,
                            cleanUrl, u, pw,
                            skey = server.key))
                        // Only playlist login stores these keys, which prefill the fields next
                        // time.
                        p.edit().putString("user", u).putString("pass", pw).apply()
                        // Push the new playlist to the saved-playlist store.
                        Playlists.load(this@LoginActivity).firstOrNull { it.serverUrl == cleanUrl && it.username == u }
                            ?.let { SavedPlaylists.push(this@LoginActivity, it) }
                        if (intent.getBooleanExtra("add", false)) {
                            finish(); return@launch    // opened only to add a playlist
                        }
                        startActivity(Intent(this@LoginActivity, HomeActivity::class.java)); finish()
                        return@launch
                    }
                    error.text = err
                    showLoginError(error)
            }
        }
    }

    // Show the error and scroll it into view once it has been laid out.
    private fun showLoginError(error: TextView) {
        // The error is made visible first so that it takes part in layout and gets a size.
        error.visibility = View.VISIBLE
        fun reveal() =
            error.requestRectangleOnScreen(Rect(0, 0, error.width, error.height), false)
        // Its width and height are current only when it is laid out and no layout is pending;
        // otherwise the scroll waits for the next layout pass.
        if (error.isLaidOut && !error.isLayoutRequested) reveal()
        else error.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, orr: Int, ob: Int) {
                // The listener removes itself, so each call scrolls at most once.
                v.removeOnLayoutChangeListener(this); reveal()
            }
        })
    }

    /**
     * Polls while the scope is active: whenever the screen is resumed it re-registers the device
     * and, once a playlist exists, opens Home. Waits 6 s between the first ticks, 15 s from the
     * 30th on, and stops after 600 ticks.
     */
    private suspend fun watchForProviderPlaylists(scope: CoroutineScope) {
        var ticks = 0
        // The post-increment gives 600 loop passes, with ticks running from 1 to 600 inside the
        // body.
        while (scope.isActive && ticks++ < 600) {
            // Passes 1–29 wait 6 s and passes 30–600 wait 15 s, so a full run waits 174 + 8565 =
            // 8739 s, about 2.4 hours.
            delay(if (ticks < 30) 6_000L else 15_000L)
            // While the screen is not resumed the pass does nothing, but it still uses up one
            // tick.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // Registration failures are ignored, and the playlist check below still runs.
                withContext(Dispatchers.IO) { runCatching { DeviceId.register(this@LoginActivity) } }
                if (Playlists.load(this@LoginActivity).isNotEmpty()) {
                    Toast.makeText(this@LoginActivity, "Signed in by your provider", Toast.LENGTH_LONG).show()
                    // The return ends the loop as soon as Home has been started.
                    startActivity(Intent(this@LoginActivity, HomeActivity::class.java)); finish(); return
                }
            }
        }
    }
}
