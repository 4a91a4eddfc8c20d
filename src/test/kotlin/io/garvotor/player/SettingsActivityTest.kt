package io.garvotor.player

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import io.garvotor.player.stubs.Portal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Dialog and toast helpers shared by the Settings and Profiles tests. */
object Ui {
    /**
     * The cast throws if no dialog has been shown or the latest one is not an AlertDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Idling after the click lets work the button posts run before the next step, such as a
     * follow-up dialog or a toast.
     */
    fun press() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Walks the view tree depth first, so fields come back in layout order.
     */
    fun edits(v: View): List<EditText> = when (v) { is EditText -> listOf(v); is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }; else -> emptyList() }
    /**
     * Pairs fields with texts in order. Surplus fields stay untouched and surplus texts are
     * dropped. For example, type("1234", "1234") fills the PIN field and its confirmation.
     */
    fun type(vararg text: String) { edits(dialog().window!!.decorView).zip(text).forEach { (e, t) -> e.setText(t) } }
    fun toast() = ShadowToast.getTextOfLatestToast()
}

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs get() = ctx.getSharedPreferences("pstv", 0)

    @Before fun signIn() { portalSignIn("anna@example.com", "anna-pass") }

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun <T : View> SettingsActivity.v(id: Int): T = findViewById(id)
    /**
     * RecyclerView binds rows after layout, so this waits until more than i rows exist before
     * returning row i.
     */
    private fun SettingsActivity.row(i: Int): View { val l = v<RecyclerView>(R.id.playlists); waitFor("playlist rows") { l.childCount > i }; return l.getChildAt(i) }

    @Test fun slidersAndSaveStoreWhatThePlayerReads() {
        val a = open()
        // The buffer label reads progress plus 5 seconds, so 40 shows 45s. Start buffer maps to
        // 500 + 250 × progress ms, so 2 gives 1000 ms, which shows as 1.00s.
        a.v<SeekBar>(R.id.buffer).progress = 40
        a.v<SeekBar>(R.id.startbuf).progress = 2
        assertEquals("Buffer (anti-buffering): 45s", a.v<TextView>(R.id.bufferLabel).text)
        assertEquals("Start buffer (lower = faster start): 1.00s", a.v<TextView>(R.id.startbufLabel).text)
        a.v<View>(R.id.zapArrowsRow).performClick()
        assertFalse(prefs.getBoolean("zap_arrows", true))
        // The stored values are removed before Save, so what is checked afterwards must have been
        // written by Save itself.
        prefs.edit().remove("buffer_secs").remove("startbuf_ms").commit()
        a.v<Button>(R.id.saveSettings).performClick()
        assertEquals("Settings saved", Ui.toast())
        // The control timeout is saved as 4 without being touched.
        assertEquals(45, prefs.getInt("buffer_secs", 0)); assertEquals(1000, prefs.getInt("startbuf_ms", 0)); assertEquals(4, prefs.getInt("ctrl_timeout", 0))
        // The timeout slider stores progress + 1 seconds, so 9 gives the 10_000 ms the player
        // reads, with no Save needed.
        a.v<SeekBar>(R.id.timeout).progress = 9
        val player = Robolectric.buildActivity(PlayerActivity::class.java, Intent(ctx, PlayerActivity::class.java).putExtra("url", "http://iptv.example:8080/live/anna/anna-line/101.ts")).setup().get()
        assertEquals(10_000, player.findViewById<androidx.media3.ui.PlayerView>(R.id.playerView).controllerShowTimeoutMs)
    }

    @Test fun storedValuesSitOnTheSlidersAndOutOfRangeStartBufferIsKept() {
        prefs.edit().putInt("ctrl_timeout", 15).putInt("buffer_secs", 5).putInt("startbuf_ms", 6000).commit()
        val a = open()
        // Stored values go back onto the sliders through the same offsets: timeout 15 gives
        // progress 14, and buffer 5 gives progress 0.
        assertEquals(14, a.v<SeekBar>(R.id.timeout).progress); assertEquals(0, a.v<SeekBar>(R.id.buffer).progress)
        // 6000 ms is above the slider's top (18, which is 5000 ms). The slider sits at 18, but the
        // label and the stored value keep 6000.
        assertEquals(18, a.v<SeekBar>(R.id.startbuf).progress)
        assertEquals("Start buffer (lower = faster start): 6.00s", a.v<TextView>(R.id.startbufLabel).text)
        assertEquals(6000, prefs.getInt("startbuf_ms", 0))
        // Worked values of 500 + 250 × progress: 0 gives 500, 8 gives 2500, and 18 gives 5000.
        assertEquals(listOf(500, 2500, 5000), listOf(0, 8, 18).map { SettingsActivity.startMs(it) })
    }

    @Test fun playlistOffIsLeftOutOfLiveTvAndShowsItsExpiry() {
        val a = open()
        val row = a.row(0)
        // Expiry is filled in after the screen opens, so the test polls for it.
        waitFor("expiry") { row.findViewById<TextView>(R.id.plExp).text.startsWith("Expires ") }
        row.findViewById<View>(R.id.plToggleArea).performClick()
        assertEquals("Off", row.findViewById<TextView>(R.id.plState).text)
        // Turning the first playlist off leaves only Garvotor Plus among the enabled playlists.
        assertEquals(listOf("Garvotor Plus"), Playlists.load(ctx).filter { it.enabled }.map { it.serverName })
    }

    @Test fun playlistAddedThroughLoginIsBackedUpAndRemovedWithItsBackup() {
        val a = open()
        val login = open(a, R.id.addPlaylist, LoginActivity::class.java)
        // Login opened from Settings carries add=true.
        assertTrue(login.intent.getBooleanExtra("add", false))
        login.findViewById<Button>(R.id.tabPlaylist).performClick()
        login.findViewById<EditText>(R.id.username).setText("ben"); login.findViewById<EditText>(R.id.password).setText("ben-line")
        login.findViewById<Button>(R.id.signIn).performClick()
        val saved = Portal.accounts["anna@example.com"]!!.saved
        // Passes only when the login screen has closed and the account's saved list on the portal
        // holds one entry.
        waitFor("backup") { login.isFinishing && saved.size == 1 }
        // Re-rendering makes the new playlist appear as row 2 after the two existing rows.
        a.renderPlaylists()
        a.row(2).findViewById<View>(R.id.plRemove).performClick()
        Ui.press()
        waitFor("removal") { saved.isEmpty() && Playlists.load(ctx).none { it.username == "ben" } }
    }

    @Test fun removingTheLastPlaylistGoesBackToLogin() {
        val a = open()
        val list = a.v<RecyclerView>(R.id.playlists)
        // Removes row 0 twice. Each round first waits for the row count to reach 2, then 1, and
        // confirms the dialog.
        repeat(2) { n -> waitFor("rows") { list.childCount == 2 - n }; a.row(0).findViewById<View>(R.id.plRemove).performClick(); Ui.press() }
        // Once no playlist is left, the screen starts Login and finishes itself.
        waitFor("login") { shadowOf(a).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        assertTrue(a.isFinishing)
    }

    @Test fun parentalPinSetHidesAdultsChangeAndOffNeedTheRightPin() {
        val a = open()
        val sw = a.v<android.widget.Switch>(R.id.parental)
        // A new PIN is typed twice, once as the PIN and once as its confirmation.
        a.v<View>(R.id.parentalRow).performClick(); Ui.type("1234", "1234"); Ui.press()
        waitFor("parental on") { sw.isChecked }
        assertEquals("Parental controls ON — adult content hidden", Ui.toast())
        assertTrue(Portal.accounts["anna@example.com"]!!.parental.getBoolean("on"))
        // With parental controls on, a fresh category fetch returns only News, Sports and Kids.
        val cats = runBlocking { LiveCatalog.categories(ctx, Playlists.load(ctx)[0], true) }.categories.map { it.name }
        assertEquals(listOf("News", "Sports", "Kids"), cats)

        // Changing the PIN first asks for the current one, and a wrong entry stops with a toast.
        a.v<Button>(R.id.changePin).performClick(); Ui.type("9999"); Ui.press()
        assertEquals("Wrong PIN", Ui.toast())
        // After the right current PIN, a second dialog takes the new PIN twice.
        a.v<Button>(R.id.changePin).performClick(); Ui.type("1234"); Ui.press(); Ui.type("5678", "5678"); Ui.press()
        waitFor("PIN changed") { Ui.toast() == "PIN changed" }
        assertTrue(Parental.checkPin(ctx, "5678"))

        // Turning parental controls off needs the current PIN, so the old 1234 is now refused.
        a.v<View>(R.id.parentalRow).performClick(); Ui.type("1234"); Ui.press()
        assertEquals("Wrong PIN", Ui.toast())
        a.v<View>(R.id.parentalRow).performClick(); Ui.type("5678"); Ui.press()
        waitFor("parental off") { !sw.isChecked }
        assertEquals("Parental controls OFF", Ui.toast())
        assertFalse(Parental.on)
    }

    @Test fun updateGuideCountsTaggedChannels() {
        val a = open()
        val label = a.v<TextView>(R.id.epgLabel); val btn = a.v<Button>(R.id.updateEpg)
        waitFor("cache counts") { label.text.startsWith("No channels cached yet") }
        btn.performClick()
        // While the update runs, the button is disabled and relabelled. Waiting for it to be
        // enabled again marks the end of the update.
        assertEquals("Updating…", btn.text)
        waitFor("update") { btn.isEnabled }
        assertEquals("↻ Update Guide / EPG", btn.text)
        // The first argument prints the label if the check fails. The label has one line per
        // service, then a total.
        assertTrue(label.text.toString(), label.text.startsWith("Garvotor Main:   8 of 10 channels tagged for guide\nGarvotor Plus:   "))
        assertTrue(label.text.contains("\nTotal:   "))
        assertEquals("Guide updated — all 2 services OK", Ui.toast())
    }

    @Test fun deviceIdComesFromTheBackend() {
        val a = open()
        val label = a.v<TextView>(R.id.deviceIdLabel)
        // The label ends in a six-digit code that must match the portal's device record for this
        // install.
        waitFor("device id") { label.text.matches(Regex("Device ID  ·  \\d{6}")) }
        assertEquals(Portal.devices[DeviceId.installId(ctx)]!!.getString("code"), label.text.takeLast(6))
    }

    @Test fun updateDownloadsAndTheButtonComesBack() {
        Portal.publish(95, "2.6.0")
        // Lets the app request package installs, so the flow goes on to the installer.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val a = open()
        val btn = a.v<Button>(R.id.updateApp)
        waitFor("version") { a.v<TextView>(R.id.appVerLabel).text.endsWith("update available: 2.6.0") }
        assertEquals("⬇  Install 2.6.0", btn.text)
        btn.performClick()
        // The button stays disabled while the download runs. It is enabled again once an installer
        // intent with the APK MIME type has been started.
        assertFalse(btn.isEnabled)
        waitFor("installer") { shadowOf(a).nextStartedActivity?.type == "application/vnd.android.package-archive" }
        assertTrue(btn.isEnabled)
        assertEquals("⬇  Install 2.6.0", btn.text)
    }

    @Test fun clearCacheClearFavouritesAndLogOutWithConfirmation() {
        val a = open()
        a.v<Button>(R.id.clearCache).performClick()
        assertEquals("Cache cleared", Ui.toast())
        // Seeds a portal favourite for profile 1 so the clear can be seen reaching the backend.
        val favs = Portal.favorites.getOrPut("anna@example.com|1") { LinkedHashMap() }.apply { put("x|1", org.json.JSONObject()) }
        a.v<Button>(R.id.clearFavs).performClick(); Ui.press()
        assertEquals("Favorites cleared", Ui.toast())
        waitFor("backend favourites cleared") { favs.isEmpty() }
        a.v<Button>(R.id.logoutBtn).performClick()
        assertEquals("Log out?", Ui.dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        Ui.press()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, i.component?.className)
        // Login is started with FLAG_ACTIVITY_CLEAR_TASK, and the stored portal email is gone.
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("", prefs.getString("portal_email", ""))
    }
}
