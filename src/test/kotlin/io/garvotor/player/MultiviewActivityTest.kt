package io.garvotor.player

import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.garvotor.player.stubs.StandIns
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MultiviewActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val main = Playlist("p1", "Garvotor Main", "http://iptv.example:8080", "anna", "anna-line")
    private val log = File("target/standins.log")

    @Before fun setUp() {
        StandIns.start()
        // Sets Robolectric's clock to wall time before any activity is built.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // Clears static catalogue and zap state that other tests may have left.
        App.loaded.clear(); App.zapUrls = null; App.zapNames = null
        Playlists.save(ctx, listOf(main))
    }

    /**
     * The first child of the content view is the grid; its children are rows and each row's
     * children are cells, flattened in row order.
     */
    private fun cells(a: MultiviewActivity) = (a.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
        .let { g -> (0 until g.childCount).flatMap { r -> (g.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) as ViewGroup } } } }
    /**
     * Child 1 of each cell is its channel name label.
     */
    private fun name(cell: ViewGroup) = (cell.getChildAt(1) as TextView).text.toString()
    /**
     * A key press is sent as a down event followed by an up event.
     */
    private fun key(a: MultiviewActivity, code: Int) { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }

    @Test fun theLineupPlaysOneStreamACellFocusMovesAndOkOpensTheFocusedChannel() {
        // The zap list Live TV leaves behind.
        val ids = listOf("101", "102", "201", "202", "301")
        App.zapUrls = ids.map { "http://iptv.example:8080/live/anna/anna-line/$it.ts" }
        App.zapNames = listOf("World News 24", "Business Today", "Sports One", "Sports Two", "Cartoon Time")
        // Log lines written before this test are skipped by index.
        val from = log.readLines().size
        val a = Robolectric.buildActivity(MultiviewActivity::class.java).setup().get()
        assertEquals(App.zapNames!!.take(4), cells(a).map { name(it) })
        waitFor("one stream request a cell") {
            val lines = log.readLines().drop(from).filter { "GET iptv.example/live/anna/anna-line/" in it }
            // Each of the first four ids needs at least one request; the fifth channel has no
            // cell.
            ids.take(4).all { id -> lines.count { "/$id.ts" in it } >= 1 }
        }
        waitFor("first cell focused") { cells(a)[0].isFocused }
        // D-pad right: the focus search finds the next cell.
        cells(a)[0].focusSearch(View.FOCUS_RIGHT).requestFocus()
        assertTrue(cells(a)[1].isFocused)
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        assertEquals(App.zapUrls!![1] to "Business Today", i.getStringExtra("url") to i.getStringExtra("name"))
        // zap_index 1 points at the second zap entry, the one that was focused.
        assertEquals(1, i.getIntExtra("zap_index", -1))
    }

    @Test fun withoutAZapListTheFirstEnabledPlaylistIsShownAndWithNothingLoadedItSaysSoAndCloses() {
        val empty = Robolectric.buildActivity(MultiviewActivity::class.java).setup().get()
        assertEquals("No channels loaded — open Live TV first", ShadowToast.getTextOfLatestToast())
        assertTrue(empty.isFinishing)
        // Loading the playlist's channels gives the next multiview screen something to show.
        runBlocking { LiveCatalog.channels(ctx, main, null) }
        val a = Robolectric.buildActivity(MultiviewActivity::class.java).setup().get()
        // Four cells are built from the loaded channels.
        assertEquals(4, cells(a).size)
        assertTrue(cells(a).all { name(it).isNotEmpty() })
    }
}
