package io.garvotor.player

import io.garvotor.player.stubs.StandIns
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SportsSourceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val sources = listOf(SportsSource.Src("nfl", "NFL"), SportsSource.Src("nba", "NBA"))

    @Test fun savedChoiceIsUsedOnlyWhileListed() {
        // Nothing saved yet, so the first source wins.
        assertEquals("nfl", SportsSource.resolve(ctx, sources))
        SportsSource.setKey(ctx, "nba")
        assertEquals("nba", SportsSource.resolve(ctx, sources))
        SportsSource.setKey(ctx, "f1")
        // "f1" is not listed, so resolve falls back to the first source, "nfl", rather than
        // keeping the saved key.
        assertEquals("nfl", SportsSource.resolve(ctx, sources))
        assertEquals("", SportsSource.resolve(ctx, emptyList()))
    }

    @Test fun sourcesComeFromTheBackend() {
        StandIns.start()
        val listed = SportsSource.list(OkHttpClient())
        assertEquals(listOf("main", "us"), listed.map { it.key })
        assertEquals("main", SportsSource.resolve(ctx, listed))
    }
}
