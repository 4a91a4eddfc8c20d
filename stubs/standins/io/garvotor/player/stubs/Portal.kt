/*
 * Backend stand-in (test code, not part of the app): answers every request the app sends to its
 * operator's backend hosts, from stubs/data config.json (app config; its licence is expired),
 * portal.json (app version, pay methods), accounts.json (sign-in, profiles, playlists, invoices, VPN),
 * sports.json (sources and events, timed from now) and vpn.json (VPN servers). Per account and
 * profile it keeps in memory what the app saves (profiles, parental PIN, saved playlists, favourites,
 * watch history, sports choices) and answers it back; also devices, logs and now-playing reports.
 * Billing answers unpaid: invoices stay open (only test code may add to Account.paid). The guide
 * (epg) is read from the IPTV panel the request names.
 */
package io.garvotor.player.stubs

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object Portal {
    val HOSTS = listOf("backend.example", "portal.example", "config.example", "app-backend.example", "service.example", "schedule.example")

    class Account(val data: JSONObject) {
        val email: String = data.getString("email")
        val profiles = LinkedHashMap<Int, String>().apply { data.getJSONArray("profiles").objects().forEach { put(it.getInt("id"), it.getString("name")) } }
        var parental: JSONObject = JSONObject().put("on", false).put("salt", "").put("hash", "")
        val saved = ArrayList<JSONObject>()
        val paid = HashSet<Int>()
    }

    val accounts = HashMap<String, Account>()
    /** Per "email|profile": favourites by "server|stream_id", watch items by "type|itemId", shown sports. */
    val favorites = HashMap<String, LinkedHashMap<String, JSONObject>>()
    val history = HashMap<String, LinkedHashMap<String, JSONObject>>()
    val sportsShown = HashMap<String, JSONArray>()
    /** By install id: registered devices and what each plays now. */
    val devices = HashMap<String, JSONObject>()
    val playing = HashMap<String, JSONObject>()
    val logs = ArrayList<JSONObject>()
    @Volatile var versionCode = 0
    @Volatile var versionName = ""
    /** What /Stream.apk serves (tests may replace it), and a one-time cut: the next answer drops after this many bytes. */
    @Volatile var apk = ByteArray(0)
    @Volatile var cutApkAfter = Int.MAX_VALUE
    private var config = JSONObject()
    private var portal = JSONObject()
    private var sports = JSONObject()
    private var vpn = JSONObject()
    private val random = SecureRandom()

    @Synchronized fun load() {
        config = data("config.json"); portal = data("portal.json"); sports = data("sports.json"); vpn = data("vpn.json")
        accounts.clear(); favorites.clear(); history.clear(); sportsShown.clear(); devices.clear(); playing.clear(); logs.clear()
        data("accounts.json").getJSONArray("accounts").objects().forEach { accounts[it.getString("email")] = Account(it) }
        apk = File(StandIns.dir, "data/Stream.apk").readBytes(); cutApkAfter = Int.MAX_VALUE
        portal.getJSONObject("appVersion").let { publish(it.getInt("versionCode"), it.getString("versionName")) }
    }

    /** Publishes the version app-version answers (tests publish an update with a code above 94). */
    fun publish(code: Int, name: String) { versionCode = code; versionName = name }

    fun handle(c: Call) {
        val p = c.path
        when {
            p == "/api/public/app-config" -> c.json(appConfig())
            p == "/api/public/myip" -> c.json(JSONObject().put("ip", c.ex.remoteAddress.address.hostAddress))
            p == "/api/public/app-version" -> c.json(ok().put("versionCode", versionCode).put("versionName", versionName))
            // The cut is a test hook: the value is read and reset to Int.MAX_VALUE in one step, so
            // only the next answer is cut, where a real download server sends the whole file.
            p == "/Stream.apk" -> c.file(apk, "application/vnd.android.package-archive", cutApkAfter.also { cutApkAfter = Int.MAX_VALUE })
            p == "/api/payment-methods" -> c.json(portal.getJSONObject("paymentMethods"))
            p == "/api/public/sports-sources" -> c.json(JSONObject().put("sources", JSONArray(sports.getJSONArray("sources").objects()
                .map { JSONObject().put("key", it.getString("key")).put("label", it.getString("label")) })))
            p.startsWith("/api/public/sports-schedule/") -> schedule(c, p.substringAfterLast('/'))
            p == "/api/public/epg" -> c.json(epg(c.body))
            c.method != "POST" -> c.json(error("Not found"), 404)
            else -> synchronized(this) { post(c, p, c.body) }
        }
    }

    private fun post(c: Call, p: String, b: JSONObject) {
        when (p) {
            "/api/public/app-log" -> { logs += b; return c.json(ok()) }
            "/api/public/app-device" -> return c.json(device(b))
            "/api/public/app-playing" -> {
                if (b.optString("kind") == "stop") playing.remove(b.optString("installId")) else playing[b.optString("installId")] = b
                return c.json(ok())
            }
        }
        val a = accounts[b.optString("email").trim().lowercase()]?.takeIf { it.data.getString("password") == b.optString("password") }
            ?: return c.json(error("Wrong email or password"), 401)
        val r = when (p) {
            "/api/public/app-login" -> ok().put("name", a.data.getString("name")).put("playlists", a.data.getJSONArray("playlists")).put("profiles", profiles(a))
            "/api/public/app-account" -> ok().put("profiles", profiles(a)).put("parental", a.parental).put("resetToken", a.data.optInt("resetToken"))
            "/api/public/app-profile" -> addProfile(a, b.optString("name").trim())
            "/api/public/app-profile/manage" -> manageProfile(a, b.optString("action"), b.optInt("id"), b.optString("name").trim())
            "/api/public/app-parental" -> parental(a, b)
            "/api/public/app-playlists" -> playlists(a, b)
            "/api/public/app-favorites" -> favorites(a, b)
            "/api/public/app-watch", "/api/public/app-watch/list", "/api/public/app-watch/remove" -> watch(a, p.substringAfter("app-watch"), b)
            "/api/public/app-sports-prefs" -> sportsPrefs(a, b)
            "/api/public/app-billing" -> billing(a)
            "/api/public/app-invoice-pay" -> pay(a, b.optInt("invoice_id"), b.optString("method"))
            "/api/public/app-vpn" -> ok().put("hasVpn", a.data.optBoolean("vpn"))
                .put("servers", JSONArray(if (!a.data.optBoolean("vpn")) emptyList() else vpn.getJSONArray("servers").objects().map { s ->
                    JSONObject().apply { for (k in listOf("id", "name", "city", "country")) put(k, s.getString(k)) } }))
            "/api/public/app-vpn/config" -> vpnConfig(a, b.optString("id"))
            else -> return c.json(error("Not found"), 404)
        }
        c.json(r, if (r.optBoolean("ok")) 200 else 400)
    }

    private fun ok() = JSONObject().put("ok", true)
    private fun error(msg: String) = JSONObject().put("ok", false).put("error", msg)
    private fun profiles(a: Account) = JSONArray(a.profiles.map { (id, name) -> JSONObject().put("id", id).put("name", name) })

    /** The profile a request names; 0 stands for the account's main (first) profile. */
    private fun profileKey(a: Account, id: Int): String? =
        (if (id == 0) a.profiles.keys.first() else id).takeIf { it in a.profiles }?.let { "${a.email}|$it" }

    private fun appConfig(): JSONObject {
        val cfg = JSONObject(config.toString())
        cfg.optJSONObject("featured")?.let { f ->
            f.put("startTs", now() + f.remove("startOffset") as Int).put("stopTs", now() + f.remove("stopOffset") as Int)
        }
        cfg.optJSONArray("rails")?.objects()?.forEach { r ->
            if (r.has("latest")) r.put("items", Panel.latest(r.getString("panel"), r.getString("kind"), r.remove("latest") as Int))
        }
        return cfg
    }

    private fun device(b: JSONObject): JSONObject {
        val id = b.optString("installId").ifBlank { return error("installId required") }
        // Support marks a copied box with "renew": it is told to take a new id and register again.
        if (devices[id]?.optBoolean("renew") == true) { devices.remove(id); return ok().put("renewId", true) }
        val d = devices.getOrPut(id) {
            var code: String
            do code = "%06d".format(random.nextInt(1_000_000)) while (code.startsWith("0") || devices.values.any { it.getString("code") == code })
            JSONObject().put("code", code).put("resetToken", 0)
        }
        d.put("device", b.optString("device")).put("appCode", b.optInt("appCode")).put("email", b.optString("email"))
            .put("lines", b.optJSONArray("lines") ?: JSONArray()).put("seen", now())
        return ok().put("code", d.getString("code")).put("resetToken", d.getInt("resetToken"))
    }

    private fun addProfile(a: Account, name: String): JSONObject {
        if (name.isEmpty()) return error("Give the profile a name")
        a.profiles[a.profiles.keys.max() + 1] = name
        return ok().put("profiles", profiles(a))
    }

    private fun manageProfile(a: Account, action: String, id: Int, name: String): JSONObject {
        if (id !in a.profiles) return error("No such profile")
        when (action) {
            "rename" -> {
                if (name.isEmpty()) return error("Give the profile a name")
                a.profiles[id] = name
            }
            "delete" -> {
                if (id == a.profiles.keys.first()) return error("The main profile can't be deleted")
                a.profiles.remove(id)
                "${a.email}|$id".let { favorites.remove(it); history.remove(it); sportsShown.remove(it) }
            }
            else -> return error("Unknown action")
        }
        return ok().put("profiles", profiles(a))
    }

    private fun parental(a: Account, b: JSONObject): JSONObject {
        val cur = a.parental
        if (cur.getBoolean("on") && hash(cur.getString("salt"), b.optString("currentPin")) != cur.getString("hash")) return error("Wrong PIN")
        a.parental = when (b.optString("action")) {
            "set" -> {
                val pin = b.optString("pin")
                if (!pin.matches(Regex("\\d{4}"))) return error("The PIN must be 4 digits")
                val salt = ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }
                JSONObject().put("on", true).put("salt", salt).put("hash", hash(salt, pin))
            }
            "off" -> JSONObject().put("on", false).put("salt", "").put("hash", "")
            else -> return error("Unknown action")
        }
        return ok().put("parental", a.parental)
    }

    private fun hash(salt: String, pin: String) =
        MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray()).joinToString("") { "%02x".format(it) }

    // The app reads this reply's success under the key "" (SavedPlaylists), so it is answered there too.
    private fun playlists(a: Account, b: JSONObject): JSONObject {
        val server = b.optString("server")
        val same = { p: JSONObject -> p.getString("server").trimEnd('/').equals(server.trimEnd('/'), true) && p.getString("username") == b.optString("username") }
        when (b.optString("action")) {
            "list" -> {}
            "save" -> {
                if (server.isEmpty() || b.optString("username").isEmpty()) return error("Server and username required")
                a.saved.removeAll(same)
                a.saved += JSONObject().put("name", b.optString("name")).put("server", server)
                    .put("username", b.optString("username")).put("password", b.optString("line_password"))
            }
            "remove" -> a.saved.removeAll(same)
            else -> return error("Unknown action")
        }
        return ok().put("", true).put("playlists", JSONArray(a.saved))
    }

    // The app reads this reply's success under the key "" (Favorites), so it is answered there too.
    private fun favorites(a: Account, b: JSONObject): JSONObject {
        val key = profileKey(a, b.optInt("profile_id")) ?: return error("No such profile")
        val favs = favorites.getOrPut(key) { LinkedHashMap() }
        val id = b.optString("server") + "|" + b.optString("stream_id")
        when (b.optString("action")) {
            "list" -> {}
            "add" -> favs[id] = JSONObject().put("server", b.optString("server")).put("stream_id", b.optString("stream_id")).put("name", b.optString("name"))
            "remove" -> favs.remove(id)
            "clear" -> favs.clear()
            else -> return error("Unknown action")
        }
        return ok().put("", true).put("favorites", JSONArray(favs.values))
    }

    private fun watch(a: Account, op: String, b: JSONObject): JSONObject {
        val items = history.getOrPut(profileKey(a, b.optInt("profileId")) ?: return error("No such profile")) { LinkedHashMap() }
        when (op) {
            "" -> {
                if (b.optString("itemId").isBlank()) return error("itemId required")
                val item = JSONObject().put("at", Instant.now().toEpochMilli())
                for (k in listOf("type", "itemId", "epId", "title", "poster", "category", "url", "position", "duration")) item.put(k, b.opt(k) ?: "")
                items.remove("${item.get("type")}|${item.get("itemId")}")
                items["${item.get("type")}|${item.get("itemId")}"] = item
            }
            "/remove" -> if (b.optBoolean("all")) items.clear() else items.remove("${b.optString("type")}|${b.optString("itemId")}")
            "/list" -> {
                // Newest first; resumeOnly leaves out what was not started or was watched to 95%.
                val list = items.values.reversed().filter { b.optString("type").let { t -> t.isEmpty() || it.getString("type") == t } }
                    .filter { w -> !b.optBoolean("resumeOnly") || w.optInt("position") > 0 && !(w.optInt("duration") > 0 && w.optInt("position") >= w.optInt("duration") * 0.95) }
                return ok().put("items", JSONArray(list.take(b.optInt("limit", 40))))
            }
        }
        return ok()
    }

    private fun sportsPrefs(a: Account, b: JSONObject): JSONObject {
        val key = profileKey(a, b.optInt("profile_id")) ?: return error("No such profile")
        when (b.optString("action")) {
            "get" -> {}
            "set" -> sportsShown[key] = b.optJSONArray("shown") ?: JSONArray()
            else -> return error("Unknown action")
        }
        return ok().put("shown", sportsShown[key] ?: JSONArray())
    }

    private fun openInvoices(a: Account) = a.data.getJSONArray("invoices").objects().filter { it.getInt("id") !in a.paid }

    private fun billing(a: Account) = ok().put("portalUrl", portal.getString("portalUrl")).put("credit", a.data.optDouble("credit", 0.0))
        .put("invoices", JSONArray(openInvoices(a).map { JSONObject(it.toString()).put("payUrl", portal.getString("portalUrl") + "/invoice/" + it.getInt("id")) }))

    /** Starts a payment: what to pay and to whom. The invoice stays open until the payment is seen (never, here). */
    private fun pay(a: Account, invoiceId: Int, method: String): JSONObject {
        val inv = openInvoices(a).firstOrNull { it.getInt("id") == invoiceId } ?: return error("No open invoice $invoiceId")
        if (!portal.getJSONObject("paymentMethods").optBoolean(method)) return error("$method is not available")
        val to = portal.getJSONObject("payTo")
        val r = ok().put("amount", inv.getDouble("total")).put("refCode", "${inv.getString("number")}-${method.uppercase(Locale.US)}")
        val keys = mapOf("venmo" to listOf("venmoHandle", "venmoAppLink", "venmoWebLink"), "zelle" to listOf("zelleId"),
            "cashapp" to listOf("cashTag", "cashappLink"), "paypal" to listOf("paypalEmail"))
        keys[method]?.forEach { r.put(it, to.getString(it)) }
        return r
    }

    private fun vpnConfig(a: Account, id: String): JSONObject {
        if (!a.data.optBoolean("vpn")) return error("No VPN service on this account")
        val s = vpn.getJSONArray("servers").objects().firstOrNull { it.getString("id") == id } ?: return error("No such server")
        return ok().put("config", """
            [Interface]
            PrivateKey = ${a.data.getString("wgPrivateKey")}
            Address = ${a.data.getString("wgAddress")}
            DNS = ${s.getString("dns")}

            [Peer]
            PublicKey = ${s.getString("publicKey")}
            AllowedIPs = 0.0.0.0/0, ::/0
            Endpoint = ${s.getString("endpoint")}
        """.trimIndent() + "\n")
    }

    /** Today's events of a source that have not ended, each with its start time, or LIVE once started. */
    private fun schedule(c: Call, key: String) {
        val src = sports.getJSONArray("sources").objects().firstOrNull { it.getString("key") == key }
            ?: return c.json(error("No such source"), 404)
        val fmt = DateTimeFormatter.ofPattern("h:mm a", Locale.US).withZone(ZoneId.systemDefault())
        val cats = src.getJSONArray("categories").objects().mapNotNull { cat ->
            val events = cat.getJSONArray("events").objects().filter { it.getInt("start") + it.getInt("length") > 0 }.sortedBy { it.getInt("start") }
                .map { e -> JSONObject().put("time", fmt.format(Instant.ofEpochSecond(now() + e.getInt("start") * 60L)))
                    .put("title", e.getString("title")).put("live", e.getInt("start") <= 0).put("label", e.getString("label")) }
            if (events.isEmpty()) null else JSONObject().put("category", cat.getString("category")).put("events", JSONArray(events))
        }
        c.json(JSONObject().put("categories", JSONArray(cats)))
    }

    /** Programmes of each id from the IPTV panel the app names: its full guide, or the short one. */
    private fun epg(b: JSONObject): JSONObject {
        val base = b.optString("server").trimEnd('/') + "/player_api.php?username=" + URLEncoder.encode(b.optString("username"), "UTF-8") +
            "&password=" + URLEncoder.encode(b.optString("password"), "UTF-8")
        val full = b.optString("mode") == "full"
        val out = JSONObject()
        val ids = b.optJSONArray("ids") ?: JSONArray()
        for (id in (0 until ids.length()).map { ids.getString(it) }) {
            val url = base + (if (full) "&action=get_simple_data_table" else "&action=get_short_epg&limit=4") + "&stream_id=" + URLEncoder.encode(id, "UTF-8")
            val listings = runCatching {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000; conn.readTimeout = 10000
                JSONObject(conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }).getJSONArray("epg_listings")
            }.getOrNull() ?: continue
            out.put(id, JSONArray(listings.objects().map { e ->
                JSONObject().put("t", String(Base64.getMimeDecoder().decode(e.getString("title")))).put("s", e.getLong("start_timestamp")).put("e", e.getLong("stop_timestamp"))
            }))
        }
        return ok().put("epg", out)
    }
}
