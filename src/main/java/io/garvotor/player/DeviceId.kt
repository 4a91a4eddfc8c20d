package io.garvotor.player

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * This TV's stable install id + its latest 6-digit support code.
 *
 * The install id is random, generated locally on first run and not derived
 * from any hardware identifier.
 *
 * [register] POSTs the id to the `app-device` endpoint, which answers with
 * the 6-digit code for that id; the latest code is persisted.
 */
object DeviceId {

    private const val PREFS = "pstv_device"
    private val client = okhttp3.OkHttpClient.Builder()
        .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
        .callTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Random install id, generated once. Not hardware-derived. */
    fun installId(ctx: Context): String {
        val p = prefs(ctx)
        p.getString("install_id", null)?.let { return it }
        synchronized(this) {
            p.getString("install_id", null)?.let { return it }
            val bytes = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
            val id = bytes.joinToString("") { "%02x".format(it) }
            p.edit().putString("install_id", id).commit()
            return id
        }
    }

    /** Latest known 6-digit device code, or "" until the first registration lands. */
    fun code(ctx: Context): String =
        prefs(ctx).getString("code", "") ?: ""

    /**
     * Synchronous registration. Returns the code if the registration returned one,
     * else null; any failure (network included) also yields null.
     */
    fun register(ctx: Context): String? = runCatching {
        registerOnce(ctx.applicationContext, mayRenew = true)
    }.getOrNull()

    // mayRenew limits the id renewal to once per call (a response asking to
    // renew the id we just minted must not recurse).
    private fun registerOnce(app: Context, mayRenew: Boolean): String? {
        val dp = prefs(app)
        val sp = app.getSharedPreferences("pstv", Context.MODE_PRIVATE)
        val body = JSONObject()
            .put("installId", installId(app))
            .put("appId", BuildConfig.APPLICATION_ID)
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("appCode", BuildConfig.VERSION_CODE)
            .put("device", Diag.device())
            // Capabilities this build understands.
            .put("caps", org.json.JSONArray(listOf("renew-id", "dev-reset", "playing")))
            // Echo back the last reset token acted on.
            .put("resetSeen", dp.getInt("reset_seen", 0))
        // Saved portal credentials are sent only when both are present.
        val email = sp.getString("portal_email", "") ?: ""
        val pass = sp.getString("portal_pass", "") ?: ""
        if (email.isNotBlank() && pass.isNotBlank()) body.put("email", email).put("password", pass)
        val lines = try {
            Playlists.load(app).map { it.username.trim() }
                .filter { it.isNotEmpty() }.distinct().take(10)
        } catch (_: Throwable) {
            emptyList()
        }
        body.put("lines", org.json.JSONArray(lines))
        val url = "https://portal.example/api/public/app-config".substringBefore("/api/") + "/api/public/app-device"
        val req = okhttp3.Request.Builder().url(url)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val j = client.newCall(req).execute().use { r ->
            JSONObject(r.body?.string() ?: "{}")
        }
        // The server asks for a new id — adopt it and retry once with it.
        if (j.optBoolean("renewId") && mayRenew) {
            renewInstallId(app)
            Diag.event(app, "INFO", "device",
                "support gave this device a new Device ID (copied box) — registering again")
            return registerOnce(app, mayRenew = false)
        }
        // Only a reset token newer than the last one acted on counts.
        if (j.has("resetToken")) {
            val t = j.optInt("resetToken", 0)
            if (t > dp.getInt("reset_seen", 0)) dp.edit().putInt("reset_due", t).apply()
        }
        val code = j.optString("code")
        return if (code.length == 6) {
            prefs(app).edit().putString("code", code).apply()
            code
        } else null
    }

    /**
     * Returns true once per reset token newer than the last one seen, then advances
     * the seen high-water mark and clears the pending token.
     */
    fun takeResetDue(ctx: Context): Boolean {
        val p = prefs(ctx)
        val due = p.getInt("reset_due", 0)
        if (due <= 0) return false
        val first = due > p.getInt("reset_seen", 0)
        // Advance by max so a lower token never lowers the mark.
        p.edit().putInt("reset_seen", maxOf(due, p.getInt("reset_seen", 0))).remove("reset_due").commit()
        return first
    }

    private fun renewInstallId(app: Context) {
        synchronized(this) {
            val bytes = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
            prefs(app).edit()
                .putString("install_id", bytes.joinToString("") { "%02x".format(it) })
                .remove("code")
                .commit()
        }
    }
}
