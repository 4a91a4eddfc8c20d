/*
 * Opens the licences screen from Settings and checks its header, its credits list and the full
 * licence texts by substring.
 */
package io.garvotor.player

import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicensesActivityTest {
    @Test fun settingsLicencesShowsHeaderCreditsAndTheThreeTexts() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // open clicks the Settings button and returns the started screen as a LicensesActivity,
        // whose views are read below.
        val a = open(settings, R.id.licensesBtn, LicensesActivity::class.java)
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
        assertTrue(text(R.id.licHeader).contains("Version 2.5.98"))
        assertTrue(text(R.id.licList).contains("FFmpeg 6.0.2") && text(R.id.licList).contains("WireGuard for Android"))
        val texts = text(R.id.licTexts)
        for (s in listOf("Version 2.0, January 2004", "GNU LESSER GENERAL PUBLIC LICENSE\n", "Permission is hereby granted"))
            // The expected substring is passed as the failure message, so a failure names the text
            // that is missing.
            assertTrue(s, texts.contains(s))
    }
}
