package io.garvotor.player

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Account profile switcher. Lists the account's profiles; selecting one sets
 * it active and returns to the previous screen.
 */
class ProfilesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profiles)
        render()
        // Toggle manage mode: the button doubles as the "Done" affordance.
        findViewById<Button>(R.id.manageProfiles).setOnClickListener {
            // Flip the mode before render() so row labels and Add-button visibility read the new
            // value.
            managing = !managing
            (it as Button).text = if (managing) "✓  Done" else "✎  Manage Profiles"
            render()
        }
        // Pull the current account's profiles on open and redraw once synced.
        lifecycleScope.launch {
            val fresh = withContext(Dispatchers.IO) {
                // A failed sync yields null and leaves the cached list on screen; only a
                // successful sync triggers a redraw.
                runCatching { Account.sync(this@ProfilesActivity) }.getOrNull()
            }
            if (fresh != null) render()
        }
        // Create a new account profile; the server hands back the refreshed list.
        findViewById<Button>(R.id.addProfile).setOnClickListener {
            val input = Th.newEditText(this).apply { hint = "Profile name" }
            AlertDialog.Builder(this)
                .setTitle("New profile")
                .setView(input)
                .setPositiveButton("Add") { _, _ ->
                    val name = input.text.toString().trim()
                    // A blank name is ignored and no request is sent.
                    if (name.isEmpty()) return@setPositiveButton
                    val prefs = getSharedPreferences("pstv", Context.MODE_PRIVATE)
                    // An unlinked app sends empty credentials; the server's reply decides the
                    // outcome.
                    val e = prefs.getString("portal_email", "") ?: ""
                    val p = prefs.getString("portal_pass", "") ?: ""
                    lifecycleScope.launch {
                        val profiles = withContext(Dispatchers.IO) { PortalApi.addProfile(e, p, name) }
                        if (profiles == null) {
                            Toast.makeText(this@ProfilesActivity, "Could not add profile", Toast.LENGTH_SHORT).show()
                        } else {
                            // Cache the fresh list; render() re-reads it.
                            val arr = JSONArray()
                            // Only id and name are cached, which are the two fields render() reads
                            // back.
                            for (x in profiles) arr.put(JSONObject().put("id", x.id).put("name", x.name))
                            prefs.edit().putString("profiles", arr.toString()).apply()
                            render()
                        }
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /**
     * Starts false on every creation, so manage mode is not kept across recreation.
     */
    private var managing = false

    /** Draw the profile list from the locally cached list. The active profile
     *  is highlighted and focus starts on it. */
    fun render() {
        val prefs = getSharedPreferences("pstv", Context.MODE_PRIVATE)
        val list = findViewById<LinearLayout>(R.id.profileList)
        list.removeAllViews()
        // Only ever render the persisted list; empty until the account is linked and synced.
        val arr = runCatching { JSONArray(prefs.getString("profiles", "[]")) }.getOrNull() ?: JSONArray()
        // If no cached id matches this value, no row is marked active and focus falls back to the
        // first row.
        val last = prefs.getInt("last_profile", 0)
        // Management buttons only make sense once the app is linked to an account.
        val linked = !(prefs.getString("portal_email", "").isNullOrEmpty())
        // Add is hidden while managing.
        findViewById<android.view.View>(R.id.addProfile).visibility =
            if (linked && !managing) android.view.View.VISIBLE else android.view.View.GONE
        findViewById<android.view.View>(R.id.manageProfiles).visibility =
            if (linked) android.view.View.VISIBLE else android.view.View.GONE
        // The first listed profile is the account's main profile: managing it
        // is a rename only; deleting it isn't offered.
        val mainId = if (arr.length() > 0) arr.getJSONObject(0).optInt("id") else 0
        // Remember the active profile's button as the focus target.
        var activeBtn: Button? = null
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // optInt gives 0 for a missing id, so such a row matches a stored active id of 0.
            val active = o.optInt("id") == last
            val b = Button(this).apply {
                // Manage-mode labels take precedence over the active check mark.
                text = o.optString("name") + when {
                    managing && o.optInt("id") == mainId -> "   ✎  (main)"
                    managing -> "   ✎"
                    active -> "   ✓"
                    else -> ""
                }
                textSize = 18f
                setThemedBackground(if (active) R.drawable.profile_btn_current else R.drawable.profile_btn)
                setTextColor(Th.c(0xFFF1F5F9.toInt()))
                isFocusable = true
                // Rows take focus from D-pad navigation but not from touch, so a tap clicks at
                // once.
                isFocusableInTouchMode = false
            }
            b.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = 14 }
            b.setOnClickListener {
                // The main flag decides whether Delete is offered.
                if (managing) manage(o.optInt("id"), o.optString("name"), o.optInt("id") == mainId)
                else {
                    // apply() writes asynchronously; the previous screen may read the stored id
                    // right after finish().
                    prefs.edit().putInt("last_profile", o.optInt("id")).apply()
                    finish()
                }
            }
            list.addView(b)
            if (active) activeBtn = b
        }
        // Focus the active profile when one exists, first row as the fallback —
        // after the view is measured so the scroll-into-view applies.
        val first = activeBtn ?: list.getChildAt(0)
        // Deferred until after layout so that requesting focus can scroll the row into view.
        first?.post {
            val target = activeBtn ?: list.getChildAt(0)
            target?.requestFocus()
        }
    }

    /** Rename / delete a server profile. On success the returned list is
     *  cached and the screen re-rendered. */
    private fun manage(id: Int, name: String, isMain: Boolean) {
        // Index 0 is always Rename; any other index means Delete, which the main profile's list
        // never contains.
        val options = if (isMain) arrayOf("✎  Rename")
                      else arrayOf("✎  Rename", "✕  Delete profile")
        AlertDialog.Builder(this)
            .setTitle(name)
            .setItems(options) { _, which ->
                when {
                    which == 0 -> {      // Rename
                        val input = Th.newEditText(this).apply {
                            setText(name)
                            setSelection(name.length)
                        }
                        AlertDialog.Builder(this)
                            .setTitle("Rename profile")
                            .setView(input)
                            .setPositiveButton("Save") { _, _ ->
                                val newName = input.text.toString().trim()
                                // Unchanged or blank names make no server call.
                                if (newName.isNotEmpty() && newName != name) call("rename", id, newName)
                            }
                            .setNegativeButton("Cancel", null)
                            .show()
                    }
                    else -> {            // Delete
                        AlertDialog.Builder(this)
                            .setTitle("Delete \"$name\"?")
                            .setMessage("This also deletes this profile's watch history, Continue Watching and favorites. It can't be undone.")
                            .setPositiveButton("Delete") { _, _ -> call("delete", id, "") }
                            .setNegativeButton("Cancel", null)
                            .show()
                    }
                }
            }
            .show()
    }

    private fun call(action: String, id: Int, name: String) {
        val prefs = getSharedPreferences("pstv", Context.MODE_PRIVATE)
        val e = prefs.getString("portal_email", "") ?: ""
        val p = prefs.getString("portal_pass", "") ?: ""
        lifecycleScope.launch {
            // A null list means failure; err carries the message to show, with "Failed" when it is
            // absent.
            val (profiles, err) = withContext(Dispatchers.IO) { PortalApi.manageProfile(e, p, action, id, name) }
            if (profiles == null) {
                Toast.makeText(this@ProfilesActivity, err ?: "Failed", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Server replied with the refreshed list — persist it.
            Account.saveProfiles(this@ProfilesActivity, profiles)
            // Deleting drops a per-profile cache; its profile id is gone for good.
            if (action == "delete") prefs.edit().remove("favs_cache_$id").apply()
            Toast.makeText(
                this@ProfilesActivity,
                if (action == "delete") "Profile deleted" else "Profile renamed",
                Toast.LENGTH_SHORT,
            ).show()
            // Redraw after saving so the rows reflect the server's list.
            render()
        }
    }
}
