/*
 * Exercises the series browser and the series detail page over the two playlists VodKit prepares.
 * setUp waits until the category rail shows both playlists' counts and posters have loaded. Tests
 * then click rows found by their text, read poster titles from the grid, and inspect the intents
 * the activities start through Robolectric's shadow application. The detail helper opens series
 * 501 of the main playlist with extras each test adds, and waits for episodes to appear.
 */
package io.garvotor.player

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import io.garvotor.player.VodKit.row
import io.garvotor.player.VodKit.texts
import io.garvotor.player.VodKit.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SeriesActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var a: SeriesActivity
    private val nav get() = a.findViewById<View>(R.id.movieCats)
    private val grid get() = a.findViewById<View>(R.id.movieGrid)
    private val status get() = a.findViewById<TextView>(R.id.movieStatus)
    /**
     * A getter, so every access re-reads the grid's current poster titles in display order.
     */
    private val titles get() = texts(grid, R.id.posterTitle)

    @Before fun setUp() {
        VodKit.twoPlaylists()
        // Local favourites are wiped so the favourites count in the search test starts from none.
        Favorites.resetLocal()
        a = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        // Waits until both per-playlist counts, "3" and "1", are in the rail and the grid has
        // posters.
        waitUntil("both catalogues") { texts(nav, R.id.plCount).containsAll(listOf("3", "1")) && titles.isNotEmpty() }
    }

    /**
     * Clicks the category, then waits until its expected first title leads the grid, so later
     * checks never see the previous category.
     */
    private fun open(cat: String, first: String) { row(nav, R.id.catName, cat).performClick(); waitUntil(cat) { titles.firstOrNull() == first } }

    /**
     * The caller's extras are applied after playlist and series, so tests can add auto_ep, resume
     * or auto_next.
     */
    private fun detail(extras: Intent.() -> Unit): SeriesDetailActivity {
        val i = Intent(app, SeriesDetailActivity::class.java).putExtra("playlist", VodKit.main.id).putExtra("series", "501").apply(extras)
        return Robolectric.buildActivity(SeriesDetailActivity::class.java, i).setup().get()
            .also { d -> waitUntil("episodes") { texts(d.findViewById(R.id.seasonList), R.id.epTitle).isNotEmpty() } }
    }

    @Test fun categoriesWithCountsAndACategorysPostersShow() {
        // "All" appears twice in the rail. Crime follows the second "All".
        assertEquals(listOf("All", "Drama", "Kids", "Documentary", "All", "Crime"), texts(nav, R.id.catName))
        open("Drama", "The Lighthouse Keepers")
        assertEquals(listOf("The Lighthouse Keepers", "City Medics"), titles)
        open("Crime", "Harbour Lives")
        assertEquals(listOf("Harbour Lives"), titles)
    }

    /**
     * Documentary is listed in the rail but holds no series.
     */
    @Test fun anEmptyCategorySaysSo() {
        row(nav, R.id.catName, "Documentary").performClick()
        waitUntil("empty") { titles.isEmpty() }
        // An empty category shows the status line in place of posters.
        assertEquals("Nothing in this category", status.text.toString())
        assertEquals(View.VISIBLE, status.visibility)
    }

    @Test fun searchAndFavouritesWorkAcrossPlaylists() {
        val box = a.findViewById<EditText>(R.id.movieSearch)
        box.setText("harb"); waitUntil("results") { titles == listOf("Harbour Lives") }
        // A search with no hits shows a status message that quotes the query.
        box.setText("zzz"); waitUntil("no results") { titles.isEmpty() }
        assertEquals("No series match \"zzz\"", status.text.toString())
        box.setText("")
        open("Drama", "The Lighthouse Keepers")
        // A long press on a poster adds it to favourites.
        row(grid, R.id.posterTitle, "City Medics").performLongClick()
        assertEquals("★ Added to Favorites", ShadowToast.getTextOfLatestToast())
        // The favourites folder's count updates after the add, so the test polls for it.
        waitUntil("count") { texts(row(nav, R.id.plName, "★ Favorites"), R.id.plCount) == listOf("1") }
        row(nav, R.id.plName, "★ Favorites").performClick()
        waitUntil("folder") { titles == listOf("City Medics") }
    }

    @Test fun aSeriesPageShowsSeasonsAndEpisodesAndPlaysAnEpisodeQueue() {
        open("Drama", "The Lighthouse Keepers")
        row(grid, R.id.posterTitle, "The Lighthouse Keepers").performClick()
        val open = shadowOf(app).nextStartedActivity
        // Opening a poster passes the playlist id, series id 501 and the series name to the detail
        // page.
        assertEquals(listOf(VodKit.main.id, "501", "The Lighthouse Keepers"), listOf("playlist", "series", "name").map { open.getStringExtra(it) })
        val d = Robolectric.buildActivity(SeriesDetailActivity::class.java, open).setup().get()
        waitUntil("seasons") { texts(d.findViewById(R.id.seasonList), R.id.epTitle).isNotEmpty() }
        assertEquals(listOf("Season 1", "Season 2"), texts(d.findViewById(R.id.seasonList), R.id.seasonLabel))
        val eps = texts(d.findViewById(R.id.seasonList), R.id.epTitle)
        row(d.findViewById(R.id.seasonList), R.id.epTitle, eps.first { it.endsWith("Storm Warning") }).performClick()
        val play = shadowOf(app).nextStartedActivity
        // Storm Warning is episode 501102, played from the server's series path with a .mp4
        // suffix.
        assertEquals("http://iptv.example:8080/series/anna/anna-line/501102.mp4", play.getStringExtra("url"))
        // The queue handed to the player holds 5 episode URLs.
        assertEquals(5, play.getStringArrayListExtra("playlist_urls")?.size)
        d.findViewById<View>(R.id.dFav).performClick()
        assertEquals("★ Favorited", d.findViewById<TextView>(R.id.dFav).text.toString())
    }

    @Test fun recentShelfListsAPlayedSeriesAndOpensItsPageAtTheEpisode() {
        val d = detail {}
        val eps = texts(d.findViewById(R.id.seasonList), R.id.epTitle)
        row(d.findViewById(R.id.seasonList), R.id.epTitle, eps.first { it.endsWith("Storm Warning") }).performClick()
        // Runs the player from the intent the detail page started, so playback is recorded for the
        // Recent shelf.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        waitUntil("playback") { player.get().everReady }
        player.pause().stop()
        // The click sits inside the poll so the Recent folder is reselected until the played
        // series shows up.
        waitUntil("shelf") { row(nav, R.id.plName, "▶ Recent").performClick(); titles == listOf("The Lighthouse Keepers") }
        row(grid, R.id.posterTitle, "The Lighthouse Keepers").performClick()
        val open = shadowOf(app).nextStartedActivity
        // The recent entry reopens series 501 with auto_ep set to the episode just played.
        assertEquals(listOf("501", "501102"), listOf(open.getStringExtra("series"), open.getStringExtra("auto_ep")))
    }

    @Test fun autoEpisodeResumesAndAutoNextPlaysTheFollowingEpisodeOrSaysCaughtUp() {
        // With auto_ep and resume, the page starts 501103 at once and passes the resume value of
        // 42 to the player.
        detail { putExtra("auto_ep", "501103").putExtra("resume", 42) }
        shadowOf(app).nextStartedActivity.let {
            assertEquals("501103.mp4", it.getStringExtra("url")?.substringAfterLast('/')); assertEquals(42, it.getIntExtra("resume", 0)) }
        // With auto_next, the episode after 501103 is played. Season 1 has ended, so the next is
        // 501201, the first episode of Season 2.
        detail { putExtra("auto_ep", "501103").putExtra("auto_next", true) }
        assertEquals("501201.mp4", shadowOf(app).nextStartedActivity.getStringExtra("url")?.substringAfterLast('/'))
        // After 501203 no episode follows, so a toast appears instead of playback.
        detail { putExtra("auto_ep", "501203").putExtra("auto_next", true) }
        assertEquals("You're all caught up on this show", ShadowToast.getTextOfLatestToast())
    }
}
