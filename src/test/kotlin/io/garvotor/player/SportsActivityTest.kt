package io.garvotor.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import io.garvotor.player.stubs.Portal
import io.garvotor.player.stubs.StandIns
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

@RunWith(RobolectricTestRunner::class)
class SportsActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun signedInWithMainLineup() {
        StandIns.start(); StandIns.reset()
        portalLogin(ctx)
        val p = Playlist("main", "Garvotor Main", "http://iptv.example:8080", "anna", "anna-line")
        Playlists.save(ctx, listOf(p))
        // Loading the lineup here is what lets hub events be matched to channels.
        runBlocking { LiveCatalog.channels(ctx, p, null) }
    }

    /**
     * Polls up to 100 times, 100 ms apart, idling the main looper before each check. It returns
     * the first non-null value and fails on timeout.
     */
    private fun <T> waitFor(get: () -> T?): T {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(100) }
        throw AssertionError("timed out")
    }
    private fun open(i: Intent = Intent(ctx, SportsActivity::class.java)) =
        Robolectric.buildActivity(SportsActivity::class.java, i).setup().get()
    private fun ViewGroup.kids() = (0 until childCount).map { getChildAt(it) }
    /**
     * Chips load after the activity opens. Mapping an empty list to null keeps waitFor polling
     * until at least one chip exists.
     */
    private fun chips(a: Activity) = waitFor {
        a.findViewById<LinearLayout>(R.id.sportsChips).kids().map { (it as TextView).text.toString() }.ifEmpty { null }
    }
    /**
     * sportsGrid holds rows whose ViewGroup children are the cards. Any child that is not a
     * ViewGroup is dropped.
     */
    private fun cards(a: Activity) = a.findViewById<LinearLayout>(R.id.sportsGrid).kids().flatMap { (it as ViewGroup).kids() }
        .filterIsInstance<ViewGroup>()

    @Test fun hubShowsTheChosenSourceByCategoryLiveFirstAndPlaysAMatchedChannel() {
        SportsSource.setKey(ctx, "us")
        val us = open()
        assertEquals(listOf("All", "Basketball", "Baseball"), chips(us))
        val offLineup = cards(us).first()
        // This event's channel is not in the lineup, so clicking its card only shows a toast.
        assertEquals(listOf("● LIVE", "Giants vs Cubs", "Music Live"), texts(offLineup))
        offLineup.performClick()
        assertEquals("No stream for this event yet.", ShadowToast.getTextOfLatestToast())

        SportsSource.setKey(ctx, "main")
        val main = open()
        assertEquals(listOf("All", "Football", "Motor Racing", "Tennis"), chips(main))
        val all = cards(main).map(::texts)
        // Live events come first: two LIVE cards lead, and no LIVE card follows them.
        assertEquals(listOf("● LIVE", "● LIVE"), all.map { it[0] }.take(2))
        assertFalse(all.drop(2).any { it[0] == "● LIVE" })
        assertEquals(listOf("● LIVE", "City vs United", "Sports One", "▶"), all[0])
        // Each card lifts on focus, not only the last one built.
        cards(main).first().requestFocus()
        // 300 ms lets the focus animation finish before the scale is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        assertEquals(1.06f, cards(main).first().scaleX, 0.001f)
        cards(main).first().performClick()
        val play = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals("http://iptv.example:8080/live/anna/anna-line/201.ts", play.getStringExtra("url"))
        // w_id carries stream id 201, the same id as in the URL's last segment.
        assertEquals("201", play.getStringExtra("w_id"))
    }

    @Test fun aSportHiddenInTheFilterStaysHiddenOnTheNextVisit() {
        SportsSource.setKey(ctx, "main")
        val a = open(); chips(a)
        a.findViewById<View>(R.id.sportsSettings).performClick()
        val panel = ShadowDialog.getLatestDialog().window!!.decorView
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.kids()?.flatMap(::all) ?: emptyList())
        // Tennis is matched by prefix, so any extra text after the name on its checkbox does not
        // stop the match.
        all(panel).filterIsInstance<CheckBox>().first { it.text.startsWith("Tennis") }.isChecked = false
        all(panel).first { (it as? TextView)?.text == "Save" }.performClick()
        assertEquals(listOf("All", "Football", "Motor Racing"), chips(a))
        waitFor { Portal.sportsShown["anna@example.com|1"] }
        // Dropping the local cache makes the next visit read the filter back from the portal.
        ctx.getSharedPreferences("pstv", 0).edit().remove("sportsprefs_cache_1").commit()
        assertEquals(listOf("All", "Football", "Motor Racing"), chips(open()))
    }

    @Test fun heroTuneLabelsPlayTheFirstChannelInTheLineupOrFallBackToTheHub() {
        // Labels are tried in order. "Nowhere TV" is not in the lineup, so "Sports Two HD" is
        // used, which is stream 202. The activity plays it and finishes.
        val hit = open(Intent(ctx, SportsActivity::class.java).putStringArrayListExtra("tune_labels", arrayListOf("Nowhere TV", "Sports Two HD")))
        val play = waitFor { shadowOf(hit).nextStartedActivity }
        assertEquals("http://iptv.example:8080/live/anna/anna-line/202.ts", play.getStringExtra("url"))
        assertTrue(hit.isFinishing)

        val miss = open(Intent(ctx, SportsActivity::class.java).putStringArrayListExtra("tune_labels", arrayListOf("Nowhere TV")))
        val hub = waitFor { shadowOf(miss).nextStartedActivity }
        assertEquals(SportsActivity::class.java.name, hub.component!!.className)
        // On a miss the hub is reopened without tune_labels, so it shows the day's sports rather
        // than trying the labels again.
        assertFalse(hub.hasExtra("tune_labels"))
        assertEquals("That channel isn't in your lineup — here's today's sports", ShadowToast.getTextOfLatestToast())
    }
}
