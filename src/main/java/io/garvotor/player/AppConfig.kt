/*
 * Loads two kinds of configuration into the same data class: the remote app config, fetched over
 * HTTP by fetch, checked by fetchRaw and turned into brand, servers, notices, rails and the
 * optional blocks by parse(String), and the runtime activation defaults with their IP lists, read
 * from a JSON object by parse(JSONObject). Each parse overload fills only its own half and leaves
 * the other fields at their defaults or empty. Malformed JSON or a missing or false "ok" flag
 * throws; missing optional blocks never do.
 */
package io.garvotor.player

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remote app config: brand, servers, notices, maintenance, home rails and
 * the optional theme, license and standalone settings.
 * Runtime config: the activation defaults plus lists of IPs.
 */
data class AppConfig(
    val brandName: String,
    val logo: String,
    val accent: String,
    val servers: List<Server>,
    val notices: List<Notice>,
    val maintenanceOn: Boolean,
    val maintenanceMsg: String,
    val rails: List<Rail>,
    // Ordered rail keys.
    val railOrder: List<String> = emptyList(),
    // Live category order per server, keyed by server URL without trailing '/'.
    val liveCategoryOrder: Map<String, List<String>> = emptyMap(),
    val featured: Featured? = null,
    val theme: JSONObject? = null,
    // True when license.state is "expired".
    val licenseExpired: Boolean = false,
    val licenseMsg: String = "",
    // Values from the "standalone" block; these defaults apply when it is missing.
    val allowCustomServer: Boolean = false,
    val vpnOn: Boolean = true,
    val supportText: String = "",
    val diagOn: Boolean = true,
    val defaultServer: String = "",
    val defaultSource: String = "",
    val defaultUser: String = "",
    val defaultPass: String = "",
    val fallbackIps: List<String> = emptyList(),
    val probeIps: List<String> = emptyList()
) {
    companion object {
        /**
         * One shared client, with a 10 s connect and 15 s read timeout, serves every fetch.
         */
        private val http = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()

        /**
         * Blocking and throwing: execute runs on the caller's thread, and any HTTP, network or
         * JSON failure reaches the caller as an exception instead of a partial config.
         */
        fun fetch(url: String): AppConfig = parse(fetchRaw(url))

        /** Raw JSON body. Throws unless the request succeeds and "ok" is true. */
        fun fetchRaw(url: String): String {
            // use closes the response on every path, including the throws below.
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw RuntimeException("config HTTP ${resp.code}")
                val body = resp.body!!.string()
                // The body is parsed once here only to check "ok"; parse checks it again, so a
                // body handed straight to parse gets the same rule.
                if (!JSONObject(body).optBoolean("ok")) throw RuntimeException("config not ok")
                return body
            }
        }

        /**
         * Every list is built with mapNotNull over optJSONObject, so entries that are not objects
         * are dropped, and absent fields read as "" through optString.
         */
        fun parse(body: String): AppConfig {
            val j = JSONObject(body)
            if (!j.optBoolean("ok")) throw RuntimeException("config not ok")
            val brand = j.optJSONObject("brand") ?: JSONObject()

            val servers = j.optJSONArray("servers")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    a.optJSONObject(i)?.let { Server(it.optString("name"), it.optString("url"), it.optString("id")) }
                }
            } ?: emptyList()

            // A notice without a type is treated as "info".
            val notices = j.optJSONArray("notices")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    a.optJSONObject(i)?.let { Notice(it.optString("type", "info"), it.optString("title"), it.optString("text")) }
                }
            } ?: emptyList()

            val maint = j.optJSONObject("maintenance") ?: JSONObject()

            val rails = j.optJSONArray("rails")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    a.optJSONObject(i)?.let { r ->
                        val items = (r.optJSONArray("items")?.let { ia ->
                            (0 until ia.length()).mapNotNull { k ->
                                ia.optJSONObject(k)?.let { o ->
                                    RailItem(o.optString("id"), o.optString("name"), o.optString("year"),
                                        o.optString("icon"), o.optString("ext", "mp4"))
                                }
                            }
                        } ?: emptyList())
                        // A rail without a kind is a "movie" rail; its items take extension "mp4"
                        // when none is given.
                        Rail(r.optString("key"), r.optString("title"), items, r.optString("kind", "movie"),
                            r.optString("panel"))
                    }
                }
            } ?: emptyList()

            // Unlike the object lists, non-string entries are kept here as their string form, in
            // array order.
            val railOrder = j.optJSONArray("railOrder")?.let { a ->
                (0 until a.length()).map { a.optString(it) }
            } ?: emptyList()
            val liveCategoryOrder = (j.optJSONArray("liveCategoryOrder")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    a.optJSONObject(i)?.let { o ->
                        val server = o.optString("server").trimEnd('/')
                        val ids = o.optJSONArray("ids")?.let { ia -> (0 until ia.length()).map { ia.optString(it) } } ?: emptyList()
                        server to ids
                    }
                }
            } ?: emptyList()).filter { it.first.isNotBlank() }.toMap()

            // Featured is kept only with a non-blank title; alsoOn keeps only non-blank labels,
            // and missing timestamps read as 0.
            val featured = j.optJSONObject("featured")?.let { f ->
                Featured(f.optString("title"), f.optString("category"), f.optString("label"),
                    (f.optJSONArray("alsoOn")?.let { a -> (0 until a.length()).mapNotNull { k -> a.optJSONObject(k)?.optString("label") } } ?: emptyList())
                        .filter { it.isNotBlank() },
                    startTs = f.optLong("startTs"), stopTs = f.optLong("stopTs"), pinned = f.optBoolean("pinned"))
            }?.takeIf { it.title.isNotBlank() }

            // Both blocks may be absent: then licenseExpired is false, licenseMsg and supportText
            // are empty, allowCustomServer is false, and vpnOn and diagOn stay true.
            val lic = j.optJSONObject("license")
            val std = j.optJSONObject("standalone")
            return AppConfig(
                brandName = brand.optString("name"),
                logo = brand.optString("logo"),
                accent = brand.optString("accent"),
                servers = servers,
                notices = notices,
                maintenanceOn = maint.optBoolean("on"),
                maintenanceMsg = maint.optString("message"),
                rails = rails,
                railOrder = railOrder,
                liveCategoryOrder = liveCategoryOrder,
                featured = featured,
                theme = j.optJSONObject("theme"),
                licenseExpired = lic?.optString("state") == "expired",
                licenseMsg = lic?.optString("message") ?: "",
                allowCustomServer = std?.optBoolean("allowCustomServer") ?: false,
                vpnOn = std?.optBoolean("vpn", true) ?: true,
                supportText = std?.optString("support") ?: "",
                diagOn = std?.optBoolean("diag", true) ?: true,
            )
        }

        /**
         * Builds a config from the activation defaults object only; the brand, server, notice,
         * maintenance and rail fields stay empty or false, and each missing string reads as "".
         */
        fun parse(o: JSONObject): AppConfig = AppConfig(
            brandName = "", logo = "", accent = "", servers = emptyList(), notices = emptyList(),
            maintenanceOn = false, maintenanceMsg = "", rails = emptyList(),
            defaultServer = o.optString("defaultServer", ""),
            defaultSource = o.optString("defaultSource", ""),
            defaultUser = o.optString("defaultUser", ""),
            defaultPass = o.optString("defaultPass", ""),
            fallbackIps = o.optJSONArray("fallbackIps").strings(),
            probeIps = o.optJSONArray("probeIps").strings()
        )

        /**
         * Blank strings are dropped, so ["a", "", "  "] gives ["a"], and a missing array gives an
         * empty list.
         */
        private fun JSONArray?.strings(): List<String> {
            if (this == null) return emptyList()
            return (0 until length()).mapNotNull { optString(it, "").takeIf(String::isNotBlank) }
        }
    }
}

/** Maps every JSON object in the array with [f]; non-object entries are skipped, a null array gives an empty list. */
private fun <T> JSONArray?.mapObj(f: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    val out = ArrayList<T>(length())
    for (i in 0 until length()) {
        val o = optJSONObject(i)
        if (o != null) out.add(f(o))
    }
    return out
}
