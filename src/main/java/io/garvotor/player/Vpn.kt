package io.garvotor.player

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Client for the portal's VPN service: the subscriber's VPN entitlement, its locations and a
 *  location's WireGuard config, with the saved portal email/password. Blocking — off the main thread. */
object Vpn {
    private val JSON = "application/json".toMediaType()
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    data class Server(val id: String, val name: String, val city: String, val country: String)
    data class Status(val hasVpn: Boolean, val servers: List<Server>)

    /** Null when not signed in, when the portal doesn't answer ok, or on network failure. */
    fun status(ctx: Context): Status? = post(ctx, "/api/public/app-vpn", JSONObject()) { j ->
        val arr = j.optJSONArray("servers") ?: JSONArray()
        Status(j.optBoolean("hasVpn"), (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Server(o.optString("id"), o.optString("name"), o.optString("city"), o.optString("country"))
        })
    }

    /** The server's wg-quick config text, or null. */
    fun config(ctx: Context, id: String): String? =
        post(ctx, "/api/public/app-vpn/config", JSONObject().put("id", id)) { it.optString("config").ifBlank { null } }

    private fun <T> post(ctx: Context, path: String, body: JSONObject, read: (JSONObject) -> T): T? {
        val p = ctx.getSharedPreferences("pstv", Context.MODE_PRIVATE)
        val email = p.getString("portal_email", "").orEmpty()
        if (email.isBlank()) return null
        body.put("email", email).put("password", p.getString("portal_pass", "").orEmpty())
        val base = "https://portal.example/api/public/app-config".substringBefore("/api/")
        return try {
            http.newCall(Request.Builder().url("$base$path").post(body.toString().toRequestBody(JSON)).build())
                .execute().use {
                    val j = JSONObject(it.body?.string() ?: "{}")
                    if (j.optBoolean("ok")) read(j) else null
                }
        } catch (_: Exception) { null }
    }
}
