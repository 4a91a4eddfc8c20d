package io.garvotor.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps this box in step with the portal account: profiles, parental settings
 * and the account's reset token.
 */
object Account {

    /** What the caller has to act on: [reset] is set when the account's reset token
     *  moved on, [parentalChanged] when the parental settings changed. */
    data class SyncResult(val reset: Boolean, val parentalChanged: Boolean)

    /**
     * Returns null when no email is stored or the account fetch fails; in both cases nothing local
     * is changed.
     */
    fun sync(ctx: Context): SyncResult? {
        val p = ctx.applicationContext.getSharedPreferences("pstv", Context.MODE_PRIVATE)
        val email = p.getString("portal_email", "") ?: ""
        val pass = p.getString("portal_pass", "") ?: ""
        if (email.isBlank()) return null          // never logged in — nothing to pull forward

        val st = PortalApi.account(email, pass) ?: return null

        saveProfiles(ctx, st.profiles)
        val parentalChanged = Parental.apply(ctx, st.parentalOn, st.salt, st.hash)

        // The first token seen is only recorded; a newer one clears the cache.
        val reset = when {
            !p.contains("reset_seen") -> { p.edit().putInt("reset_seen", st.resetToken).apply(); false }
            // Only a strictly larger token triggers a reset; an equal or smaller one is ignored.
            // The 0 default is never reached here because the key exists.
            st.resetToken > p.getInt("reset_seen", 0) -> {
                // The cache is cleared before the new token is saved, so if the save is lost the
                // next sync clears the cache again.
                Session.clearCache(ctx)
                p.edit().putInt("reset_seen", st.resetToken).apply()
                true
            }
            else -> false
        }
        return SyncResult(reset, parentalChanged)
    }

    /** Save the cloud's profile list, keeping the last selected profile valid. */
    fun saveProfiles(ctx: Context, profiles: List<PortalApi.Profile>) {
        // An empty list keeps the stored profiles and selection as they are.
        if (profiles.isEmpty()) return
        val p = ctx.applicationContext.getSharedPreferences("pstv", Context.MODE_PRIVATE)
        val arr = JSONArray()
        for (pr in profiles) arr.put(JSONObject().put("id", pr.id).put("name", pr.name))
        val e = p.edit().putString("profiles", arr.toString())
        // A selected profile that is no longer in the list falls back to the first one.
        val cur = p.getInt("last_profile", 0)
        // A selection of 0 is left as it is, even if no profile has id 0.
        if (cur != 0 && profiles.none { it.id == cur }) {
            e.putInt("last_profile", profiles.first().id)
        }
        // The list and the corrected selection are written in one edit.
        e.apply()
    }
}
