/*
 * Robolectric tests of GuideActivity, the Live TV screen, with a nav list of playlist headers and
 * their categories and a channel list. Setup resets StandIns, clears App's zap and loaded state
 * and the local favorites, and parses the config from StandIns' data directory. It then saves two
 * playlists and signs in to the portal. Tests flatten both RecyclerViews to their visible text,
 * click rows by prefix or substring, and poll the main looper until the text matches. They cover
 * counts and category order, player extras, favourites kept on the backend, search across
 * playlists, collapsing headers, retrying a failed load, the buttons to other screens, Back-key
 * steps and Recently Watched.
 */
package io.garvotor.player

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import io.garvotor.player.stubs.StandIns
import java.io.File
import java.time.Duration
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

/** Live TV against the stand-ins, with Anna's two playlists and her portal login. */
@RunWith(RobolectricTestRunner::class)
class GuideActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val main = Playlist("p1", "Garvotor Main", "http://iptv.example:8080", "anna", "anna-line")
    private val plus = Playlist("p2", "Garvotor Plus", "http://iptv2.example:8080", "anna2", "anna2-line")

    @Before fun setUp() {
        StandIns.start(); StandIns.reset()
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // These are static stores, so resetting them stops one test's zap list or stars from
        // showing up in the next.
        App.loaded.clear(); App.zapUrls = null; Favorites.resetLocal()
        // The nav's category order is checked against this config (Sports first for the main
        // playlist).
        App.config = AppConfig.parse(File(StandIns.dir, "data/config.json").readText())
        Playlists.save(ctx, listOf(main, plus))
        portalLogin(ctx)
    }

    /**
     * Each test sets this to a snapshot of the lists' text, so a timeout message shows what the
     * screen held.
     */
    private var dump: () -> Any = {}
    /**
     * Polls for up to 15 seconds, advancing the main looper 20 ms and sleeping 30 ms per round.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what ${dump()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(30)
        }
    }

    /**
     * Flattens a view tree into the text of its visible TextViews in child order, joined by
     * spaces. Hidden TextViews give empty strings, and rows() later collapses the extra
     * whitespace.
     */
    private fun text(v: View): String = if (v is ViewGroup) (0 until v.childCount).joinToString(" ") { text(v.getChildAt(it)) }.trim()
        else (v as? TextView)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString().orEmpty()
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { text(rv.getChildAt(it)).replace(Regex("\\s+"), " ") }
    /**
     * Returns the first laid-out child whose text starts with prefix; if there is none, first()
     * throws, so a missing row fails the test.
     */
    private fun row(rv: RecyclerView, prefix: String) = (0 until rv.childCount).map { rv.getChildAt(it) }.first { text(it).startsWith(prefix) }

    private fun rowWith(rv: RecyclerView, part: String) = (0 until rv.childCount).map { rv.getChildAt(it) }.first { text(it).contains(part) }
    private fun start() = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
    private lateinit var nav: RecyclerView
    private lateinit var chans: RecyclerView
    /**
     * Launches the activity and binds nav and chans. It waits until both playlist headers show
     * their channel counts, 10 and 3, then clicks the given category, Sports 3 by default.
     */
    private fun open(cat: String = "Sports 3"): GuideActivity = start().also { a ->
        nav = a.findViewById(R.id.categories); chans = a.findViewById(R.id.channels)
        dump = { rows(nav) + rows(chans) + a.findViewById<TextView>(R.id.catalogStatus).text }
        waitFor("both playlists counted") { rows(nav).containsAll(listOf("Garvotor Main 10", "Garvotor Plus 3")) }
        row(nav, cat).performClick()
    }

    @Test fun bothPlaylistsShowCategoriesInConfigOrderAndChannelsWithCountsAndGuide() {
        val a = start()
        val nav = a.findViewById<RecyclerView>(R.id.categories)
        val chans = a.findViewById<RecyclerView>(R.id.channels)
        dump = { rows(nav) + rows(chans) }
        waitFor("both playlists counted") { rows(nav).containsAll(listOf("Garvotor Main 10", "Garvotor Plus 3")) }
        // Main's categories in the config's order (Sports first), each with its count.
        assertEquals(listOf("All 10", "Sports 3", "News 3", "Kids 2", "Adults 2"),
            rows(nav).dropWhile { it != "Garvotor Main 10" }.drop(1).take(5))
        // Each playlist's channels, with the guide's now and next lines.
        row(nav, "Sports 3").performClick()
        waitFor("Main's Sports with guide") { rows(chans).any { it.contains("Sports One ") && it.contains("Next: ") } }
        row(nav, "Entertainment").performClick()
        waitFor("Plus's Entertainment with guide") { rows(chans).any { it.contains("Plus One ") && it.contains("Next: ") } }
        println(rows(chans))
    }

    @Test fun aChannelPlaysWithItsZapListAndHistoryExtras() {
        val a = open()
        waitFor("Sports") { rows(chans).any { it.contains("Sports Two") } }
        rowWith(chans, "Sports Two").performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        assertEquals("http://iptv.example:8080/live/anna/anna-line/202.ts", i.getStringExtra("url"))
        assertEquals("Sports Two", i.getStringExtra("name"))
        assertTrue(i.getBooleanExtra("live", false))
        // zap_index is the clicked channel's place in the category's zap list. Sports Two is
        // second of Sports One, Sports Two and Motor Sport HD, so the index is 1, and
        // App.zapUrls[1] must be the url just sent.
        assertEquals(1, i.getIntExtra("zap_index", -1))
        // w_type and w_id name the item for watch history: live, stream 202.
        assertEquals("live" to "202", i.getStringExtra("w_type") to i.getStringExtra("w_id"))
        assertEquals(App.zapUrls?.get(1), i.getStringExtra("url"))
        assertEquals(listOf("Sports One", "Sports Two", "Motor Sport HD"), App.zapNames)
    }

    @Test fun longPressFavouritesAChannelForTheProfileOnTheBackendAndInFavorites() {
        val a = open()
        // Once the refresh has rebuilt the nav, only the toggle's own refresh can update the count.
        waitFor("Sports refreshed") { rows(chans).any { it.contains("Sports Two") } && a.findViewById<View>(R.id.catalogStatus).visibility == View.GONE }
        rowWith(chans, "Sports Two").performLongClick()
        // Recently Watched is row 0; the count is on the Favorites row.
        waitFor("Favorites count") { rows(nav)[1] == "★ Favorites 1" }
        row(nav, "★ Favorites").performClick()
        waitFor("Favorites view") { rows(chans).size == 2 }
        // The Favorites view groups its rows by playlist: a header with its count, then the
        // starred channel marked ★.
        assertEquals("Garvotor Main 1", rows(chans)[0]); assertTrue(rows(chans)[1].contains("Sports Two ★"))
        // A fresh start of the store adopts the backend's list for this profile.
        waitFor("backend keeps it") {
            // Each attempt wipes local favorites and stored preferences, signs in again and
            // refreshes. isFav can then only turn true from the backend's list for this profile.
            Favorites.resetLocal(); ctx.getSharedPreferences("", 0).edit().clear().commit(); portalLogin(ctx)
            Favorites.refresh(ctx); Favorites.isFav(main.serverUrl, "202")
        }
    }

    @Test fun searchByVoiceOrTextFindsChannelsAcrossPlaylistsRankedAndSaysWhenNothingMatches() {
        val a = open()
        a.findViewById<View>(R.id.liveMic).performClick()
        val ask = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(ask.intent, android.app.Activity.RESULT_OK, android.content.Intent()
            .putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, arrayListOf("plus")))
        waitFor("voice query") { a.findViewById<TextView>(R.id.liveSearch).text.toString() == "plus" }
        // Three rows: the second playlist's header with count 2, then Plus One and Drama Plus, so
        // matches are grouped under their playlist's header.
        waitFor("matches") { rows(chans).size == 3 }
        assertEquals("Garvotor Plus 2", rows(chans)[0])
        assertTrue(rows(chans)[1].contains("Plus One") && rows(chans)[2].contains("Drama Plus"))
        a.findViewById<TextView>(R.id.liveSearch).text = "news"
        // news matches only in the main playlist, so its header is now the first row.
        waitFor("across playlists") { rows(chans).firstOrNull() == "Garvotor Main 1" }
        a.findViewById<TextView>(R.id.liveSearch).text = "zzz"
        waitFor("no match") { a.findViewById<TextView>(R.id.catalogStatus).text == "No channels match \"zzz\"" }
        // With no match the adapter is empty, and the message is shown in catalogStatus.
        assertEquals(0, chans.adapter?.itemCount)
    }

    @Test fun clearingTheSearchInFavoritesOrRecentRestoresThatView() {
        // Starring a channel before launch gives Favorites one header and one channel.
        Favorites.toggle(ctx, main.serverUrl, "202", "Sports Two")
        val a = open()
        row(nav, "★ Favorites").performClick()
        waitFor("Favorites view") { rows(chans).size == 2 }
        val search = a.findViewById<TextView>(R.id.liveSearch)
        search.text = "news"
        waitFor("search") { rows(chans).any { it.contains("World News") } }
        search.text = ""
        // Clearing the search must return to Favorites, not to the Sports category that open()
        // clicked first.
        waitFor("Favorites again") { rows(chans).size == 2 && rows(chans)[1].contains("Sports Two") }
    }

    @Test fun aHeaderCollapsesAndExpandsItsPlaylistAlsoAfterAResume() {
        val c = Robolectric.buildActivity(GuideActivity::class.java).setup()
        nav = c.get().findViewById(R.id.categories); dump = { rows(nav) }
        waitFor("loaded") { rows(nav).contains("Garvotor Plus 3") && rows(nav).contains("Music 1") }
        // Pause and resume reload the nav. The 1.5 s wait plus the hidden status make sure the
        // clicks below hit the reloaded rows and not rows about to be replaced.
        c.pause().resume()
        val settle = System.currentTimeMillis() + 1500
        waitFor("reloaded") { System.currentTimeMillis() > settle && c.get().findViewById<View>(R.id.catalogStatus).visibility == View.GONE }
        row(nav, "Garvotor Plus").performClick()
        waitFor("collapsed") { !rows(nav).contains("Music 1") }
        // The collapsed flag is saved with the playlist in Playlists.
        assertTrue(Playlists.load(ctx).first { it.id == plus.id }.collapsed)
        row(nav, "Garvotor Plus").performClick()
        waitFor("expanded") { rows(nav).contains("Music 1") }
    }

    @Test fun aPlaylistThatFailsSaysSoAndItsStatusRetries() {
        // An unreachable server URL makes the first load fail, and the status names the playlist
        // and offers a retry.
        Playlists.save(ctx, listOf(main.copy(serverUrl = "http://down.example:8080")))
        val a = start()
        val status = a.findViewById<TextView>(R.id.catalogStatus)
        nav = a.findViewById(R.id.categories); dump = { rows(nav) + status.text }
        waitFor("failure") { status.text == "Garvotor Main: couldn't refresh categories. Select to retry." }
        // The good URL is saved back before the status is clicked, so the retry can fill in the
        // categories.
        Playlists.save(ctx, listOf(main))
        status.performClick()
        waitFor("retried") { rows(nav).contains("Sports 3") }
    }

    @Test fun theGuideSettingsAndMultiviewButtonsOpenTheirScreens() {
        val a = open()
        a.findViewById<View>(R.id.gridBtn).performClick()
        val epg = shadowOf(a).nextStartedActivity
        assertEquals(EpgActivity::class.java.name, epg.component?.className)
        // cat is the open category's id, which is 2 for Sports here.
        assertEquals(main.id to "2", epg.getStringExtra("playlist") to epg.getStringExtra("cat"))
        a.findViewById<View>(R.id.settingsBtn).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        a.findViewById<View>(R.id.multiviewBtn).performClick()
        assertEquals(MultiviewActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun backClearsTheSearchThenLeavesTheChannelsThenCloses() {
        val a = open()
        waitFor("Sports") { rows(chans).any { it.contains("Sports Two") } }
        val search = a.findViewById<TextView>(R.id.liveSearch)
        search.text = "news"
        fun back() { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) }
        // While the search holds text, Back only clears it, and the Sports list returns.
        back()
        assertEquals("", search.text.toString())
        waitFor("Sports again") { rows(chans).any { it.contains("Sports Two") } }
        rowWith(chans, "Sports Two").requestFocus()
        // From a channel row, Back moves focus to the nav; the next Back finishes.
        back()
        assertTrue(nav.hasFocus() && !a.isFinishing)
        back()
        assertTrue(a.isFinishing)
    }

    @Test fun aPlayedChannelShowsInRecentlyWatchedWithItsCountAndMenu() {
        val a = open()
        waitFor("Sports") { rows(chans).any { it.contains("Motor Sport HD") } }
        rowWith(chans, "Motor Sport HD").performClick()
        // Starts the player with the intent the row click produced and waits for everReady. After
        // teardown, the live history must list stream 203.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        waitFor("playing") { player.get().everReady }
        player.pause().stop().destroy()
        waitFor("in the history") { Watch.list(ctx, "live").any { it.itemId == "203" } }
        // A fresh open shows Recently Watched as row 0 with count 1.
        open()
        waitFor("count") { rows(nav)[0] == "▶ Recently Watched 1" }
        row(nav, "▶ Recently Watched").performClick()
        waitFor("recent list") { rows(chans).singleOrNull()?.contains("Motor Sport HD") == true }
        // The long press opens a menu dialog. Item 0 removes the entry, the toast reports the list
        // is now empty, and the backend history empties too.
        rowWith(chans, "Motor Sport HD").performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        assertEquals("Removed — nothing left in Recently Watched", ShadowToast.getTextOfLatestToast())
        waitFor("removed on the backend") { Watch.list(ctx, "live").isEmpty() }
    }
}
