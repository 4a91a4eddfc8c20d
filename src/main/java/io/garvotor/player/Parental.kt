package io.garvotor.player

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

/**
 * App-level parental lock. Names are matched against a conservative set of explicitly adult
 * words and "18+"/"+18" markers. The on/off flag is cached here so name checks don't need a
 * prefs read each time.
 */
object Parental {
    /**
     * Volatile because the flag is written by load/apply and read by name checks that may run on
     * other threads.
     */
    @Volatile var on = false
        private set

    private val ADULT = Regex(
        "(?i)(\\b(adults?|xxx|porn|erotic|playboy|hustler|for adults)\\b|18\\+|\\+18)",
    )

    /**
     * Always false while the lock is off, so nothing is hidden until the lock is enabled.
     */
    fun isAdult(name: String?): Boolean =
        on && !name.isNullOrBlank() && ADULT.containsMatchIn(name)

    /** Read the cached flag from prefs. */
    fun load(ctx: Context) { on = prefs(ctx).getBoolean("parental_on", false) }

    /** True if [pin] matches the stored hash (false if none set yet). */
    fun checkPin(ctx: Context, pin: String): Boolean {
        val p = prefs(ctx)
        val salt = p.getString("parental_salt", "") ?: ""
        val hash = p.getString("parental_hash", "") ?: ""
        // A blank stored hash means no PIN is set, so every PIN is rejected.
        return hash.isNotBlank() && sha256("$salt:$pin") == hash
    }

    /** Persist lock state + PIN hash. Clears the Session cache if the flag actually changed.
     *  Returns true if the cache was cleared. */
    fun apply(ctx: Context, enabled: Boolean, salt: String, hash: String): Boolean {
        val p = prefs(ctx)
        val was = p.getBoolean("parental_on", false)
        p.edit().putBoolean("parental_on", enabled).putString("parental_salt", salt)
            .putString("parental_hash", hash).apply()
        on = enabled
        // The cache is cleared only when the flag flips, not on PIN-only changes.
        if (was != enabled) { Session.clearCache(ctx); return true }
        return false
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("pstv", Context.MODE_PRIVATE)

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
