/*
 * Shows a sports schedule fetched over HTTP and links each event to a live channel from the user's
 * enabled playlists, matched by normalized channel name. On open, onCreate downloads the schedule
 * while buildIndex builds or reuses a process-wide channel index, and prematch then counts the
 * matches. The result is drawn either as a classic list (renderClassic) or as category chips over
 * a card grid (renderNext, rebuildUI, renderGrid), depending on which views the layout has. An
 * intent carrying "tune_labels" skips the UI and tunes the first matching label straight away.
 * Timings collected along the way are logged once through logSportsLoad.
 */
package io.garvotor.player

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.math.min

/**
 * The index itself lives in the companion, so it is shared by every instance; matchMemo and the
 * schedule state are per instance.
 */
class SportsActivity : AppCompatActivity() {
    private val wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT
    private val matchParent = ViewGroup.LayoutParams.MATCH_PARENT
    /**
     * Converts dp to whole pixels, truncating; at density 2.0, dp(14) gives 28 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // open-speed instrumentation
    private var tOpen = 0L
    /**
     * Durations in milliseconds: tFirst is measured from tOpen, while the other three time their
     * own step only.
     */
    private var tFirst = 0L
    private var tDownload = 0L
    private var tIndex = 0L
    private var tMatch = 0L
    private var indexReused = false
    private var evTotal = 0
    private var evMatched = 0
    /**
     * Guards logSportsLoad so each activity instance logs at most once, even when several render
     * paths reach it.
     */
    private var loadLogged = false
    private fun now() = android.os.SystemClock.elapsedRealtime()
    private fun logSportsLoad(note: String = "") {
        // tOpen is only set on the normal schedule path, so the direct-tune path never logs.
        if (loadLogged || tOpen == 0L) return
        loadLogged = true
        // Formats milliseconds as seconds with one decimal in a fixed locale, e.g. 1534 gives
        // "1.5s".
        fun s(ms: Long) = String.format(java.util.Locale.US, "%.1fs", ms / 1000.0)
        Diag.event(applicationContext, "INFO", "sports",
            "loaded in ${s(now() - tOpen)} · first cards ${s(tFirst)} · download ${s(tDownload)} · channel index ${s(tIndex)} (${if (indexReused) "reused" else "built"}, ${idxList.size} channels) · matching ${s(tMatch)} · $evTotal events, $evMatched matched$note")
    }

    // Channel index memoized process-wide; reused only while the enabled providers
    // are unchanged (key includes each provider's cached-list identity + updated time).
    private fun buildIndex(): Boolean {  // returns true iff already built (reused)
        // The key joins, for each enabled provider, its id, username, the identity of its
        // in-memory channel data (0 if none) and the cache file's modification time. Reloading
        // data or rewriting the cache changes the key and forces a rebuild.
        val pls = Playlists.load(this).filter { it.enabled }
        val key = pls.joinToString("|") { p ->
            "${p.id}:${p.username}:${App.loaded[p.id]?.let { System.identityHashCode(it) } ?: 0}:" +
                File(filesDir, "channels_v2_${p.id}.json").lastModified()
        }
        // Reuse needs both a matching key and a non-empty list, so an earlier build that found no
        // channels is always retried.
        if (key == idxKey && idxList.isNotEmpty()) return true
        val list = ArrayList<Triple<String, Playlist, Xtream.Channel>>()
        val map = HashMap<String, Pair<Playlist, Xtream.Channel>>()
        for (p in pls) {
            // In-memory data is preferred, with the disk cache as fallback; a provider with
            // neither is skipped.
            val d = App.loaded[p.id] ?: ChannelCache.load(this, p) ?: continue
            for (ch in d.channelsByCat.values.flatten()) {
                val n = norm(ch.name)
                // Names shorter than 3 characters after normalizing are left out; matchChannel
                // rejects labels below the same length.
                if (n.length < 3) continue
                list.add(Triple(n, p, ch))
                // On duplicate normalized names the first one wins, in enabled-playlist order, for
                // exact lookups.
                if (!map.containsKey(n)) map[n] = p to ch
            }
        }
        // All three companion fields are assigned together, after the build, so readers never see
        // a partly filled list.
        idxList = list; idxExact = map; idxKey = key
        return false
    }
    // channels aggregated across all enabled providers
    private val chanIndex get() = idxList
    /**
     * Holds both hits and misses (null) per normalized label; containsKey tells a cached miss
     * apart from an unseen label.
     */
    private val matchMemo = HashMap<String, Pair<Playlist, Xtream.Channel>?>()

