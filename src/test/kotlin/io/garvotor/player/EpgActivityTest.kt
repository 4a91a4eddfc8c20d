/*
 * Robolectric tests of EpgActivity, the grid guide opened with a playlist id and a category id.
 * Setup saves two playlists, loads their categories and channels through LiveCatalog, and starts
 * the activity on the main playlist's category 1. Each test then polls the main looper until the
 * RecyclerView's laid-out rows show what it expects. Rows are read through their child views: the
 * channel name, the strip of programme blocks and the category rail. The tests cover where
 * programmes are placed against the current time, synced scrolling, tuning, switching playlist and
 * category, search, and the Back-key focus steps.
 */
package io.garvotor.player

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.garvotor.player.stubs.StandIns
import java.time.Duration
import java.util.Calendar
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
import org.robolectric.shadows.ShadowPopupMenu

/** The TV guide grid against the stand-ins: the backend's epg, taken from the IPTV panel. */
@RunWith(RobolectricTestRunner::class)
class EpgActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val main = Playlist("p1", "Garvotor Main", "http://iptv.example:8080", "anna", "anna-line")
    private val plus = Playlist("p2", "Garvotor Plus", "http://iptv2.example:8080", "anna2", "anna2-line")
    private lateinit var a: EpgActivity
    private val grid get() = a.findViewById<RecyclerView>(R.id.epgRows)

    @Before fun setUp() {
        StandIns.start(); StandIns.reset()
        // Sets SystemClock to the real wall time. This matters because the first test works out
        // NOW's position from System.currentTimeMillis.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // Clears App.loaded so no catalogue data loaded by an earlier test carries over.
        App.loaded.clear()
        Playlists.save(ctx, listOf(main, plus))
        // What Live TV leaves loaded before its guide button opens the grid.
        runBlocking { for (p in listOf(main, plus)) { LiveCatalog.categories(ctx, p); LiveCatalog.channels(ctx, p, null) } }
        a = Robolectric.buildActivity(EpgActivity::class.java, Intent(ctx, EpgActivity::class.java)
            .putExtra("playlist", main.id).putExtra("cat", "1")).setup().get()
    }

    /**
     * Polls for up to 15 seconds. Each round advances the main looper 20 ms and sleeps 30 ms so
     * background loads can post back; a timeout lists the channel names shown at that moment.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what ${names()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(30)
        }
    }

    /**
     * Only attached children are read, so these helpers see the rows the RecyclerView has laid
     * out, not every adapter item.
     */
    private fun rows() = (0 until grid.childCount).map { grid.getChildAt(it) }
    private fun names() = rows().map { it.findViewById<TextView>(R.id.epgChName).text.toString() }
    private fun row(name: String) = rows().first { it.findViewById<TextView>(R.id.epgChName).text == name }
    private fun blocks(name: String) = row(name).findViewById<FrameLayout>(R.id.epgStrip).let { s -> (0 until s.childCount).map { s.getChildAt(it) as TextView } }
    private fun rail(label: String) = a.findViewById<LinearLayout>(R.id.epgCatStrip).let { s -> (0 until s.childCount).map { s.getChildAt(it) as TextView }.first { it.text == label } }
    /**
     * A row counts as guided once none of its blocks still reads Loading….
     */
    private fun guided(name: String) = blocks(name).none { it.text == "Loading…" }

    @Test fun eachChannelShowsItsProgrammesFromTheBackendWithTheCurrentOneMarkedAndGapsAsNoInformation() {
        assertEquals(listOf("World News 24", "Business Today", "City Local"), names())
        waitFor("guide") { names().all { guided(it) } }
        val now = blocks("World News 24").filter { shadowOf(it.background).createdFromResId == R.drawable.epg_block_now }
        assertEquals(1, now.size)
        // The marked block sits under the NOW line: its span holds the current minute.
        val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // NOW's x is minutes since local midnight times 6 dp per minute, scaled by density. For
        // example, 10:30 is 630 minutes, or 3780 dp, which is 7560 px at density 2.
        val x = (System.currentTimeMillis() - midnight.timeInMillis) / 60_000f * 6 * a.resources.displayMetrics.density
        val lp = now[0].layoutParams as FrameLayout.LayoutParams
        // The +3 lets x fall a few pixels past the block's right edge, so rounding and the time
        // taken between layout and this check do not fail the test.
        assertTrue("$x in ${lp.leftMargin}+${lp.width}", x >= lp.leftMargin && x <= lp.leftMargin + lp.width + 3)
        // City Local has no guide data, so every block in its strip reads No information.
        assertTrue(blocks("City Local").all { it.text == "No information" })
        assertEquals(72, a.findViewById<LinearLayout>(R.id.timeStrip).childCount)
        assertTrue(a.findViewById<TextView>(R.id.epgClockTime).text.isNotEmpty())
    }

    @Test fun scrollingARowMovesTheRulerAndTheOtherRowsAndNowComesBack() {
        val ruler = a.findViewById<SyncScrollView>(R.id.timeHeader)
        // The ruler starts scrolled to the current time.
        val atNow = ruler.scrollX
        // Scrolling one row's SyncScrollView must move the ruler and every other row by the same
        // 500 px.
        row("Business Today").findViewById<SyncScrollView>(R.id.epgScroller).scrollTo(atNow + 500, 0)
        assertEquals(atNow + 500, ruler.scrollX)
        assertEquals(atNow + 500, row("World News 24").findViewById<SyncScrollView>(R.id.epgScroller).scrollX)
        a.findViewById<View>(R.id.epgNowBtn).performClick()
        // NOW moves on with the wall clock, a pixel every ten seconds.
        assertTrue("${ruler.scrollX} near $atNow", ruler.scrollX - atNow in 0..2)
    }

    @Test fun aProgrammeBlockTunesItsChannelInThePlayer() {
        waitFor("guide") { guided("Business Today") }
        blocks("Business Today").first().performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        // The url is built from the playlist's server URL, its two credential strings and stream
        // id 102, ending in .ts.
        assertEquals("http://iptv.example:8080/live/anna/anna-line/102.ts", i.getStringExtra("url"))
        assertEquals("Business Today", i.getStringExtra("name"))
        assertTrue(i.getBooleanExtra("live", false))
    }

    @Test fun thePlaylistPickerAndTheCategoryRailChangeTheRows() {
        a.findViewById<View>(R.id.epgPlaylistBtn).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Item 1 of the playlist popup is the second saved playlist, plus.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(1))
        waitFor("Plus's channels") { names() == listOf("Plus One", "Drama Plus", "Music Live") }
        assertEquals("Garvotor Plus  ▾", a.findViewById<TextView>(R.id.epgPlaylistBtn).text)
        rail("Music").performClick()
        waitFor("Music") { names() == listOf("Music Live") }
        // All brings back every channel of that playlist, three here.
        rail("All").performClick()
        waitFor("All") { names().size == 3 }
    }

    @Test fun searchByTextOrVoiceFiltersTheGridAndSaysWhenNothingMatches() {
        // The mic starts a recognizer activity for a result. Returning sport as the recognised
        // text must filter the grid as if it had been typed.
        a.findViewById<View>(R.id.epgMic).performClick()
        val ask = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(ask.intent, android.app.Activity.RESULT_OK, Intent()
            .putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, arrayListOf("sport")))
        waitFor("matches") { names() == listOf("Sports One", "Sports Two", "Motor Sport HD") }
        a.findViewById<TextView>(R.id.epgSearch).text = "zzz"
        // A query with no match empties the grid and shows epgEmpty with the query in quotes.
        waitFor("no match") { names().isEmpty() && a.findViewById<View>(R.id.epgEmpty).visibility == View.VISIBLE }
        assertEquals("No channels match \"zzz\"", a.findViewById<TextView>(R.id.epgEmpty).text)
    }

    @Test fun backClearsTheSearchThenStepsToTheRailThenLeaves() {
        // Robolectric's Activity.currentFocus reports only what its shadow is told: tell it the window's focus.
        fun key(code: Int) { shadowOf(a).setCurrentFocus(a.window.currentFocus)
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
        val onRail = { a.findViewById<View>(R.id.epgCatStrip).hasFocus() }
        val search = a.findViewById<TextView>(R.id.epgSearch)
        search.text = "sport"
        waitFor("search") { names().size == 3 && names()[0] == "Sports One" }
        // The first Back only clears a non-empty search; the grid goes back to the launching
        // category with focus on the rail.
        key(KeyEvent.KEYCODE_BACK)
        assertEquals("", search.text.toString())
        waitFor("the category again, focus on the rail") { names() == listOf("World News 24", "Business Today", "City Local") && onRail() }
        // Right from the rail moves focus into the grid.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        waitFor("focus in the grid") { grid.hasFocus() }
        // Back from the grid returns focus to the rail without finishing; only Back pressed on the
        // rail finishes the activity.
        key(KeyEvent.KEYCODE_BACK)
        waitFor("focus back on the rail") { onRail() }
        assertTrue(!a.isFinishing)
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(a.isFinishing)
    }
}
