package io.garvotor.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.garvotor.player.stubs.Portal
import io.garvotor.player.stubs.StandIns
import java.io.File
import org.junit.Assert.assertArrayEquals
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

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val log = File("target/standins.log")

    @Before fun up() { StandIns.start(); StandIns.reset(); freshFileProvider() }
    // Home offers an update once per process: each test here starts as a fresh process would.
    @Before fun freshProcess() = HomeActivity::class.java.getDeclaredField("updatePrompted").run { isAccessible = true; setBoolean(null, false) }

    /**
     * Up to 100 rounds of running the main looper, testing get and sleeping 100 ms, so roughly ten
     * seconds before it throws; returns the first non-null value.
     */
    private fun <T> waitFor(get: () -> T?): T {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(100) }
        throw AssertionError("timed out")
    }
    private fun dialogSaying(text: String) = waitFor {
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { d ->
            d.isShowing && d.findViewById<TextView>(android.R.id.message)?.text?.contains(text) == true }
    }

    @Test fun homeOffersAPublishedUpdateThatDownloadsWithProgressResumesAfterACutAndReachesTheInstaller() {
        Portal.publish(95, "2.6.0")
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Set after setup but before the click, so it applies to the first APK request: that
        // answer stops at 20,000 bytes, and the log check below expects the resume as bytes=20000-
        // answered 206.
        Portal.cutApkAfter = 20_000
        dialogSaying("Version 2.6.0").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val progress = ShadowDialog.getLatestDialog()
        val install = waitFor { shadowOf(home).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://io.garvotor.player.fileprovider/update/update.apk", install.data.toString())
        assertArrayEquals(Portal.apk, File(ctx.cacheDir, "update.apk").readBytes())
        assertTrue(log.readText().contains("range=bytes=20000-} -> 206"))
        assertTrue(texts(progress.window!!.decorView).contains("Downloading update…  100%"))
    }

    @Test fun aSourceThatShrankAnswers416AndTheDownloadRestartsThenTheInstallerAsksForUnknownSources() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // 20,000 bytes is less than the 30,000 the first answer delivers, so resuming from 30000
        // lies past the new end, which the log check expects to be answered 416.
        val small = Portal.apk.copyOf(20_000)
        Portal.cutApkAfter = 30_000
        var error = ""
        Updater.downloadAndInstall(a, {}, { error = it })
        // Portal resets cutApkAfter to Int.MAX_VALUE when it serves /Stream.apk, so this waits
        // until the first download request has been answered before the APK is swapped.
        waitFor { if (Portal.cutApkAfter == Int.MAX_VALUE) Unit else null }
        Portal.apk = small
        assertEquals("Turn on “allow from this source”, then tap Update again.", waitFor { error.ifEmpty { null } })
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        assertArrayEquals(small, File(a.cacheDir, "update.apk").readBytes())
        assertTrue(log.readText().contains("range=bytes=30000-} -> 416"))
    }
}
