package io.garvotor.player

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import io.garvotor.player.stubs.StandIns
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The login screen's two sign-ins against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun up() {
        StandIns.start(); StandIns.reset()
        // The config must be in App.config before any LoginActivity is built.
        App.config = AppConfig.fetch("https://backend.example/api/public/app-config")
    }

    /**
     * Returns the intent of the next started activity. The result is null when the attempt ended
     * in an error and nothing was started.
     */
    private fun signIn(a: LoginActivity, user: String, pass: String): Intent? {
        a.findViewById<EditText>(R.id.username).setText(user)
        a.findViewById<EditText>(R.id.password).setText(pass)
        a.findViewById<View>(R.id.signIn).performClick()
        val error = a.findViewById<TextView>(R.id.error)
        // Checking that the button is enabled again, not only that the error is visible, keeps
        // this from stopping early on the error of the previous attempt. The wait's result isn't
        // asserted, so a timeout falls through to whatever was started.
        waitUntil { a.isFinishing || (error.visibility == View.VISIBLE && a.findViewById<View>(R.id.signIn).isEnabled) }
        return shadowOf(app).nextStartedActivity
    }

    @Test fun playlistLoginShowsThePanelsAnswerThenOpensHome() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The device id line ends in exactly six digits.
        assertTrue(waitUntil { a.findViewById<TextView>(R.id.deviceIdLogin).text.matches(Regex("Device ID  ·  \\d{6}")) })
        // The portal tab is the default: the portal test below signs in without clicking a tab.
        a.findViewById<View>(R.id.tabPlaylist).performClick()
        val error = a.findViewById<TextView>(R.id.error)
        assertNull(signIn(a, "anna", "wrong"))
        assertEquals("Invalid username or password", error.text.toString())
        assertNull(signIn(a, "late", "late-line"))
        assertEquals("Account is Expired", error.text.toString())
        assertEquals(HomeActivity::class.java.name, signIn(a, "anna", "anna-line")?.component?.className)
        val p = Playlists.load(app).single()
        // The saved playlist carries the panel's address and the key "main".
        assertEquals("http://iptv.example:8080" to "main", p.serverUrl to p.skey)
    }

    @Test fun portalSignInSavesTheAccountWhereItsReadersLookAndOpensHome() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(HomeActivity::class.java.name, signIn(a, "anna@example.com", "anna-pass")?.component?.className)
        // A portal sign-in saves the account's two lines as playlists, in this order.
        assertEquals(listOf("anna", "anna2"), Playlists.load(app).map { it.username })
        val pstv = app.getSharedPreferences("pstv", 0)
        assertEquals("anna@example.com", pstv.getString("portal_email", ""))
        assertEquals("anna@example.com", app.getSharedPreferences("", 0).getString("portal_email", ""))
        val profiles = JSONArray(pstv.getString("profiles", "[]"))
        assertEquals(listOf(1, 2), (0 until profiles.length()).map { profiles.getJSONObject(it).getInt("id") })
        // The last profile is set to id 1, the first of the saved profiles.
        assertEquals(1, pstv.getInt("last_profile", 0))
        assertTrue(Watch.enabled(app))
        // A sync right after sign-in reports no reset.
        assertEquals(false, Account.sync(app)?.reset)
    }

    @Test fun leavingDuringEitherSignInStartsNothing() {
        for ((user, pass) in listOf("anna@example.com" to "anna-pass", "anna" to "anna-line")) {
            val c = Robolectric.buildActivity(LoginActivity::class.java).setup()
            // Only the playlist attempt needs the tab switch; the portal one uses the default tab.
            if (user == "anna") c.get().findViewById<View>(R.id.tabPlaylist).performClick()
            c.get().findViewById<EditText>(R.id.username).setText(user)
            c.get().findViewById<EditText>(R.id.password).setText(pass)
            // The click and the full teardown both run inside StandIns.holding, so the screen is
            // destroyed before the sign-in can finish.
            StandIns.holding {
                c.get().findViewById<View>(R.id.signIn).performClick()
                c.pause().stop().destroy()
            }
            // Waits up to 4 s for any late start, then asserts that none came.
            waitUntil(4000) { shadowOf(app).peekNextStartedActivity() != null }
            assertNull(shadowOf(app).nextStartedActivity)
        }
        // Neither abandoned attempt may leave a saved playlist behind.
        assertTrue(Playlists.load(app).isEmpty())
    }

    @Test fun addingFromSettingsReturnsInsteadOfOpeningHome() {
        // The "add" extra marks the screen as opened from Settings.
        val a = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java).putExtra("add", true)).setup().get()
        a.findViewById<View>(R.id.tabPlaylist).performClick()
        // Null is expected because the screen finishes instead of starting home, while the
        // playlist is still saved.
        assertNull(signIn(a, "ben", "ben-line"))
        assertTrue(a.isFinishing)
        assertEquals("ben", Playlists.load(app).single().username)
    }
}
