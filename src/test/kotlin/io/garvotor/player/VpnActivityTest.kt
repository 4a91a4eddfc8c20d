package io.garvotor.player

import android.app.Activity
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowVpnService

/** Under Robolectric VpnService.prepare returns an empty Intent (consent needed) unless a test sets it to null. */
@RunWith(RobolectricTestRunner::class)
class VpnActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Tears down any tunnel a test left up, so the next test does not begin connected.
     */
    @After fun down() { VpnManager.disconnect(ctx) }

    private fun VpnActivity.status() = findViewById<TextView>(R.id.vpnStatus).text.toString()
    private fun VpnActivity.button() = findViewById<Button>(R.id.vpnConnect)

    /** Picks location [pos] and presses Connect; answers the system consent dialog with [consent] when it opens. */
    private fun VpnActivity.connect(pos: Int, consent: Int? = null): String {
        findViewById<Spinner>(R.id.vpnServer).setSelection(pos)
        button().performClick()
        if (consent != null) {
            var req: IntentForResult? = null
            // Polls until an activity was started for result with REQ_VPN; receiveResult then
            // hands that request the consent code as its result.
            waitFor("consent dialog") { req = shadowOf(this).nextStartedActivityForResult?.takeIf { it.requestCode == VpnActivity.REQ_VPN }; req != null }
            shadowOf(this).receiveResult(req!!.intent, consent, null)
        }
        waitFor("connect") { status() != "Connecting…" }
        return status()
    }

    private fun vpnFor(email: String, pass: String): VpnActivity {
        portalSignIn(email, pass)
        val a = Robolectric.buildActivity(VpnActivity::class.java).setup().get()
        // Either outcome ends the wait: loaded locations enable the button, while an account
        // without VPN shows the "No VPN" line instead.
        waitFor("locations") { a.button().isEnabled || a.status().startsWith("No VPN") }
        return a
    }

    @Test fun homeVpnConnectsAndDisconnectsThroughTheTunnel() {
        val home = Robolectric.buildActivity(HomeActivity::class.java, portalSignIn("anna@example.com", "anna-pass")).setup()
        // Drives Home through pause, stop, restart and resume before reading its VPN line, so the
        // line is read as Home shows it after coming back to the front.
        fun homeVpnLine(): String { home.pause().stop().restart().resume(); return home.get().findViewById<TextView>(R.id.vpnStatus).text.toString() }
        val a = open(home.get(), R.id.vpnChip, VpnActivity::class.java)
        val spinner = a.findViewById<Spinner>(R.id.vpnServer)
        waitFor("locations") { a.button().isEnabled }
        // Spinner order matters below: position 0 is Oslo, 1 is Amsterdam and 2 is Testland, the
        // one connect(2) expects to fail on its config.
        assertEquals(listOf("Oslo, Norway", "Amsterdam, Netherlands", "Testland"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })

        assertEquals("Connected — Oslo, Norway.", a.connect(0, consent = Activity.RESULT_OK))
        assertTrue(VpnManager.isUp(a))
        assertEquals("VPN: On · Oslo, Norway", homeVpnLine())

        a.button().performClick()
        waitFor("disconnect") { a.status() == "Not connected." }
        assertFalse(VpnManager.isUp(a))
        assertEquals("VPN: Off", homeVpnLine())

        ShadowVpnService.setPrepareResult(null) // consent already held: no dialog
        assertEquals("Connected — Amsterdam, Netherlands.", a.connect(1))
        assertEquals("Disconnect", a.button().text.toString())
    }

    @Test fun noVpnAccountMalformedConfigAndDeniedConsentAreRefused() {
        val ben = vpnFor("ben@example.com", "ben-pass")
        assertTrue(ben.status().startsWith("No VPN service on this account"))
        assertFalse(ben.button().isEnabled)

        val anna = vpnFor("anna@example.com", "anna-pass")
        assertEquals("That server's config was invalid.", anna.connect(2))
        assertEquals("VPN permission denied.", anna.connect(0, consent = Activity.RESULT_CANCELED))
        assertFalse(VpnManager.isUp(ctx))
        assertEquals("Connect", anna.button().text.toString())
    }
}
