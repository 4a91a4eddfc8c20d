package io.garvotor.player

import android.app.ActivityManager
import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.view.Display
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.util.Locale

/**
 * One device-state snapshot per line, sent through [Diag]. Fields are
 * blank-safe: anything unreadable is "-", and a probe failure can never take
 * a snapshot down. Covers network type and Wi-Fi signal, uptime, storage,
 * RAM, thermal state, display mode, the display's HDR formats,
 * compressed-audio passthrough, and which server/login the device points at.
 */
object DeviceDiag {

    // Minimum spacing between lines sent for network changes.
    private const val NET_LINE_GAP_MS = 5 * 60_000L

    private var lastNetKey: String? = null
    private var lastNetLineAt = 0L
    private var netPending = false
    @Volatile private var watching = false
    private val lock = Any()
    // Transport signature of the last capabilities callback.
    @Volatile private var lastRaw = ""

    /** Live-player facts for lines sent on network changes. Written from the
     *  player thread; read from poster threads — hence @Volatile. */
    @Volatile var playerDecoder: String? = null
    @Volatile var playerHost: String? = null

    /** Call once a session is up: records the time of the first line, posts
     *  a report and starts the network watcher. */
    fun install(ctx: Context) {
        val app = ctx.applicationContext
        // Starts the gap clock here, so the first network-change line comes at least
        // NET_LINE_GAP_MS after this report.
        synchronized(lock) { lastNetLineAt = SystemClock.elapsedRealtime() }
        report(app, playerDecoder, playerHost)
        watchNetwork(app)
    }

    /** Posts one device line for the current state from a background
     *  thread. Safe to call from any thread. */
    fun report(ctx: Context, decoder: String?, server: String?) {
        val app = ctx.applicationContext
        // A new thread runs each call, and any failure is swallowed.
        Thread { runCatching { send(app, net(app), decoder, server) } }.start()
    }

    private fun send(app: Context, n: Net, decoder: String?, server: String?) {
        // Records the reported key, including keys from report() lines, so the watcher compares
        // against what was last sent.
        synchronized(lock) { lastNetKey = n.key }
        Diag.event(app, "INFO", "device", line(app, n, decoder, server))
    }

    private fun line(ctx: Context, n: Net, decoder: String?, server: String?): String {
        val st = storage(ctx)
        // A known server wins; otherwise the playlist's host.
        val host = server?.takeIf { it.isNotBlank() } ?: probe { playlistHost(ctx) }
        return buildString {
            append("net=").append(n.type)
            append(" band=").append(n.band)
            append(" signal=").append(n.signal)
            append(" bars=").append(n.bars)
            append(" link=").append(n.link)
            append(" vpn=").append(n.vpn)
            append(" uptime=").append(probe { uptime() })
            append(" storage=").append(
                if (st != null) "${gb(st.first)}/${gb(st.second)}GB" else "-"
            )
            append(" ram=").append(probe { ram(ctx) })
            append(" ramfree=").append(probe { ramFree(ctx) })
            append(" thermal=").append(probe { thermal(ctx) })
            append(" tv=").append(probe { tv(ctx) })
            append(" hdr=").append(probe { hdr(ctx) })
            append(" audio=").append(probe { audio(ctx) })
            append(" login=").append(probe { login(ctx) })
            append(" server=").append(tok(host))
            append(" decoder=").append(tok(decoder))
        }
    }

    /** Tokens for a health report's top line. */
    fun healthTokens(ctx: Context): String {
        val app = ctx.applicationContext
        val n = net(app)
        // Only available storage is shown here, not total.
        return "signal=" + n.signal +
                " thermal=" + probe { thermal(app) } +
                " storage=" + (storage(app)?.let { "${gb(it.first)}GB" } ?: "-")
    }

    /** "sw:c2.android.aac.decoder" / "hw:OMX.MTK.VIDEO.DECODER.AVC";
     *  null on null/blank. */
    fun decoderLabel(name: String?): String? {
        // Null, blank or whitespace-only names return null.
        val n = tok(name).takeIf { it != "-" } ?: return null
        val l = n.lowercase(Locale.US)
        // Known software codecs, and names outside the omx./c2. families,
        // are software; "arc." is always hardware.
        val sw = !l.startsWith("arc.") && (
                l.startsWith("omx.google.") || l.startsWith("omx.ffmpeg.") ||
                (l.startsWith("omx.sec.") && l.contains(".sw.")) ||
                l == "omx.qcom.video.decoder.hevcswvdec" ||
                l.startsWith("c2.android.") || l.startsWith("c2.google.") ||
                !(l.startsWith("omx.") || l.startsWith("c2.")))
        return (if (sw) "sw:" else "hw:") + n
    }

