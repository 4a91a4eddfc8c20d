package io.garvotor.player

import android.widget.Button
import android.widget.LinearLayout
import io.garvotor.player.stubs.Portal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfilesActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs get() = ctx.getSharedPreferences("pstv", 0)
    /**
     * The !! fails the test at once if sign-in left no account for this email.
     */
    private val anna get() = Portal.accounts["anna@example.com"]!!

    @Before fun signIn() { portalSignIn("anna@example.com", "anna-pass") }

    private fun open() = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
    /**
     * Every child of profileList is cast to Button, so a child of any other type throws
     * ClassCastException.
     */
    private fun ProfilesActivity.labels(): List<String> { val l = findViewById<LinearLayout>(R.id.profileList); return (0 until l.childCount).map { (l.getChildAt(it) as Button).text.toString() } }
    /**
     * The first saved playlist's server, so seeded favourites point at a playlist the app knows.
     */
    private val main get() = Playlists.load(ctx)[0].serverUrl
    private fun fav(profile: Int, id: String) { Portal.favorites.getOrPut("anna@example.com|$profile") { LinkedHashMap() }["$id"] = JSONObject().put("server", main).put("stream_id", id) }

    @Test fun addedProfileSwitchedToBringsItsOwnFavourites() {
        val a = open()
        // The check mark follows the current profile, which is Anna at the start.
        waitFor("account profiles") { a.labels() == listOf("Anna   ✓", "Kids") }
        a.findViewById<Button>(R.id.addProfile).performClick(); Ui.type("Guest"); Ui.press()
        waitFor("new profile") { a.labels().size == 3 }
        // The new profile takes number 3, after the existing 1 and 2.
        assertEquals("Guest", anna.profiles[3])
        fav(1, "101"); fav(3, "301")
        (a.findViewById<LinearLayout>(R.id.profileList).getChildAt(2) as Button).performClick()
        assertTrue(a.isFinishing)
        assertEquals(3, prefs.getInt("last_profile", 0))
        Favorites.refresh(ctx)
        assertEquals(setOf("${main}|301"), Favorites.all())
    }

    @Test fun manageRenamesAndDeletesButKeepsTheMainProfile() {
        val a = open()
        waitFor("account profiles") { a.labels().size == 2 }
        a.findViewById<Button>(R.id.manageProfiles).performClick()
        assertEquals(listOf("Anna   ✎  (main)", "Kids   ✎"), a.labels())
        val list = a.findViewById<LinearLayout>(R.id.profileList)
        list.getChildAt(0).performClick()
        // The main profile's menu has a single item: rename, with no delete.
        assertEquals(1, Ui.dialog().listView.count)
        Ui.dialog().listView.performItemClick(null, 0, 0); Ui.type("Annie"); Ui.press()
        waitFor("rename") { Ui.toast() == "Profile renamed" }
        assertEquals("Annie", anna.profiles[1])
        list.getChildAt(1).performClick()
        // Item 1 on Kids' menu is delete, and press confirms it.
        Ui.dialog().listView.performItemClick(null, 1, 1); Ui.press()
        waitFor("delete") { Ui.toast() == "Profile deleted" }
        assertEquals(listOf("Annie   ✎  (main)"), a.labels())
        // Only profile 1 remains in the account after the delete.
        assertEquals(listOf(1), anna.profiles.keys.toList())
    }
}
