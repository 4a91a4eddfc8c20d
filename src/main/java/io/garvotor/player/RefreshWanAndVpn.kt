/*
 * Fetches this device's public IP from the config server off the main thread, then shows it on the
 * label with a colour that depends on VPN state.
 */
package io.garvotor.player

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Shows the WAN IP (this device's public egress IP), coloured by whether the
 *  VPN is up. */
suspend fun HomeActivity.refreshWanAndVpn(wan: TextView?) {
    val wanIp = withContext(Dispatchers.IO) {
        try {
            val base = "https://config.example/api/public/app-config".substringBefore("/api/")
            http.newCall(Request.Builder().url("$base/api/public/myip").build()).execute()
                .use { JSONObject(it.body!!.string()).optString("ip") }
        } catch (e: Exception) { "" }
    }
    // Any failure becomes an empty string in the catch, which shows as unavailable.
    wan?.text = if (wanIp.isNotBlank()) "WAN IP: $wanIp" else "WAN IP: unavailable"
    // VPN state is checked separately from the fetch.
    wan?.setTextColor(Th.c(if (VpnManager.isUp(this)) 0xFF37D67A.toInt() else 0xFF94A3B8.toInt()))
}
