/*
 * Fetches a subscriber's invoices and account credit from the billing portal and starts invoice
 * payments, using blocking HTTP calls through one shared OkHttp client. fetch and initPay both
 * read the saved portal email and password from the "pstv" preferences and post them as JSON,
 * while enabledMethods makes a plain GET. Each reply is parsed with lenient opt lookups, so
 * missing fields become empty strings or zero, and any exception yields null or an empty list.
 */
package io.garvotor.player

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Client for the billing portal. We authenticate with the subscriber's
 *  saved portal email/password and read their invoices + account credit. */
object Billing {
    private val JSON = "application/json".toMediaType()
    /**
     * One client is shared by every call here; a request can block for up to 10 seconds to connect
     * and 20 seconds per read.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Built by fetch from each invoice object; absent fields arrive as 0 or an empty string, not
     * null.
     */
    data class Invoice(
        val id: Int,
        val number: String,
        val total: Double,
        val dueDate: String,
        val description: String,
        val payUrl: String
    )
    data class Result(
        val portalUrl: String,
        val credit: Double,
        val invoices: List<Invoice>
    )

    /** Fetch the subscriber's billing using saved portal credentials.
     *  Blocking — call off the main thread. Null when not configured,
     *  when the portal doesn't answer ok, or on network failure. */
    fun fetch(ctx: Context): Result? {
        val p = ctx.getSharedPreferences("pstv", Context.MODE_PRIVATE)
        val email = p.getString("portal_email", "").orEmpty()
        val pass = p.getString("portal_pass", "").orEmpty()
        // A blank email returns null before any network call, but an empty password is still sent.
        if (email.isBlank()) return null
        // substringBefore keeps only the part before the first "/api/", so the scheme and host
        // remain and each endpoint path is appended to that.
        val base = "https://portal.example/api/public/app-config".substringBefore("/api/")
        val body = JSONObject().put("email", email).put("password", pass)
            .toString().toRequestBody(JSON)
        return try {
            val resp = http.newCall(
                Request.Builder().url("$base/api/public/app-billing").post(body).build()
            ).execute()
            resp.use {
                val j = JSONObject(it.body?.string() ?: "{}")
                // Because use is inline, this return leaves fetch itself with null, and the
                // response is still closed.
                if (!j.optBoolean("ok")) return null
                // A reply that is ok but has no invoices array gives a Result with an empty list.
                val arr = j.optJSONArray("invoices") ?: JSONArray()
                // getJSONObject throws if an element is not an object, and the catch below then
                // turns the whole fetch into null.
                val list = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    Invoice(
                        id = o.optInt("id"),
                        number = o.optString("number"),
                        total = o.optDouble("total", 0.0),
                        dueDate = o.optString("dueDate"),
                        description = o.optString("description"),
                        payUrl = o.optString("payUrl")
                    )
                }
                Result(j.optString("portalUrl"), j.optDouble("credit", 0.0), list)
            }
        } catch (_: Exception) { null }
    }

    /** Which pay methods are enabled (GET /api/payment-methods). Blocking. */
    fun enabledMethods(): List<String> {
        val base = "https://portal.example/api/public/app-config".substringBefore("/api/")
        return try {
            val resp = http.newCall(Request.Builder().url("$base/api/payment-methods").build()).execute()
            resp.use {
                val o = JSONObject(it.body?.string() ?: "{}")
                // The output keeps this fixed order, dropping keys that are absent or not true, so
                // {"zelle":true,"venmo":true} gives ["venmo", "zelle"].
                listOf("venmo", "cashapp", "zelle", "paypal").filter { m -> o.optBoolean(m) }
            }
        } catch (_: Exception) { emptyList() }
    }

    /** Result of "Pay now": the amount, the pay reference, and the
     *  handle + payment link for the chosen method. */
    data class PayInfo(val method: String, val amount: Double, val handle: String, val link: String, val refCode: String)

    /** Start payment of an invoice with the given method and return the
     *  handle/link to show on-TV. Blocking — off the main thread. */
    fun initPay(ctx: Context, invoiceId: Int, method: String): PayInfo? {
        val p = ctx.getSharedPreferences("pstv", Context.MODE_PRIVATE)
        val email = p.getString("portal_email", "").orEmpty()
        val pass = p.getString("portal_pass", "").orEmpty()
        if (email.isBlank()) return null
        val base = "https://portal.example/api/public/app-config".substringBefore("/api/")
        val body = JSONObject().put("email", email).put("password", pass)
            .put("invoice_id", invoiceId).put("method", method)
            .toString().toRequestBody(JSON)
        return try {
            val resp = http.newCall(
                Request.Builder().url("$base/api/public/app-invoice-pay").post(body).build()
            ).execute()
            resp.use {
                val j = JSONObject(it.body?.string() ?: "{}")
                if (!j.optBoolean("ok")) return null
                // Each method reads its own handle key from the reply, and only venmo and cashapp
                // supply a link. The else branch covers paypal as well as any unrecognised method.
                when (method) {
                    "venmo" -> {
                        val handle = j.optString("venmoHandle")
                        val app = j.optString("venmoAppLink")
                        // The app link is preferred, and the web link is used only when the app
                        // link is blank or absent.
                        val link = if (app.isNotBlank()) app else j.optString("venmoWebLink")
                        PayInfo(method, j.optDouble("amount", 0.0), handle, link, j.optString("refCode"))
                    }
                    "zelle" -> PayInfo(method, j.optDouble("amount", 0.0), j.optString("zelleId"), "", j.optString("refCode"))
                    "cashapp" -> PayInfo(method, j.optDouble("amount", 0.0), j.optString("cashTag"), j.optString("cashappLink"), j.optString("refCode"))
                    else -> PayInfo(method, j.optDouble("amount", 0.0), j.optString("paypalEmail"), "", j.optString("refCode"))
                }
            }
        } catch (_: Exception) { null }
    }

    /**
     * Unknown method keys are returned unchanged as their own label.
     */
    fun methodLabel(m: String) = when (m) {
        "venmo" -> "Venmo"; "zelle" -> "Zelle"; "cashapp" -> "Cash App"; "paypal" -> "PayPal"; else -> m
    }
}
