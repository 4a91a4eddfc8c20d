/*
 * Fetches the sports schedule for a key on the IO dispatcher and flattens each category's events
 * into Ev records tagged with that category name. A blank key, a missing categories array or any
 * exception returns whatever was collected, and the list never exceeds 24 entries.
 */
package io.garvotor.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun SportsSource.load(home: HomeActivity, key: String): java.util.ArrayList<Ev> =
    withContext(Dispatchers.IO) {
        val out = java.util.ArrayList<Ev>()
        if (key.isBlank()) return@withContext out
        try {
            // The schedule endpoint lives on the same host as the app config.
            val base = "https://portal.example/api/public/app-config".substringBefore("/api/")
            val sched = home.http.newCall(
                Request.Builder().url("$base/api/public/sports-schedule/$key").build()
            ).execute().use { JSONObject(it.body!!.string()) }
            val cats = sched.optJSONArray("categories") ?: return@withContext out
            for (i in 0 until cats.length()) {
                val cat = cats.getJSONObject(i); val catName = cat.optString("category")
                val arr = cat.optJSONArray("events") ?: continue
                for (j in 0 until arr.length()) {
                    val ev = arr.getJSONObject(j)
                    // The label falls back to ch, then to an empty string.
                    out.add(Ev(ev.optString("time"), ev.optString("title"),
                        ev.optBoolean("live"), catName,
                        ev.optString("label", ev.optString("ch", ""))))
                    if (out.size >= 24) return@withContext out
                }
            }
        } catch (_: Exception) { }
        out
    }
