/*
 * Tests the parental filter: PIN checks against the stored setting, which names count as adult
 * only while the filter is on, and panel lists that drop adult categories and titles while it is
 * on.
 */
package io.garvotor.player

import io.garvotor.player.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParentalTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val main = Playlist("main", "Garvotor Main", "http://iptv.example:8080", "anna", "anna-line")

    @Test fun pinMatchesOnlyTheStoredHashAndOnlyAFlipClearsTheCache() {
        Parental.load(ctx)
        // Before any PIN is set, even an empty entry does not match.
        assertFalse(Parental.checkPin(ctx, ""))
        Standalone.setPin(ctx, "1234")
        assertTrue(Parental.on)
        assertTrue(Parental.checkPin(ctx, "1234"))
        assertFalse(Parental.checkPin(ctx, "4321"))
        // apply reports true only when the on/off state flips. Turning it on while it is already
        // on returns false; turning it off returns true.
        assertFalse(Parental.apply(ctx, true, "s", "h"))
        assertTrue(Parental.apply(ctx, false, "", ""))
        // Once the filter is off, the old PIN no longer matches.
        assertFalse(Parental.checkPin(ctx, "1234"))
    }

    @Test fun adultNamesAreMatchedOnlyWhileOn() {
        Parental.apply(ctx, false, "", "")
        assertFalse(Parental.isAdult("Adults"))
        Parental.apply(ctx, true, "s", "h")
        for (n in listOf("Adults", "Midnight Hotel XXX", "Velvet 18+", "+18 Club", "Films for adults")) assertTrue(n, Parental.isAdult(n))
        // "Adultswim" doesn't count, so a word glued to others isn't matched. An empty name and
        // null are both accepted and count as not adult.
        for (n in listOf("Kids", "Adultswim", "Night Lounge", "", null)) assertFalse("$n", Parental.isAdult(n))
    }

    @Test fun panelListsDropAdultCategoriesAndTitlesWhileOn() {
        StandIns.start()
        Parental.apply(ctx, true, "s", "h")
        val x = main.xtream()
        assertEquals(listOf("News", "Sports", "Kids"), x.liveCategories().map { it.name })
        val live = x.liveChannels().map { it.name }
        // Adult live titles are dropped while the "Kids" category stays.
        assertFalse(live.contains("Night Lounge")); assertFalse(live.contains("Velvet 18+"))
        assertFalse(x.vodStreams().any { it.name == "Midnight Hotel XXX" })
        Parental.apply(ctx, false, "", "")
        // A fresh client made after turning the filter off lists the adult channel again.
        assertTrue(main.xtream().liveChannels().any { it.name == "Night Lounge" })
    }
}
