package io.garvotor.player

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import io.garvotor.player.stubs.Portal
import io.garvotor.player.stubs.StandIns
import org.junit.Assert.assertEquals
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

/** Home's jobs for a signed-in account (anna), against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A getter, so each use reads the application of the current Robolectric run rather than one
     * captured when the instance was made.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val pstv get() = app.getSharedPreferences("pstv", 0)

    @Before fun up() {
        StandIns.start(); StandIns.reset()
        App.config = AppConfig.fetch("https://backend.example/api/public/app-config")
        Playlists.add(app, Playlist("p1", "Garvotor Main", "http://iptv.example:8080", "anna", "anna-line"))
        portalLogin(app)
        // Profile ids 1 and 2 are stored; the first test expects the first name to show. commit()
        // writes synchronously, so the list is in place before home reads it.
        pstv.edit().putString("profiles", """[{"id":1,"name":"Anna"},{"id":2,"name":"Kids"}]""").commit()
        // Process-wide state of an earlier test: the config refresh time and the update prompt.
        fresh(Standalone::class.java, "cfgAt", System.currentTimeMillis())
        // True keeps the update dialog away in tests that aren't about it;
        // theUpdatePromptComesOncePerProcess sets it back to false.
        fresh(HomeActivity::class.java, "updatePrompted", true)
    }

    /**
     * getDeclaredField finds the private field on that class, isAccessible lifts the access check,
     * and set(null, v) writes the static value because no instance is given. A renamed field makes
     * this throw NoSuchFieldException.
     */
    private fun fresh(c: Class<*>, field: String, v: Any) = c.getDeclaredField(field).apply { isAccessible = true }.set(null, v)

    /**
     * setup() takes the activity through create, start and resume, so its startup work has begun
     * when get() returns.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    @Test fun homeFillsTickerRailsAndContinueWatchingWithTheResumeChoice() {
        // The record is 125 s into 5400 s. The resume dialog later offers this as 2:05, since 125
        // = 2 × 60 + 5.
        Watch.record(app, "movie", "1001", "Harbour Run", "http://iptv.example:8080/movie/anna/anna-line/1001.mp4", position = 125, duration = 5400)
        // The record must be visible before home is built; otherwise the Continue Watching rail
        // would have nothing to list.
        assertTrue(waitUntil { Watch.list(app, null, true, 20).isNotEmpty() })
        val a = home()
        val rails = a.findViewById<LinearLayout>(R.id.railsBox)
        assertTrue(waitUntil { texts(rails).containsAll(listOf("Continue Watching", "Latest Movies", "New Episodes")) })
        assertTrue(waitUntil { texts(a.findViewById(R.id.sportsBox)).any { it.endsWith("City vs United") } })
        assertEquals("Anna", a.findViewById<TextView>(R.id.profileName).text.toString())
        assertTrue(waitUntil { a.findViewById<TextView>(R.id.wanStatus).text.toString() == "WAN IP: 127.0.0.1" })
        // The Continue Watching card offers to resume at 2:05, then plays from there.
        val row = ((rails.getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup)
        row.getChildAt(0).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rResume).performClick()
        val play = shadowOf(app).nextStartedActivity
        // Class and resume extra are compared as one pair. A missing extra reads as getIntExtra's
        // default 0 and fails the match against 125.
        assertEquals(PlayerActivity::class.java.name to 125, play.component?.className to play.getIntExtra("resume", 0))
    }

    @Test fun tilesAndChipsOpenTheirScreens() {
        val a = home()
        // The search chip is expected to open the guide, the same screen as the Live tile.
        val screens = mapOf(R.id.tileLive to GuideActivity::class, R.id.tileMovies to MoviesActivity::class,
            R.id.tileSeries to SeriesActivity::class, R.id.tileSports to SportsActivity::class,
            R.id.multiviewChip to MultiviewActivity::class, R.id.vpnChip to VpnActivity::class,
            R.id.tileSettings to SettingsActivity::class, R.id.profileChip to ProfilesActivity::class,
            R.id.navSearch to GuideActivity::class)
        for ((id, screen) in screens) {
            // Clearing before each click ties the asserted intent to that click, not to an earlier
            // click or to anything home started on its own.
            shadowOf(app).clearNextStartedActivities()
            a.findViewById<View>(id).performClick()
            assertEquals(screen.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        }
    }

    @Test fun theFeaturedHeroTunesItsChannelsInSportsAndComingUpListsTheEvents() {
        val a = home()
        // The hero is filled only after the sports data loads, hence the wait rather than a direct
        // read.
        assertTrue(waitUntil { a.findViewById<TextView>(R.id.heroTitle).text.toString() == "Derby Day: City vs United" })
        assertEquals("LIVE NOW · FEATURED", a.findViewById<TextView>(R.id.heroKicker).text.toString())
        assertTrue(waitUntil { texts(a.findViewById(R.id.railBox)).any { it.contains("Rovers vs Athletic") } })
        a.findViewById<View>(R.id.heroWatch).performClick()
        val tune = shadowOf(app).nextStartedActivity
        assertEquals(SportsActivity::class.java.name, tune.component?.className)
        // The watch button passes the featured event's channels as a string list extra, in this
        // order.
        assertEquals(listOf("Sports One", "Sports Two"), tune.getStringArrayListExtra("tune_labels"))
    }

    @Test fun startupSyncAndDeviceResetShowTheirToasts() {
        Portal.devices[DeviceId.installId(app)] = org.json.JSONObject().put("code", "123456").put("resetToken", 3)
        home()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "This TV's app was refreshed — lists are reloading" })
        // Second pass: the account record gets resetToken 2 and reset_seen is stored as 1, and a
        // new home screen is expected to show the account-refresh toast instead.
        Portal.accounts.getValue("anna@example.com").data.put("resetToken", 2)
        pstv.edit().putInt("reset_seen", 1).commit()
        home()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Your app was refreshed from your account — lists are reloading" })
    }

    @Test fun theUpdatePromptComesOncePerProcess() {
        fresh(HomeActivity::class.java, "updatePrompted", false)
        Portal.publish(95, "2.6.0")
        home()
        assertTrue(waitUntil { ShadowDialog.getShownDialogs().size == 1 })
        home()
        // A predicate that never holds makes this wait its full 1500 ms, giving a late second
        // prompt time to appear before the count is checked.
        waitUntil(1500) { false }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test fun anExpiredLicenceFoundByTheStaleRefreshRestartsAtTheSplash() {
        fresh(Standalone::class.java, "cfgAt", 0L)
        home()
        var restart: Intent? = null
        // nextStartedActivity removes each intent it returns, so the elvis keeps the first one
        // found and later polls cannot replace it with null.
        assertTrue(waitUntil { restart = restart ?: shadowOf(app).nextStartedActivity; restart != null })
        assertEquals(MainActivity::class.java.name, restart!!.component?.className)
        // The restart must carry FLAG_ACTIVITY_CLEAR_TASK so that the splash replaces the whole
        // back stack.
        assertTrue(restart!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
