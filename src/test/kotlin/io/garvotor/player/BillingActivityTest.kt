package io.garvotor.player

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.garvotor.player.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

fun waitFor(what: String, ok: () -> Boolean) {
    repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return; Thread.sleep(30) }
    throw AssertionError("timed out waiting for $what")
}

/** Runs the main looper in step with real time until [cond] holds or [ms] pass; says whether it holds. */
fun waitUntil(ms: Long = 8000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!cond() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50)
    }
    return cond()
}

/** The texts of every TextView under [v], in layout order. */
fun texts(v: android.view.View): List<String> = if (v is android.view.ViewGroup)
    (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

/** Anna's portal login (profile Anna) where sign-in saves it: the blank-name file and "pstv". */
fun portalLogin(ctx: android.content.Context) = listOf("", "pstv").forEach { ctx.getSharedPreferences(it, 0).edit()
    .putString("portal_email", "anna@example.com").putString("portal_pass", "anna-pass").putInt("last_profile", 1).commit() }

/** FileProvider keeps its roots for the process, while Robolectric gives each test a new data folder. */
fun freshFileProvider() = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    .run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }

/** Signs in with "My Account" on the Login screen against the backend stand-in; returns the Intent it starts (Home). */
fun portalSignIn(email: String, pass: String): Intent {
    StandIns.start(); StandIns.reset(); freshFileProvider()
    App.config = AppConfig.fetch("https://backend.example/api/public/app-config")
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.username).setText(email)
    login.findViewById<EditText>(R.id.password).setText(pass)
    login.findViewById<Button>(R.id.signIn).performClick()
    waitFor("sign-in") { login.isFinishing }
    return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}

/** Starts what [from]'s button [id] opens. */
fun <T : android.app.Activity> open(from: android.app.Activity, id: Int, cls: Class<T>): T {
    from.findViewById<android.view.View>(id).performClick()
    val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(cls.name, next.component!!.className)
    return Robolectric.buildActivity(cls, next).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class BillingActivityTest {
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test fun settingsBillingShowsCreditInvoicesAndPayInstructions() {
        portalSignIn("anna@example.com", "anna-pass")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val a = open(settings, R.id.billingBtn, BillingActivity::class.java)
        val list = a.findViewById<LinearLayout>(R.id.billList)
        waitFor("invoices") { list.childCount == 2 }
        assertEquals("Account credit: $2.50", a.findViewById<TextView>(R.id.billCredit).text.toString())
        assertEquals("INV-1001  ·  $14.99\nTV Basic, one month\nDue 2026-01-15", (list.getChildAt(0) as TextView).text.toString())

        list.getChildAt(0).performClick()
        waitFor("pay methods") { ShadowDialog.getLatestDialog() != null }
        val methods = dialog().listView
        assertEquals(listOf("Venmo", "Cash App", "Zelle"), (0 until methods.adapter.count).map { methods.adapter.getItem(it).toString() })
        val choose = dialog()
        methods.performItemClick(methods.getChildAt(0) ?: methods, 0, 0)
        waitFor("pay instructions") { dialog() !== choose }
        assertEquals("Amount: $14.99\nSend to: @garvotor-tv\nLink: venmo://paycharge?txn=pay&recipients=garvotor-tv\n" +
            "Reference: INV-1001-VENMO (add it to the payment note)",
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test fun withoutAPortalLoginTheStatusSaysItCouldNotLoad() {
        val a = Robolectric.buildActivity(BillingActivity::class.java).setup().get()
        val status = a.findViewById<TextView>(R.id.billStatus)
        waitFor("status") { status.text.startsWith("Could not load") }
        assertEquals(0, a.findViewById<LinearLayout>(R.id.billList).childCount)
    }
}
