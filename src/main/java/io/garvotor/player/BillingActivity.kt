package io.garvotor.player

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Billing screen — the account's credit and open invoices. Choosing an invoice offers the
 * enabled pay methods and then shows the amount, where to send it and the reference.
 */
class BillingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)
        val status = findViewById<TextView>(R.id.billStatus)
        status.text = "Loading…"

        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { Billing.fetch(this@BillingActivity) }
            if (r == null) { status.text = "Could not load billing. Check your connection and try again."; return@launch }
            findViewById<TextView>(R.id.billCredit).text = "Account credit: ${money(r.credit)}"
            status.text = if (r.invoices.isEmpty()) "No open invoices." else "Open invoices — choose one to pay."
            val list = findViewById<LinearLayout>(R.id.billList)
            for (inv in r.invoices) list.addView(TextView(this@BillingActivity).apply {
                text = "${inv.number}  ·  ${money(inv.total)}\n${inv.description}\nDue ${inv.dueDate}"
                textSize = 17f
                setTextColor(Th.c(0xFFF1F5F9.toInt()))
                setThemedBackground(R.drawable.bill_card_bg)
                setPadding(32, 24, 32, 24)
                isFocusable = true
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = 14 }
                setOnClickListener { choose(inv) }
            })
            list.getChildAt(0)?.requestFocus()
        }
    }

    private fun choose(inv: Billing.Invoice) = lifecycleScope.launch {
        val methods = withContext(Dispatchers.IO) { Billing.enabledMethods() }
        val d = AlertDialog.Builder(this@BillingActivity).setTitle("Pay ${inv.number} (${money(inv.total)}) with")
        if (methods.isEmpty()) d.setMessage("No payment methods are available right now.")
        else d.setItems(methods.map { Billing.methodLabel(it) }.toTypedArray()) { _, w -> pay(inv, methods[w]) }
        d.showBlue()
    }

    private fun pay(inv: Billing.Invoice, method: String) = lifecycleScope.launch {
        val info = withContext(Dispatchers.IO) { Billing.initPay(this@BillingActivity, inv.id, method) }
        AlertDialog.Builder(this@BillingActivity).setTitle("Pay ${inv.number} by ${Billing.methodLabel(method)}")
            .setMessage(if (info == null) "Couldn't start the payment. Please try again later." else listOfNotNull(
                "Amount: ${money(info.amount)}",
                info.handle.ifBlank { null }?.let { "Send to: $it" },
                info.link.ifBlank { null }?.let { "Link: $it" },
                "Reference: ${info.refCode} (add it to the payment note)",
            ).joinToString("\n"))
            .setPositiveButton("OK", null).showBlue(true)
    }

    private fun money(v: Double) = String.format(Locale.US, "$%.2f", v)
}