    /** Lower-case host part of a URL; null when there is none. */
    fun hostOf(url: String?): String? {
        // A null URL is parsed as "", which has no host.
        val h = runCatching { Uri.parse(url ?: "").host }.getOrNull()
        return h?.lowercase(Locale.US)?.takeIf { it.isNotBlank() }
    }

    // -- network --

    private class Net(
        val type: String,
        val vpn: String,
        val band: String = "-",
        val signal: String = "-", // "-52dBm" | "-"
        val bars: String = "-",   // "0".."4"  | "-"
        val link: String = "-"    // "866Mbps" | "-"
    ) {
        // Transport and VPN only; signal readings are left out.
        val key get() = "$type/$vpn"
    }

    private fun net(ctx: Context): Net {
        val cm = runCatching {
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }.getOrNull() ?: return Net("-", "-")
        val (type, vpn) = runCatching { typeOf(cm) }.getOrElse { "-" to "-" }
        // Band, signal, bars and link are read only for Wi-Fi. This includes a VPN whose
        // underlying network resolves to Wi-Fi.
        if (type != "wifi") return Net(type, vpn)
        val wi = runCatching {
            (ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .connectionInfo
        }.getOrNull() ?: return Net(type, vpn)
        // -126..-1 is the real rssi range; redacted or invalid readings
        // fall outside it and become "-".
        val rssi = runCatching { wi.rssi }.getOrNull()
            ?.takeIf { it in -126..-1 }
        // An unreadable frequency becomes 0, which falls outside every band and shows "-".
        val freq = runCatching { wi.frequency }.getOrNull() ?: 0
        val band = when (freq) {
            in 2400..2500 -> "2.4GHz"
            in 4900..5924 -> "5GHz"
            in 5925..7125 -> "6GHz"
            else -> "-"
        }
        val bars = if (rssi != null)
            runCatching {
                // Five levels give 0..4; the coerce keeps the token in that range.
                WifiManager.calculateSignalLevel(rssi, 5).coerceIn(0, 4).toString()
            }.getOrNull() ?: "-"
        else "-"
        // A missing or non-positive link speed shows as "-".
        val speed = runCatching { wi.linkSpeed }.getOrNull() ?: -1
        return Net(
            type, vpn, band,
            signal = if (rssi != null) "${rssi}dBm" else "-",
            bars = bars,
            link = if (speed > 0) "${speed}Mbps" else "-"
        )
    }

    private fun typeOf(cm: ConnectivityManager): Pair<String, String> =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // API 21-22: activeNetwork does not exist yet.
            @Suppress("DEPRECATION")
            val ni = cm.activeNetworkInfo
            @Suppress("DEPRECATION")
            if (ni == null || !ni.isConnected) "none" to "off"
            else when (ni.type) {
                ConnectivityManager.TYPE_WIFI -> "wifi" to "off"
                ConnectivityManager.TYPE_ETHERNET -> "ethernet" to "off"
                // A VPN is reported by its underlying transport, with vpn=on.
                ConnectivityManager.TYPE_VPN -> underlying(cm) to "on"
                else -> "other" to "off"
            }
        } else {
            val net = cm.activeNetwork ?: return "none" to "off"
            val caps = cm.getNetworkCapabilities(net) ?: return "none" to "off"
            val vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            val type = when {
                // Wi-Fi and Ethernet are checked before VPN, so a VPN network that also lists a
                // transport reports that transport directly.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                vpn -> underlying(cm) // TRANSPORT_VPN carries no underlying type
                else -> "other"
            }
            type to (if (vpn) "on" else "off")
        }

    @Suppress("DEPRECATION")
    private fun underlying(cm: ConnectivityManager): String {
        for (nw in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(nw) ?: continue
            // Skips the VPN itself and networks without internet. The first Wi-Fi or Ethernet
            // found wins; anything else gives "other".
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi"
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet"
        }
        return "other"
    }

    private fun watchNetwork(app: Context) {
        if (watching || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        runCatching {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Capabilities changes fire on every signal change, so coalesce
            // to the transport signature: only transport edges matter here.
            // Debounce/cooldown live in netChanged(), which both callbacks
            // drive.
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(
                    network: Network, caps: NetworkCapabilities
                ) {
                    val raw = (if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) "w" else "") +
                        (if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) "e" else "") +
                        (if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) "v" else "")
                    // The signature is transports only, e.g. Wi-Fi plus VPN gives "wv". Pure
                    // signal changes keep it equal and are ignored.
                    if (raw != lastRaw) { lastRaw = raw; netChanged(app) }
                }

