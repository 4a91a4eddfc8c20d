/*
 * Robolectric tests that apply a JSON theme with Th.update and compare what Th.c returns against
 * fixed ARGB colours. They then check that Th.load rebuilds the theme from what the "pstv" shared
 * preferences hold.
 */
package io.garvotor.player

import androidx.core.view.ViewCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Hex literals whose top byte is FF exceed Int range and are Long in Kotlin, so toInt() keeps
     * their bit pattern as a signed ARGB Int; red and gold are the theme's "#E50914" and "#F5C518"
     * at full alpha.
     */
    private val blue = 0xFF5B9DF9.toInt(); private val grey = 0xFF94A3B8.toInt()
    private val red = 0xFFE50914.toInt(); private val gold = 0xFFF5C518.toInt()
    private val theme get() = JSONObject("""{"accent":"#E50914","tabs":"#F5C518"}""")

    @Test fun configThemeRecoloursStockAccentsPerRoleAndNoneKeepsThem() {
        Th.update(ctx, theme)
        assertEquals(red, Th.c(blue))
        assertEquals(gold, Th.c(blue, Th.roleOf("tab_selected")))
        assertEquals(0x22E50914, Th.c(0x225B9DF9))
        assertEquals(grey, Th.c(grey))
        assertEquals(red, ViewCompat.getBackgroundTintList(Th.newEditText(ctx))?.defaultColor)
        Th.update(ctx, null)
        assertFalse(Th.active)
        assertEquals(blue, Th.c(blue))
    }

    @Test fun loadRestoresThePersistedTheme() {
        Th.update(ctx, theme)
        val prefs = ctx.getSharedPreferences("pstv", 0)
        // toMap takes its own copy of the entries, so whatever update(ctx, null) does to the file
        // afterwards can't reach this snapshot; the restore below casts every value to String and
        // throws on any other type.
        val saved = prefs.all.toMap()
        Th.update(ctx, null)
        // The prefs file as the last run left it, then a fresh start.
        prefs.edit().apply { saved.forEach { (k, v) -> putString(k, v as String) } }.commit()
        Th.load(ctx)
        assertTrue(Th.active)
        assertEquals(red, Th.c(blue))
    }
}
