package io.garvotor.player

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.garvotor.player.VodKit.row
import io.garvotor.player.VodKit.texts
import io.garvotor.player.VodKit.waitUntil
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MoviesActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var a: MoviesActivity
    /**
     * These getters look the views up on each use, so they follow whichever activity a holds.
     */
    private val nav get() = a.findViewById<View>(R.id.movieCats)
    private val grid get() = a.findViewById<View>(R.id.movieGrid)
    private val titles get() = texts(grid, R.id.posterTitle)

    @Before fun setUp() {
        VodKit.twoPlaylists()
        // Local favourites are reset so the folder count below starts from zero.
        Favorites.resetLocal()
        a = Robolectric.buildActivity(MoviesActivity::class.java).setup().get()
        // The counts 7 and 1 are the two playlists' totals; posters must also be present before a
        // test begins.
        waitUntil("both libraries") { texts(nav, R.id.plCount).containsAll(listOf("7", "1")) && titles.isNotEmpty() }
    }

    /**
     * A category counts as open once the status line is gone and the grid has titles. Waiting on
     * titles alone could pass on the posters already shown from setup.
     */
    private fun open(cat: String) { row(nav, R.id.catName, cat).performClick(); waitUntil(cat) { a.findViewById<TextView>(R.id.movieStatus).visibility == View.GONE && titles.isNotEmpty() } }

    @Test fun categoriesAndPostersOfBothPlaylistsShowWithCounts() {
        assertEquals(listOf("Garvotor Main", "Garvotor Plus"), texts(nav, R.id.plName).filter { it.startsWith("Garvotor") })
        assertTrue(texts(nav, R.id.catName).containsAll(listOf("All", "Action", "Comedy", "Family")))
        // The Action row counts 3, matching the three titles listed when it opens.
        assertEquals(listOf("3"), texts(row(nav, R.id.catName, "Action"), R.id.catCount))
        open("Action")
        assertEquals(listOf("Harbour Run", "Steel Valley", "Night Courier"), titles)
        open("Family")
        assertEquals(listOf("Kite Summer"), titles)
    }

    @Test fun searchFindsByPartOfTitleAcrossPlaylistsAndSaysWhenNothingMatches() {
        val box = a.findViewById<EditText>(R.id.movieSearch)
        // "er" matches only "Night Courier" and "Kite Summer"; "Harbour Run" and "Steel Valley"
        // contain no "er". Two hits are therefore expected across both playlists.
        box.setText("er"); waitUntil("results") { titles.size == 2 }
        assertEquals(listOf("Night Courier", "Kite Summer"), titles)
        box.setText("zzz"); waitUntil("no results") { titles.isEmpty() }
        // With no match, the status line quotes the query.
        assertEquals("No movies match \"zzz\"", a.findViewById<TextView>(R.id.movieStatus).text.toString())
    }

    @Test fun voiceSearchSearchesWhatWasSaid() {
        a.findViewById<View>(R.id.movieMic).performClick()
        // The mic starts speech recognition for a result, which Robolectric records instead of
        // launching.
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.intent.action)
        // Feeding back "kite" must find "Kite Summer", so the spoken text matches regardless of
        // case.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("kite")))
        waitUntil("results") { titles == listOf("Kite Summer") }
    }

    @Test fun sortReordersTheCategoryAndIsSaved() {
        open("Action")
        // Keys are positions in the sort dialog. mapOf keeps insertion order, so modes run 1, 2,
        // 0, 3, 4. For these three titles, modes 1 and 3 give the same order, and modes 0 and 4
        // restore the category's own order.
        val orders = mapOf(
            1 to listOf("Harbour Run", "Night Courier", "Steel Valley"),
            2 to listOf("Steel Valley", "Night Courier", "Harbour Run"),
            0 to listOf("Harbour Run", "Steel Valley", "Night Courier"),
            3 to listOf("Harbour Run", "Night Courier", "Steel Valley"),
            4 to listOf("Harbour Run", "Steel Valley", "Night Courier"))
        for ((mode, order) in orders) {
            a.findViewById<View>(R.id.movieSort).performClick()
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            // performItemClick with a position and id is how the dialog's list reports the chosen
            // entry.
            list.performItemClick(null, mode, mode.toLong())
            waitUntil("sort $mode") { titles == order }
        }
        a.findViewById<View>(R.id.movieSort).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        val again = Robolectric.buildActivity(MoviesActivity::class.java).setup().get()
        assertEquals("Sort: Name (Z–A)", again.findViewById<TextView>(R.id.movieSort).text.toString())
    }

    @Test fun favouriteShowsInTheFolderWithItsCount() {
        open("Action")
        // A long press on a poster adds it to favourites.
        row(grid, R.id.posterTitle, "Steel Valley").performLongClick()
        assertEquals("★ Added to Favorites", ShadowToast.getTextOfLatestToast())
        waitUntil("count") { texts(row(nav, R.id.plName, "★ Favorites"), R.id.plCount) == listOf("1") }
        row(nav, R.id.plName, "★ Favorites").performClick()
        waitUntil("folder") { titles == listOf("Steel Valley") }
        // Posters in the folder name the playlist each one came from.
        assertEquals(listOf("Garvotor Main"), texts(grid, R.id.plName))
    }

    @Test fun detailPageShowsTheMovieAndPlaysIt() {
        open("Action")
        row(grid, R.id.posterTitle, "Harbour Run").performClick()
        // The detail screen is built from the intent the poster click recorded, because
        // Robolectric doesn't launch it.
        val d = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitUntil("details") { d.findViewById<TextView>(R.id.dMeta).text.isNotBlank() }
        assertTrue(d.findViewById<TextView>(R.id.dPlot).text.startsWith("A harbour pilot"))
        d.findViewById<View>(R.id.dPlay).performClick()
        val play = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        assertEquals("http://iptv.example:8080/movie/anna/anna-line/1001.mp4", play.getStringExtra("url"))
        assertEquals("1001", play.getStringExtra("w_id"))
        d.findViewById<View>(R.id.dExternal).performClick()
        assertEquals("video/*", shadowOf(app).nextStartedActivity.type)
        d.findViewById<View>(R.id.dTrailer).performClick()
        // The trailer button opens the trailer's web address as the intent's data.
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", shadowOf(app).nextStartedActivity.dataString)
        d.findViewById<View>(R.id.dFav).performClick()
        // The favourite button's label switches after the toggle.
        assertEquals("★ Favorited", d.findViewById<TextView>(R.id.dFav).text.toString())
    }

    @Test fun continueWatchingListsWhatWasPlayedOffersResumeAndRemoves() {
        open("Action")
        row(grid, R.id.posterTitle, "Harbour Run").performClick()
        val d = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitUntil("details") { d.findViewById<TextView>(R.id.dMeta).text.isNotBlank() }
        d.findViewById<View>(R.id.dPlay).performClick()
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        waitUntil("playback") { player.get().everReady }
        // Pause and stop hand the playback position over to the watch record.
        player.pause().stop()
        val shelf = { row(nav, R.id.plName, "▶ Continue Watching").performClick() }
        // The shelf is clicked inside the wait, so every poll reloads it until the played movie
        // appears.
        waitUntil("played movie on the shelf") { shelf(); titles == listOf("Harbour Run") }
        // The stand-in's clip lasts 2 s, so a longer watch (65 s of the film) is recorded the way the player does.
        Watch.record(app, "movie", "1001", "Harbour Run", "http://iptv.example:8080/movie/anna/anna-line/1001.mp4", position = 65, duration = 6120)
        // 65 s is rendered as 1:05 after the title.
        waitUntil("resume point") { shelf(); titles == listOf("Harbour Run  ▸ 1:05") }
        row(grid, R.id.posterTitle, "Harbour Run  ▸ 1:05").performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("▶  Resume 1:05", dialog.findViewById<TextView>(R.id.rResume).text.toString())
        dialog.findViewById<View>(R.id.rResume).performClick()
        // The resume extra is the recorded position in seconds.
        assertEquals(65, shadowOf(app).nextStartedActivity.getIntExtra("resume", 0))
        row(grid, R.id.posterTitle, "Harbour Run  ▸ 1:05").performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        waitUntil("removed") { titles.isEmpty() && a.findViewById<TextView>(R.id.movieStatus).text.startsWith("Nothing here yet") }
    }

    /**
     * runBlocking is used because CatalogStore.movies suspends.
     */
    @Test fun catalogueComesFromAFreshCacheAndFromThePanelWhenStale() = runBlocking {
        val cached = mapOf("10" to listOf(Xtream.Movie("9", "Cached Only", "", "10", "mp4")))
        // Clearing VodMem before each read keeps the in-memory copy from answering. With a fresh
        // file, the store returns exactly what was cached.
        VodMem.clear(); VodCache.saveMovies(app, VodKit.main, cached)
        assertEquals(cached, CatalogStore.movies(app, VodKit.main))
        // The file's time is set 25 h back (25 × 3,600,000 ms). The store then treats the file as
        // stale and loads from the panel, whose catalogue has "Harbour Run".
        VodMem.clear(); File(app.filesDir, "vod_${VodKit.main.id}.json").setLastModified(System.currentTimeMillis() - 25 * 3_600_000L)
        assertTrue(CatalogStore.movies(app, VodKit.main).values.flatten().any { it.name == "Harbour Run" })
    }
}