                override fun onLost(network: Network) {
                    // Cleared so the next capabilities callback counts as a change, even when it
                    // shows the same transports.
                    lastRaw = ""
                    netChanged(app)
                }
            })
            // Set only after registration succeeds; if registration throws, a later install()
            // tries again.
            watching = true
        }
    }

    /** Network just changed: wait at least 3s, and until NET_LINE_GAP_MS has
     *  passed since the last line, then re-read the network and send a line
     *  only if its key moved. Calls during the wait collapse into one. */
    private fun netChanged(app: Context) {
        // Only one waiting thread at a time. Calls during the wait return here, and the waiting
        // thread re-reads the network after sleeping, so it still sees the latest state.
        synchronized(lock) { if (netPending) return; netPending = true }
        Thread {
            try {
                val wait = synchronized(lock) {
                    // Example: with the last line at T and a 5-minute gap, a change at T+60s waits
                    // 240000 ms. At T+10min the result is negative, so the 3s floor applies.
                    lastNetLineAt + NET_LINE_GAP_MS - SystemClock.elapsedRealtime()
                }
                Thread.sleep(maxOf(wait, 3_000L))
                // Pending is cleared before the network is read, so a change that fires during the
                // read starts a fresh wait instead of being dropped.
                synchronized(lock) { netPending = false }
                val n = net(app)
                val changed = synchronized(lock) {
                    (n.key != lastNetKey).also {
                        if (it) lastNetLineAt = SystemClock.elapsedRealtime()
                    }
                }
                if (changed) send(app, n, playerDecoder, playerHost)
            } catch (e: Throwable) {
                // Without this reset, netPending would stay true and no later change could
                // schedule a line.
                synchronized(lock) { netPending = false } // never wedge
            }
        }.apply { isDaemon = true }.start()
    }

    // -- atoms --

    private fun uptime(): String {
        val m = SystemClock.elapsedRealtime() / 60_000
        // Example: 1500 min gives "1d1h"; 75 min gives "1h15m".
        return if (m >= 1440) "${m / 1440}d${(m % 1440) / 60}h" else "${m / 60}h${m % 60}m"
    }

    private fun storage(ctx: Context): Pair<Long, Long>? = runCatching {
        val st = StatFs(ctx.filesDir.path)
        st.availableBytes to st.totalBytes
    }.getOrNull()?.takeIf { it.second > 0 }

    /**
     * Example: 1610612736 bytes gives "1.5".
     */
    private fun gb(b: Long) = String.format(Locale.US, "%.1f", b / (1024.0 * 1024 * 1024))

    private fun ram(ctx: Context): String {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Whole MiB, e.g. 2147483648 bytes gives "2048MB".
        return if (mi.totalMem > 0) "${mi.totalMem / 1048576}MB" else "-"
    }

    private fun ramFree(ctx: Context): String {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        return if (mi.availMem > 0) "${mi.availMem / 1048576}MB" else "-"
    }

    private fun thermal(ctx: Context): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "-"
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        return when (pm.currentThermalStatus) {
            PowerManager.THERMAL_STATUS_NONE -> "none"
            PowerManager.THERMAL_STATUS_LIGHT -> "light"
            PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
            PowerManager.THERMAL_STATUS_SEVERE -> "severe"
            PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
            PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
            PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
            else -> "-"
        }
    }

    @Suppress("DEPRECATION") // default display is 0
    private fun display(ctx: Context): Display? =
        (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .getDisplay(Display.DEFAULT_DISPLAY)

    private fun tv(ctx: Context): String {
        val d = display(ctx) ?: return "-"
        // From API 23 the physical mode size is used; older versions use the real size and refresh
        // rate.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            d.mode.let {
                "${it.physicalWidth}x${it.physicalHeight}@${Math.round(it.refreshRate)}"
            }
        else {
            val p = Point()
            @Suppress("DEPRECATION") d.getRealSize(p)
            "${p.x}x${p.y}@${Math.round(d.refreshRate)}"
        }
    }

    private fun hdr(ctx: Context): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return "-"
        val d = display(ctx) ?: return "-"
        @Suppress("DEPRECATION")
        val caps = d.hdrCapabilities ?: return "-"
        val types = caps.supportedHdrTypes ?: return "-"
        val names = listOf(
            Display.HdrCapabilities.HDR_TYPE_HDR10 to "HDR10",
            Display.HdrCapabilities.HDR_TYPE_HLG to "HLG",
            Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION to "DV",
            Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS to "HDR10+"
        ).filter { types.contains(it.first) }
        // "none" means the display reports no listed HDR type; "-" means unreadable or below API
        // 24.
        return if (names.isEmpty()) "none" else names.joinToString(",") { it.second }
    }

    private fun audio(ctx: Context): String {
        // Each encoding is probed on its own, and a throwing probe counts as unsupported.
        val caps = AudioCapabilities.getCapabilities(ctx)
        val enc = listOf(
            android.media.AudioFormat.ENCODING_PCM_16BIT to "pcm",
            android.media.AudioFormat.ENCODING_AC3 to "ac3",
            android.media.AudioFormat.ENCODING_E_AC3 to "eac3",
            android.media.AudioFormat.ENCODING_E_AC3_JOC to "eac3joc",
            android.media.AudioFormat.ENCODING_AC4 to "ac4",
            android.media.AudioFormat.ENCODING_DTS to "dts",
            android.media.AudioFormat.ENCODING_DTS_HD to "dtshd",
            android.media.AudioFormat.ENCODING_DTS_UHD_P2 to "dtsx",
            android.media.AudioFormat.ENCODING_DOLBY_TRUEHD to "truehd"
        ).filter { runCatching { caps.supportsEncoding(it.first) }.getOrDefault(false) }
        // No supported encoding gives "-".
        return enc.joinToString(",") { it.second }.ifEmpty { "-" }
    }

    private fun login(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("pstv", Context.MODE_PRIVATE)
        val email = prefs.getString("portal_email", "")
        return when {
            // A stored portal email takes precedence over any playlists.
            !email.isNullOrBlank() -> "portal"
            Playlists.load(ctx).isNotEmpty() -> "playlist"
            else -> "-"
        }
    }

    /** Host the device talks to: the stream base (or server URL) host of the
     *  enabled playlist, else the first one. */
    private fun playlistHost(ctx: Context): String {
        val pls = Playlists.load(ctx)
        // The enabled playlist is used, else the first; no playlists gives "-".
        val pl = pls.firstOrNull { it.enabled } ?: pls.firstOrNull() ?: return "-"
        // A loaded stream base takes precedence over the configured server URL.
        val base = App.loaded[pl.id]?.streamBase ?: pl.serverUrl
        return hostOf(base) ?: "-"
    }

    /** Line-safe token: never blank, never containing whitespace. */
    private fun tok(s: String?): String =
        s?.trim()?.replace(Regex("\\s+"), "_")?.takeIf { it.isNotEmpty() } ?: "-"

    /**
     * Any exception or blank result becomes "-", so a failing probe cannot break the line.
     */
    private inline fun probe(f: () -> String): String = runCatching { tok(f()) }.getOrDefault("-")

    /** Accumulates media loads between take() calls: speed = download rate
     *  over loads with a known duration; need = bitrate the loaded media
     *  requires (bytes over the media time they cover). */
    class LoadWindow {
        private var bytes = 0L; private var loadMs = 0L
        private var needBytes = 0L; private var mediaMs = 0L

        fun add(info: LoadEventInfo,
                data: MediaLoadData) {
            // Only media loads that actually delivered bytes count.
            if (data.dataType != androidx.media3.common.C.DATA_TYPE_MEDIA ||
                info.bytesLoaded <= 0
            ) return
            // Loads without a duration still count toward need when their media times are known.
            if (info.loadDurationMs > 0) {
                bytes += info.bytesLoaded; loadMs += info.loadDurationMs
            }
            val s = data.mediaStartTimeMs
            val e = data.mediaEndTimeMs
            // Need counts only loads with both media times set and a positive span.
            if (s != androidx.media3.common.C.TIME_UNSET &&
                e != androidx.media3.common.C.TIME_UNSET && e > s
            ) { needBytes += info.bytesLoaded; mediaMs += e - s }
        }

        fun take(): String {
            // Example: 5000000 bytes over 4000 ms gives 5000000*8/4000/1000 = "10.0Mbps".
            val s = "speed=" + mbps(bytes, loadMs) + " need=" + mbps(needBytes, mediaMs)
            // Each take() reports only the loads since the previous call.
            bytes = 0; loadMs = 0; needBytes = 0; mediaMs = 0
            return s
        }

        private fun mbps(b: Long, ms: Long) =
            if (ms <= 0) "-" else
                String.format(Locale.US, "%.1fMbps", b * 8.0 / ms / 1000.0)
    }
}
