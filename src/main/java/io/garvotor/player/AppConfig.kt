package io.garvotor.player

import org.json.JSONArray
import org.json.JSONObject

/**
 * Runtime config: the activation defaults plus lists of IPs.
 */
class AppConfig(
    val defaultServer: String,
    val defaultSource: String,
    val defaultUser: String,
    val defaultPass: String,
    val fallbackIps: List<String>,
    val probeIps: List<String>
) {
    companion object {
        /**
         * Missing keys give empty strings and missing arrays give empty lists, so parsing never
         * fails on absent fields.
         */
        fun parse(o: JSONObject): AppConfig = AppConfig(
            defaultServer = o.optString("defaultServer", ""),
            defaultSource = o.optString("defaultSource", ""),
            defaultUser = o.optString("defaultUser", ""),
            defaultPass = o.optString("defaultPass", ""),
            fallbackIps = o.optJSONArray("fallbackIps").strings(),
            probeIps = o.optJSONArray("probeIps").strings()
        )

        private fun JSONArray?.strings(): List<String> {
            if (this == null) return emptyList()
            // Blank entries are dropped, so positions in the result may not match positions in the
            // JSON array.
            return (0 until length()).mapNotNull { optString(it, "").takeIf(String::isNotBlank) }
        }
    }
}

/** Maps every JSON object in the array with [f]; non-object entries are skipped, a null array gives an empty list. */
private fun <T> JSONArray?.mapObj(f: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    // Presized to the full length; skipped entries only leave capacity unused.
    val out = ArrayList<T>(length())
    for (i in 0 until length()) {
        val o = optJSONObject(i)
        if (o != null) out.add(f(o))
    }
    return out
}