    /**
     * Lowercases, strips quality and region tags as whole words, then drops every non-alphanumeric
     * character. Example: "US: Sports 2 East" becomes ": sports 2 east" and then "sports2east".
     */
    private fun norm(s: String): String {
        var x = s.lowercase()
        x = RX_TAGS.replace(x, "")
        return RX_NON_ALNUM.replace(x, "")
    }
    fun matchChannel(label: String): Pair<Playlist, Xtream.Channel>? {
        if (label.isBlank()) return null
        val n = norm(label); if (n.length < 3) return null
        // The exact map is checked before the memo, so exact hits are never stored in matchMemo.
        idxExact[n]?.let { return it }  // O(1) exact-name hit
        if (matchMemo.containsKey(n)) return matchMemo[n]
        // Fuzzy match: the first indexed channel, in index order, whose name contains the label or
        // is contained by it. Example: label "Sports 2 HD" normalizes to "sports2", which is
        // contained in "sports2east".
        val hit = chanIndex.firstOrNull { (ln, _, _) -> ln.contains(n) || n.contains(ln) }
        val res = hit?.let { it.second to it.third }
        matchMemo[n] = res
        return res
    }
    // count schedule ↔ playlist matches (logged on load)
    fun prematch(cats: org.json.JSONArray?) {
        if (cats == null) return
        var t = 0; var m = 0
        // Counts every event, including ones whose label is missing or blank, while the memo is
        // warmed for later card rendering.
        for (i in 0 until cats.length()) { val evs = cats.optJSONObject(i)?.optJSONArray("events") ?: continue
            for (j in 0 until evs.length()) { t++; if (matchChannel(evs.optJSONObject(j)?.optString("label") ?: "") != null) m++ } }
        evTotal = t; evMatched = m
    }

