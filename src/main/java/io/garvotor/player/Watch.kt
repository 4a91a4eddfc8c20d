/*
 * Syncs watch positions with a portal backend, using the email, password and profile stored in the
 * "pstv" preferences. creds gates every call: with no stored email or password, record and remove
 * do nothing and list returns an empty list. record and remove post JSON on a new background
 * thread and discard the response. list and resume block the caller and parse the returned items
 * array. Each request resends the credentials in its body.
 */
package io.garvotor.player

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Client for the cross-device resume feature (continue watching). Positions
 * are pushed to the portal so the user can resume on any signed-in device.
 *
 * All calls are best-effort and tolerate failure (e.g. not signed-in to a portal).
 */
object Watch {
    data class Item(
        val type: String, val itemId: String, val epId: String, val title: String,
        val poster: String, val category: String, val url: String,
        val position: Int, val duration: Int, val at: Long
    )

    /**
     * The 25 s call timeout bounds each whole request, including the body read in list.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Cuts the configured URL at "/api/", leaving the scheme and host, and each endpoint path is
     * appended to that.
     */
    private fun base(): String = "https://app-backend.example/api/public/app-config".substringBefore("/api/")

    private fun creds(ctx: Context): Triple<String, String, Int>? {
        val p = ctx.getSharedPreferences("pstv", Context.MODE_PRIVATE)
        val e = p.getString("portal_email", "") ?: ""
        val w = p.getString("portal_pass", "") ?: ""
        /**
         * A blank value counts as missing, so either blank field disables syncing; the profile id
         * falls back to 0.
         */
        if (e.isBlank() || w.isBlank()) return null
        return Triple(e, w, p.getInt("last_profile", 0))
    }

    fun enabled(ctx: Context): Boolean = creds(ctx.applicationContext) != null

    fun record(ctx: Context, type: String, itemId: String, title: String, url: String,
               poster: String = "", category: String = "", epId: String = "",
               position: Int = 0, duration: Int = 0) {
        // Returns before starting any thread or request when the id or URL is blank.
        if (itemId.isBlank() || url.isBlank()) return
        val app = ctx.applicationContext
        val c = creds(app) ?: return
        // Credentials are read on the caller's thread; only the POST runs on the new thread, and
        // runCatching swallows any failure.
        thread {
            runCatching {
                // Text fields are truncated, so a 300-character title is sent as its first 255
                // characters.
                val body = JSONObject()
                    .put("email", c.first).put("password", c.second).put("profileId", c.third)
                    .put("type", type).put("itemId", itemId).put("epId", epId)
                    .put("title", title.take(255)).put("poster", poster.take(512))
                    .put("category", category.take(128)).put("url", url.take(2000))
                    .put("position", position).put("duration", duration)
                    .toString()
                val req = Request.Builder()
                    .url("${base()}/api/public/app-watch")
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .build()
                client.newCall(req).execute().use { /* fire & forget */ }
            }
        }
    }

    fun list(ctx: Context, type: String? = null, resumeOnly: Boolean = false, limit: Int = 40): List<Item> {
        val c = creds(ctx.applicationContext) ?: return emptyList()
        return runCatching {
            val body = JSONObject()
                .put("email", c.first).put("password", c.second).put("profileId", c.third)
                .put("resumeOnly", resumeOnly).put("limit", limit)
            if (type != null) body.put("type", type)
            val req = Request.Builder()
                .url("${base()}/api/public/app-watch/list")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // The body is parsed whatever the status; a null or non-JSON body throws, and
            // runCatching turns that into the empty list.
            client.newCall(req).execute().use { r ->
                val j = JSONObject(r.body!!.string())
                val arr = j.optJSONArray("items") ?: JSONArray()
                List(arr.length()) { i ->
                    val o = arr.getJSONObject(i)
                    // Missing fields read as "" or 0.
                    Item(o.optString("type"), o.optString("itemId"), o.optString("epId"),
                        o.optString("title"), o.optString("poster"), o.optString("category"),
                        o.optString("url"), o.optInt("position"), o.optInt("duration"),
                        o.optLong("at"))
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Only the first 40 items of this type are searched, and an item with position 5 or less
     * yields null; for example, position 3 gives null.
     */
    fun resume(ctx: Context, type: String, itemId: String): Item? =
        list(ctx, type).firstOrNull { it.itemId == itemId && it.position > 5 }

    fun remove(ctx: Context, type: String, itemId: String, done: () -> Unit = {}) {
        // Empty itemId => clear all.
        val c = creds(ctx.applicationContext) ?: return
        thread {
            runCatching {
                val body = JSONObject()
                    .put("email", c.first).put("password", c.second).put("profileId", c.third)
                // With a blank itemId the type is not sent, only all=true.
                if (itemId.isBlank()) body.put("all", true)
                else body.put("type", type).put("itemId", itemId)
                val req = Request.Builder()
                    .url("${base()}/api/public/app-watch/remove")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                client.newCall(req).execute().use { }
            }
            // done runs on the worker thread after the request succeeds or fails; with no
            // credentials it is never called.
            done()
        }
    }
}
