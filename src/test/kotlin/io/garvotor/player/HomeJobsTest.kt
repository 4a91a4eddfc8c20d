/*
 * Robolectric tests of HomeActivity's cache jobs, run with a signed-in portal user and one saved
 * playlist. Opening home must write the channel and VOD cache files for that playlist. The tests
 * then drive logout and exit through their confirmation dialogs and check which files and stored
 * settings remain. waitFor polls the main looper up to 100 times, 100 ms apart.
 */
package io.garvotor.player

import android.app.AlertDialog
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import io.garvotor.player.stubs.StandIns
import java.io.File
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The cache file names include the playlist id main; the tests check only whether these files
     * exist.
     */
    private val channels get() = File(ctx.filesDir, "channels_v2_main.json")
    private val movies get() = File(ctx.filesDir, "vod_main.json")

    @Before fun signedIn() {
        StandIns.start(); StandIns.reset()
        portalLogin(ctx)
        Playlists.save(ctx, listOf(Playlist("main", "Garvotor Main", "http://iptv.example:8080", "anna", "anna-line")))
    }

    private fun <T> waitFor(get: () -> T?): T {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(100) }
        throw AssertionError("timed out")
    }

    @Test fun homeWarmsTheCataloguesAndLogoutClearsThemAndSignsOut() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Both caches must exist before logout, so their absence afterwards shows that logout
        // deleted them.
        waitFor { if (channels.exists() && movies.exists()) Unit else null }
        home.findViewById<View>(R.id.logoutBtn).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Logout must remove both caches, the saved playlists, and portal_email from both
        // preference files checked.
        assertFalse(channels.exists() || movies.exists())
        assertTrue(Playlists.load(ctx).isEmpty())
        assertFalse(listOf("", "pstv").any { ctx.getSharedPreferences(it, 0).contains("portal_email") })
    }

    @Test fun exitClearsTheCachesOnlyWhenClearOnExitIsSetAndKeepsTheUpdatePackage() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { if (channels.exists()) Unit else null }
        val junk = File(ctx.cacheDir, "img").apply { writeText("x") }
        val apk = File(ctx.cacheDir, "update.apk").apply { writeText("apk") }
        fun exit() { home.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        // The first exit runs with clear_cache_on_exit unset. After a half-second pause, the junk
        // file and the channel cache must still be there.
        exit(); Thread.sleep(500)
        assertTrue(junk.exists() && channels.exists())
        ctx.getSharedPreferences("pstv", 0).edit().putBoolean("clear_cache_on_exit", true).commit()
        exit()
        waitFor { if (!junk.exists() && !channels.exists()) Unit else null }
        // Clearing on exit must leave update.apk in cacheDir.
        assertTrue(apk.exists())
    }
}