    // open the matched channel's live stream in the player
    private fun tune(p: Playlist, ch: Xtream.Channel) {
        val d = App.loaded[p.id] ?: ChannelCache.load(this, p)
        val base = d?.streamBase ?: p.serverUrl
        val u = URLEncoder.encode(p.username, "UTF-8"); val pw = URLEncoder.encode(p.password, "UTF-8")
        val url = "$base/live/$u/$pw/${ch.id}.ts"
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("url", url).putExtra("name", ch.name)
            .putExtra("live", true).putExtra("w_type", "live").putExtra("w_id", ch.id))
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_sports)

        // Direct-tune path: the index is built or reused off the main thread, and the first label
        // in list order that matches is played.
        intent.getStringArrayListExtra("tune_labels")?.takeIf { it.isNotEmpty() }?.let { labels ->
            lifecycleScope.launch {
                val hit = withContext(Dispatchers.IO) {
                    buildIndex()  // reuses the index when providers are unchanged
                    labels.firstNotNullOfOrNull { matchChannel(it) }
                }
                // The activity finishes after starting the player, so going back returns to
                // whatever launched it.
                if (hit != null) { tune(hit.first, hit.second); finish() }
                else {
                    Toast.makeText(this@SportsActivity, "That channel isn't in your lineup — here's today's sports", Toast.LENGTH_LONG).show()
                    // Restarts with a plain intent without "tune_labels", so the new instance
                    // takes the normal schedule path.
                    recreateWithoutTune()
                }
            }
            return
        }

        val http = OkHttpClient()
        tOpen = now()
        lifecycleScope.launch {
            runCatching {
                // download and channel index build run in parallel; only the events are matched
                val cats = withContext(Dispatchers.IO) {
                    // This index build runs as a child of the IO block, concurrently with the
                    // download below; an exception from it surfaces at await and reaches
                    // onFailure.
                    val pre = async { val t0 = now(); indexReused = buildIndex(); tIndex = now() - t0 }  // channel index, concurrent with the download
                    val tD = now()
                    var fetched: org.json.JSONArray? = null
                    try {
                        // the schedule is served from the app-config host
                        val canonical = "https://schedule.example/api/public/app-config".substringBefore("/api/")
                        val key = SportsSource.resolve(this@SportsActivity, SportsSource.list(http))
                        // A blank key skips the request and leaves fetched null; any download or
                        // parse error is swallowed by the catch below, with the same result.
                        if (key.isNotBlank()) fetched = http.newCall(Request.Builder().url("$canonical/api/public/sports-schedule/$key").build()).execute()
                            .use { org.json.JSONObject(it.body!!.string()) }.optJSONArray("categories")
                    } catch (e: Exception) {
                        // no schedule; continue without one
                    }
                    tDownload = now() - tD
                    // Matching must wait for the index, otherwise prematch would run against a
                    // stale or empty idxList.
                    pre.await()
                    val tM = now(); prematch(fetched); tMatch = now() - tM
                    fetched
                }
                // Which renderer runs depends on the inflated layout: without a sportsGrid view
                // the classic list is used.
                if (findViewById<LinearLayout>(R.id.sportsGrid) == null) {
                    // classic list layout (no grid in this layout)
                    renderClassic(cats)
                    tFirst = now() - tOpen
                    logSportsLoad(" · classic list")
                } else {
                    // Saved category choices are read off the main thread before the grid is
                    // built.
                    val saved = withContext(Dispatchers.IO) { SportsPrefs.get(this@SportsActivity) }
                    renderNext(cats, saved)
                    // With no events, rebuildUI stops before renderGrid, so the load is logged
                    // here instead.
                    if (allEvents.isEmpty()) logSportsLoad(if (cats == null) " · schedule unavailable" else " · nothing scheduled")
                }
            }.onFailure {
                logSportsLoad(" · FAILED ${it.javaClass.simpleName}")
                val msg = TextView(this@SportsActivity).apply {
                    text = "Sports is unavailable right now."; setTextColor(Th.c(0xFF94A3B8.toInt())); textSize = 15f
                }
                // The error message goes into whichever container this layout has.
                val container = findViewById<LinearLayout>(R.id.sportsGrid) ?: findViewById<LinearLayout>(R.id.sportsList)
                container?.apply { removeAllViews(); addView(msg) }
            }
        }
    }

    // Classic layout — category headers + matchup rows, rows jump to the channel.
    private fun renderClassic(cats: org.json.JSONArray?) {
        val box = findViewById<LinearLayout>(R.id.sportsList) ?: return
        box.removeAllViews()
        // Both a null schedule and an empty category array show the empty message.
        val arr = cats?.takeIf { it.length() != 0 } ?: run {
            box.addView(TextView(this).apply { text = "No sports schedule available right now."; setTextColor(Th.c(0xFF94A3B8.toInt())) })
            return
        }
        for (ci in 0 until arr.length()) {
            val c = arr.getJSONObject(ci)
            box.addView(TextView(this).apply {
                text = c.optString("category").uppercase()
                setTextColor(Th.c(0xFF5B9DF9.toInt())); textSize = 14f
                // The first header gets no top gap; the others get 28 px of space above.
                setPadding(0, if (ci == 0) 0 else 28, 0, 8)
                letterSpacing = 0.06f
            })
            val evs = c.optJSONArray("events") ?: continue
            for (ei in 0 until evs.length()) {
                val e = evs.getJSONObject(ei)
                val live = e.optBoolean("live")
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL; setPadding(14, 10, 14, 10)
                    if (live) setBackgroundColor(Th.c(0x225B9DF9))  // translucent live highlight
                }
                row.addView(TextView(this).apply {
                    text = if (live) "● LIVE" else e.optString("time")
                    setTextColor(Th.c(if (live) 0xFF5B9DF9.toInt() else 0xFF94A3B8.toInt())); textSize = 14f
                    setTypeface(android.graphics.Typeface.DEFAULT_BOLD)
                    layoutParams = LinearLayout.LayoutParams(dp(110), wrapContent)
                })
                row.addView(TextView(this).apply {
                    text = e.optString("label"); setTextColor(Th.c(0xFF94A3B8.toInt())); textSize = 14f
                    maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                    layoutParams = LinearLayout.LayoutParams(dp(230), wrapContent)
                })
                row.addView(TextView(this).apply {
                    text = e.optString("title"); setTextColor(Th.c(0xFFF1F5F9.toInt())); textSize = 15f
                    maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                    layoutParams = LinearLayout.LayoutParams(0, wrapContent, 1f)
                })
                // tune whenever the channel fuzzily matches something in the lineup
                val m = matchChannel(e.optString("label"))
                if (m != null) {
                    row.isFocusable = true; row.isClickable = true
                    row.background = Th.drawable(this, R.drawable.row_focus)
                    row.setOnClickListener { tune(m.first, m.second) }
                }
                box.addView(row)
            }
        }
    }

    /**
     * A LinkedHashMap keeps categories in schedule order; that order drives both the chips and the
     * filter checklist.
     */
    private val allCats = LinkedHashMap<String, MutableList<SEv>>()
    private val allEvents = ArrayList<SEv>()
    /**
     * The set of category names to show; empty means every category.
     */
    private var shown = HashSet<String>()
    private var chipsView: LinearLayout? = null
    private var gridView: LinearLayout? = null
    private var cardAnim: android.animation.StateListAnimator? = null

    private fun renderNext(cats: org.json.JSONArray?, saved: List<String>) {
        val arr = cats ?: org.json.JSONArray()
        allCats.clear(); allEvents.clear()
        for (ci in 0 until arr.length()) {
            val c = arr.getJSONObject(ci); val ck = c.optString("category")
            val evs = c.optJSONArray("events") ?: continue
            // Repeated category names in the schedule are merged into one list.
            val list = allCats.getOrPut(ck) { ArrayList() }
            for (ei in 0 until evs.length()) {
                val e = evs.getJSONObject(ei)
                val ev = SEv(e.optString("time"), e.optString("title"), e.optBoolean("live"), e.optString("label"), ck)
                list.add(ev); allEvents.add(ev)
            }
        }
        // The saved list is copied into a fresh set that the filter dialog later replaces.
        shown = HashSet(saved) // empty set == show everything
        chipsView = findViewById(R.id.sportsChips)
        gridView = findViewById(R.id.sportsGrid)
        // One animator is loaded here; every card built afterwards gets its own copy, as an
        // animator drives only one view.
        cardAnim = android.animation.AnimatorInflater.loadStateListAnimator(this, R.animator.focus_lift)

        // The settings button opens the category filter, whose Save button calls rebuildUI again.
        findViewById<View>(R.id.sportsSettings)?.setOnClickListener { showSportsFilter() }
        rebuildUI()
    }

    // Rebuilt after the sports filter changes.
    private var gridGen = 0
    private fun rebuildUI() {
        val grid = gridView ?: return
        if (allEvents.isEmpty()) {
            chipsView?.removeAllViews(); grid.removeAllViews()
            grid.addView(TextView(this).apply {
                text = "No sports scheduled right now."; setTextColor(Th.c(0xFF94A3B8.toInt())); textSize = 15f
            }); return
        }
        // If none of the saved categories occur in today's schedule, all categories are shown
        // rather than an empty view.
        val visibleCats = (if (shown.isEmpty()) allCats.keys.toList() else allCats.keys.filter(shown::contains)).ifEmpty { allCats.keys.toList() }
        val chipKeys = mutableListOf("All"); chipKeys.addAll(visibleCats)

        // "All" = every visible category; LIVE events first
        fun eventsFor(sel: String): List<SEv> =
            (if (sel == "All") allEvents.filter { it.cat in visibleCats } else allCats[sel].orEmpty())
                .sortedByDescending { it.live }

        val chipViews = HashMap<String, TextView>()
        fun selectChip(sel: String) {
            // Marks only the chosen chip as selected so its themed background and text color
            // switch.
            for ((k, cv) in chipViews) { cv.isSelected = k == sel }
            renderGrid(grid, eventsFor(sel))
        }
        chipsView?.removeAllViews()
        for (ck in chipKeys) {
            val cv = TextView(this).apply {
                text = ck
                Th.csl(this@SportsActivity, R.color.chip_next_text)?.let { setTextColor(it) }; textSize = 15f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setPadding(dp(20), dp(11), dp(20), dp(11))
                setThemedBackground(R.drawable.chip_next)
                isFocusable = true; isClickable = true
                layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply { rightMargin = dp(10) }
                setOnClickListener { selectChip(ck) }
            }
            chipsView?.addView(cv); chipViews[ck] = cv
        }
        // Every rebuild starts with "All" selected, even after the filter changes.
        selectChip("All")
    }

    private fun renderGrid(grid: LinearLayout, evs: List<SEv>) {
        grid.removeAllViews()
        // Each call bumps gridGen; a pending batch from an earlier call sees a newer value and
        // stops, so a chip switch never mixes two event lists.
        val gen = ++gridGen  // a newer filter/profile render invalidates this one mid-flight
        if (evs.isEmpty()) {
            grid.addView(TextView(this).apply {
                text = "Nothing scheduled here right now."; setTextColor(Th.c(0xFF94A3B8.toInt())); textSize = 15f
            }); if (tFirst == 0L) tFirst = now() - tOpen; logSportsLoad(" · nothing scheduled"); return
        }
        // two cards per row; an odd last card gets a spacer
        fun addRows(from: Int, to: Int) {
            // Each row takes events i and i+1, so every batch must start on an even index. With an
            // odd start, the previous batch's last row would already hold that event and it would
            // appear twice.
            for (i in from until to step 2) {
                val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; clipChildren = false; clipToPadding = false
                            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply { bottomMargin = dp(14) } }
                row.addView(buildCard(evs[i]))
                if (i + 1 < evs.size) row.addView(buildCard(evs[i + 1]))
                else row.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f) })
                grid.addView(row)
            }
        }
        // the rest is added in posted batches so the first paint isn't held up
        fun renderGridNext(batch: Int, from: Int) {
            // The load is logged once the last batch has been added.
            if (from >= evs.size) { logSportsLoad(); return }
            // Each batch is posted to the grid's message queue and posts the next one, letting
            // frames draw between batches.
            grid.post { if (gen != gridGen) return@post; val to = min(evs.size, from + batch); addRows(from, to); renderGridNext(batch, to) }
        }
        // Both values must stay even for the pairing above. Example: 90 events give 24 at once (12
        // rows), then posted batches covering 24–63 and 64–89.
        val first = 24; val batch = 40
        val firstEnd = min(evs.size, first)
        addRows(0, firstEnd)
        // Only the first render since opening sets tFirst; later chip switches leave it unchanged.
        if (tFirst == 0L) tFirst = now() - tOpen
        renderGridNext(batch, firstEnd)
    }

    private fun buildCard(ev: SEv): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        // A weight of 1 with zero width gives the two cards of a row equal halves.
        layoutParams = LinearLayout.LayoutParams(0, wrapContent, 1f).apply { rightMargin = dp(14) }
        setThemedBackground(R.drawable.rail_card)   // standard themed card fill
        setPadding(dp(16), dp(15), dp(16), dp(15))
        // Without this, a card scaled up by the focus animator would be clipped by its own bounds.
        clipChildren = false; clipToPadding = false  // keep room for the focus scale-pop
        addView(LinearLayout(this@SportsActivity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, wrapContent, 1f)
            addView(TextView(this@SportsActivity).apply {
                text = if (ev.live) "● LIVE" else ev.time
                setTextColor(Th.c(if (ev.live) 0xFFF43F5E.toInt() else 0xFF5B9DF9.toInt()))
                textSize = 13f; setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
            addView(TextView(this@SportsActivity).apply {
                text = ev.title; setTextColor(Th.c(0xFFF1F5F9.toInt())); textSize = 16f
                maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END; setPadding(0, dp(6), 0, 0)
            })
            if (ev.label.isNotBlank()) addView(TextView(this@SportsActivity).apply {
                text = ev.label; setTextColor(Th.c(0xFF6FB0FF.toInt())); textSize = 12.5f
                maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END; setPadding(0, dp(6), 0, 0)
            })
        })
        isFocusable = true; isClickable = true
        stateListAnimator = cardAnim?.clone()
        // filled accent ▶ tune chip — only on rows that actually match a playlist channel
        val m = matchChannel(ev.label)
        if (m != null) {
            addView(TextView(this@SportsActivity).apply {
                text = "▶"; setTextColor(Th.c(0xFFFFFFFF.toInt())); textSize = 14f
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(dp(40), dp(40)).apply { leftMargin = dp(10) }
                setThemedBackground(R.drawable.play_btn)
            })
            setOnClickListener { tune(m.first, m.second) }
        } else {
            // Unmatched cards stay focusable so remote navigation can reach them, and only show a
            // toast when clicked.
            setOnClickListener { Toast.makeText(this@SportsActivity, "No stream for this event yet.", Toast.LENGTH_SHORT).show() }
        }
    }

    // ── Sports filter — which of this schedule's categories appear.
    // Empty saved set == show everything.
    private fun showSportsFilter() {
        val cats = allCats.keys.toList()
        // With no categories there is nothing to filter, so the dialog is not shown.
        if (cats.isEmpty()) return

        val dlg = android.app.Dialog(this)
        dlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setThemedBackground(R.drawable.dialog_alerts_bg); setPadding(dp(28), dp(26), dp(28), dp(22))
        }
        panel.addView(TextView(this).apply { text = "Show These Sports"
            setTextColor(Th.c(0xFFFFFFFF.toInt())); textSize = 22f; setTypeface(typeface, android.graphics.Typeface.BOLD) })
        panel.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(dp(46), dp(4)).apply { topMargin = dp(8); bottomMargin = dp(14) }
            setBackgroundColor(Th.color(this@SportsActivity, R.color.accent)) })
        panel.addView(TextView(this).apply { text = "Only the sports you pick will show on this profile."
            setTextColor(Th.c(0xFF9FB0C6.toInt())); textSize = 13f; setPadding(0, 0, 0, dp(12)) })

        // checklist — generous tap targets for the remote
        val scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false
            layoutParams = LinearLayout.LayoutParams(matchParent, dp(340)) }
        val checks = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(checks)
        // An empty saved set means every box starts checked.
        val isAll = shown.isEmpty()
        val boxes = HashMap<String, CheckBox>()
        for (ck in cats) {
            val cb = CheckBox(this).apply {
                text = "$ck  (${allCats[ck]?.size ?: 0})"
                setTextColor(Th.c(0xFFDCE4F0.toInt())); textSize = 16f; isChecked = isAll || ck in shown
                setPadding(dp(6), dp(10), dp(4), dp(10)); isFocusable = true
            }
            boxes[ck] = cb; checks.addView(cb)
        }
        panel.addView(scroll)

        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply { topMargin = dp(20) }
        }
        buttons.addView(TextView(this).apply { text = "Cancel"; setTextColor(Th.c(0xFFDCE4F0.toInt())); textSize = 16f
            setPadding(dp(24), dp(13), dp(24), dp(13)); setThemedBackground(R.drawable.detail_btn)
            isFocusable = true; isClickable = true
            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply { rightMargin = dp(12) }
            setOnClickListener { dlg.dismiss() } })
        val saveBtn = TextView(this).apply { text = "Save"; setTextColor(Th.c(0xFFFFFFFF.toInt())); textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD); setPadding(dp(30), dp(13), dp(30), dp(13))
            setThemedBackground(R.drawable.btn_primary); isFocusable = true; isClickable = true
            setOnClickListener {
                val chosen = cats.filter { boxes[it]?.isChecked == true }
                // Checking every category is stored as an empty list, the "show everything" form,
                // so categories that appear later are shown as well.
                val store = if (chosen.size == cats.size) emptyList() else chosen  // all == reset to the full set
                shown = HashSet(store)
                val ctx = applicationContext
                // The choice is written on a background thread using the application context;
                // shown is already updated, so the UI does not wait for the write.
                Thread { SportsPrefs.set(ctx, store) }.start()
                dlg.dismiss(); rebuildUI()
            } }
        buttons.addView(saveBtn)
        panel.addView(buttons)

        dlg.setContentView(panel)
        dlg.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
        // The dialog is 52% of the screen width, e.g. 998 px on a 1920 px wide display.
        dlg.window?.setLayout((resources.displayMetrics.widthPixels * 0.52).toInt(), wrapContent)
        dlg.show(); saveBtn.requestFocus()
    }

    private fun recreateWithoutTune() {
        startActivity(Intent(this, SportsActivity::class.java)); finish()
    }

    companion object {
        /**
         * Matches only whole words, so "us" inside "sports" is kept while a standalone "us" is
         * removed.
         */
        private val RX_TAGS = Regex("""\b(hd|fhd|uhd|4k|sd|us|usa|uk|ca)\b""")

        private val RX_NON_ALNUM = Regex("[^a-z0-9]")

        /**
         * Volatile, process-wide state that outlives the activity, so a later open with unchanged
         * providers reuses the index without rebuilding it.
         */
        @Volatile private var idxKey = ""; @Volatile private var idxList = emptyList<Triple<String, Playlist, Xtream.Channel>>()
        @Volatile private var idxExact = emptyMap<String, Pair<Playlist, Xtream.Channel>>()
    }
}
