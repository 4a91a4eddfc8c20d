/*
 * Lets the user pick a VPN server and toggle the connection. onCreate fetches the account's status
 * and server list off the main thread and fills the spinner. A click either disconnects, or
 * fetches and parses the server's config, stores it in pendingConf and pendingLabel, and asks for
 * system VPN permission. bringUp reads that stored state, either directly or after
 * onActivityResult reports a granted permission. renderState syncs the label and status with
 * VpnManager on create, on resume and after a disconnect.
 */
package io.garvotor.player

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.wireguard.config.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * VPN screen — pick a location, connect or disconnect. The server's WireGuard config
 * is fetched, parsed and handed to [VpnManager] once the system VPN permission is granted.
 */
class VpnActivity : AppCompatActivity() {

    /**
     * Indexes match spinner positions because the adapter is built from this list in the same
     * order.
     */
    private var servers: List<Vpn.Server> = emptyList()
    /**
     * Holds the parsed config across the permission dialog round trip; bringUp reads it later and
     * nothing clears it.
     */
    private var pendingConf: Config? = null
    private var pendingLabel = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vpn)

        val spinner = findViewById<Spinner>(R.id.vpnServer)
        val connectBtn = findViewById<Button>(R.id.vpnConnect)
        val status = findViewById<TextView>(R.id.vpnStatus)

        // Stays disabled unless the status fetch succeeds with hasVpn, so a failed load leaves no
        // way to connect.
        connectBtn.isEnabled = false
        renderState()
        // renderState has set the button label; its status text is replaced here until the fetch
        // returns.
        status.text = "Loading…"

        lifecycleScope.launch {
            val st = withContext(Dispatchers.IO) { Vpn.status(this@VpnActivity) }
            if (st == null) { status.text = "Couldn't reach the VPN service."; return@launch }
            if (!st.hasVpn) {
                status.text = "No VPN service on this account.\nAdd VPN from your account to use it here."
                return@launch
            }
            servers = st.servers
            spinner.adapter = ArrayAdapter(this@VpnActivity,
                android.R.layout.simple_spinner_dropdown_item, servers.map { serverLabel(it) })
            // Replaces the loading message with the current connection state.
            renderState()
            connectBtn.isEnabled = true
        }

        connectBtn.setOnClickListener {
            // Checked on each click, so the button toggles on actual VPN state rather than on its
            // label.
            if (VpnManager.isUp(this)) {
                // Disconnect.
                connectBtn.isEnabled = false
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) { VpnManager.disconnect(this@VpnActivity) }
                    connectBtn.isEnabled = true
                    renderState()
                }
                return@setOnClickListener
            }

            // getOrNull covers an empty spinner, whose selected position is -1.
            val srv = servers.getOrNull(spinner.selectedItemPosition) ?: return@setOnClickListener
            status.text = "Connecting…"
            connectBtn.isEnabled = false
            lifecycleScope.launch {
                val cfgText = withContext(Dispatchers.IO) { Vpn.config(this@VpnActivity, srv.id) }
                if (cfgText == null) { status.text = "Couldn't get a config for that server."; connectBtn.isEnabled = true; return@launch }
                pendingConf = withContext(Dispatchers.IO) {
                    // Parse exceptions become null, so a bad config shows a message instead of
                    // crashing.
                    runCatching {
                        Config.parse(cfgText.byteInputStream())
                    }.getOrNull()
                }
                if (pendingConf == null) { status.text = "That server's config was invalid."; connectBtn.isEnabled = true; return@launch }
                pendingLabel = serverLabel(srv)
                // A null intent means permission is already granted; otherwise the result arrives
                // in onActivityResult.
                val prep = VpnService.prepare(this@VpnActivity)
                if (prep != null) @Suppress("DEPRECATION") startActivityForResult(prep, REQ_VPN) else bringUp()
                // Re-enabled before connecting finishes, since bringUp runs in its own coroutine.
                connectBtn.isEnabled = true
            }
        }
    }

    override fun onResume() { super.onResume(); renderState() }

    private fun serverLabel(s: Vpn.Server): String {
        // City "Oslo" and country "Norway" give "Oslo, Norway"; if both are blank, the server name
        // is used.
        return listOf(s.city, s.country).filter { it.isNotBlank() }.joinToString(", ").ifBlank { s.name }
    }

    private fun renderState() {
        val up = VpnManager.isUp(this)
        findViewById<TextView>(R.id.vpnStatus).text =
            if (up) "Connected" + (if (VpnManager.currentServer.isNotBlank()) " — ${VpnManager.currentServer}" else "") + "."
            else "Not connected."
        findViewById<Button>(R.id.vpnConnect).text = if (up) "Disconnect" else "Connect"
    }

    private fun bringUp() {
        // Does nothing if no parsed config is pending.
        val conf = pendingConf ?: return
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { VpnManager.connect(this@VpnActivity, conf, pendingLabel) }
            findViewById<TextView>(R.id.vpnStatus).text =
                if (ok) "Connected — $pendingLabel." else "Connection failed."
            findViewById<Button>(R.id.vpnConnect).text = if (ok) "Disconnect" else "Connect"
        }
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result for this request, such as a cancelled dialog, counts as denied; other
        // request codes are ignored.
        if (requestCode == REQ_VPN && resultCode == RESULT_OK) bringUp()
        else if (requestCode == REQ_VPN) findViewById<TextView>(R.id.vpnStatus).text = "VPN permission denied."
    }

    /**
     * Matches the permission dialog's result to this screen's request.
     */
    companion object { const val REQ_VPN = 7001 }
}
