/*
 * Sends blocking JSON POST requests to the portal to sign in, read account state, and change
 * viewer profiles and parental-control settings. Every request carries the account email and
 * password in its body, and nothing like a session is kept between calls. login and addProfile
 * build and parse their requests inline, while account, manageProfile and parental go through post
 * and profilesOf. Network failures and unparseable bodies become a failed result, null or an error
 * message instead of an exception, and a reply whose "ok" flag is not true counts as rejected.
 */
package io.garvotor.player

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Talks to the portal's public app API (sign-in, profiles, parental control).
 * Calls are blocking, so callers must run them off the main thread.
 */
object PortalApi {
    /** The portal origin (scheme + host). */
    private val BASE = "https://portal.example/api/public/app-config".substringBefore("/api/")
    private val JSON = "application/json".toMediaType()
    /**
     * One shared client for every call; a connect or read timeout surfaces as an exception that
     * each caller's catch turns into its failure value.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * The id comes from optInt, so an entry without a numeric "id" yields 0.
     */
    data class Profile(val id: Int, val name: String)
    data class PortalPlaylist(
        val name: String, val service: String, val server: String,
        val username: String, val password: String,
    )
    /**
     * When ok is false only error is meaningful; the other fields keep their empty defaults.
     */
    data class LoginResult(
        val ok: Boolean,
        val error: String?,
        val name: String = "",
        val playlists: List<PortalPlaylist> = emptyList(),
        val profiles: List<Profile> = emptyList(),
    )

    fun login(email: String, password: String): LoginResult {
        val body = JSONObject().put("email", email).put("password", password)
            .toString().toRequestBody(JSON)
        return try {
            http.newCall(Request.Builder().url("$BASE/api/public/app-login").post(body).build())
                .execute().use { r ->
                    val root = JSONObject(r.body?.string() ?: "{}")
                    // The HTTP status is never checked; only the body's "ok" field decides, and a
                    // missing field reads as false.
                    if (!root.optBoolean("ok")) {
                        // This returns from login itself, and use still closes the response first.
                        return LoginResult(false, root.optString("error", "Sign-in failed"))
                    }
                    // A missing "playlists" array gives an empty list, but a non-object element
                    // makes getJSONObject throw, so the whole login reports the portal as
                    // unreachable.
                    val pls = buildList {
                        val a = root.optJSONArray("playlists") ?: return@buildList
                        for (i in 0 until a.length()) {
                            val o = a.getJSONObject(i)
                            add(PortalPlaylist(
                                o.optString("name"), o.optString("service"), o.optString("server"),
                                o.optString("username"), o.optString("password"),
                            ))
                        }
                    }
                    val profs = buildList {
                        val a = root.optJSONArray("profiles") ?: return@buildList
                        for (i in 0 until a.length()) {
                            val o = a.getJSONObject(i)
                            add(Profile(o.optInt("id"), o.optString("name")))
                        }
                    }
                    // A missing "name" becomes an empty string.
                    LoginResult(true, null, root.optString("name"), pls, profs)
                }
        } catch (e: Exception) {
            // Malformed JSON lands here too, so it is reported the same way as a network failure.
            LoginResult(false, "Could not reach the portal")
        }
    }

    /** Add a viewer profile. Returns the updated profile list, or null if the request
     *  failed or was rejected. */
    fun addProfile(email: String, password: String, name: String): List<Profile>? {
        val body = JSONObject().put("email", email).put("password", password).put("name", name)
            .toString().toRequestBody(JSON)
        return try {
            http.newCall(Request.Builder().url("$BASE/api/public/app-profile").post(body).build())
                .execute().use { r ->
                    val root = JSONObject(r.body?.string() ?: "{}")
                    // Unlike manageProfile, a rejection here drops the server's error text and the
                    // caller only sees null.
                    if (!root.optBoolean("ok")) return null
                    buildList {
                        val a = root.optJSONArray("profiles") ?: return@buildList
                        for (i in 0 until a.length()) {
                            val o = a.getJSONObject(i)
                            add(Profile(o.optInt("id"), o.optString("name")))
                        }
                    }
                }
        } catch (e: Exception) { null }
    }

    /**
     * Returns the parsed body whatever the HTTP status; null only when the call throws or the body
     * is not a JSON object.
     */
    private fun post(path: String, body: JSONObject): JSONObject? {
        return try {
            val req = Request.Builder().url("$BASE$path")
                .post(body.toString().toRequestBody(JSON)).build()
            http.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
        }
        catch (e: Exception) { null }
    }

    /**
     * Same parsing as the inline profile loops: no "profiles" array gives an empty list.
     */
    private fun profilesOf(root: JSONObject): List<Profile> = buildList {
        val a = root.optJSONArray("profiles") ?: return@buildList
        for (i in 0 until a.length()) { val o = a.getJSONObject(i); add(Profile(o.optInt("id"), o.optString("name"))) }
    }

    /** Fresh profiles + parental state + reset token for a subscriber. */
    data class AccountState(
        val profiles: List<Profile>, val parentalOn: Boolean,
        val salt: String, val hash: String, val resetToken: Int,
    )

    /**
     * Returns null both when the portal is unreachable and when it rejects the credentials, so
     * callers cannot tell the two apart.
     */
    fun account(email: String, password: String): AccountState? {
        val root = post("/api/public/app-account", JSONObject().put("email", email).put("password", password))
            ?: return null
        if (!root.optBoolean("ok")) return null
        /**
         * Without a "parental" object the state reads as off, with empty salt and hash; a missing
         * "resetToken" becomes 0.
         */
        val par = root.optJSONObject("parental") ?: JSONObject()
        return AccountState(profilesOf(root), par.optBoolean("on"), par.optString("salt"), par.optString("hash"), root.optInt("resetToken"))
    }

    /** Runs a profile action; returns the updated list or an error message. */
    fun manageProfile(email: String, password: String, action: String, id: Int, name: String = ""): Pair<List<Profile>?, String?> {
        // The action string is forwarded unchecked; name defaults to empty for actions that do not
        // need it.
        val root = post("/api/public/app-profile/manage",
            JSONObject().put("email", email).put("password", password)
                .put("action", action).put("id", id).put("name", name))
            ?: return null to "Could not reach the portal"
        if (!root.optBoolean("ok")) return null to root.optString("error", "Failed")
        return profilesOf(root) to null
    }

    /** Runs a parental-control action; returns the new state (on, salt, hash) or an error message. */
    fun parental(email: String, password: String, action: String, pin: String, currentPin: String): Pair<Triple<Boolean, String, String>?, String?> {
        val root = post("/api/public/app-parental",
            JSONObject().put("email", email).put("password", password)
                .put("action", action).put("pin", pin).put("currentPin", currentPin))
            ?: return null to "Could not reach the portal"
        if (!root.optBoolean("ok")) return null to root.optString("error", "Failed")
        // On success the triple is (on, salt, hash), read with the same defaults as in account.
        val par = root.optJSONObject("parental") ?: JSONObject()
        return Triple(par.optBoolean("on"), par.optString("salt"), par.optString("hash")) to null
    }
}
