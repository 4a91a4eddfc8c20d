package io.garvotor.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** TV guide. Rows are a RecyclerView; programme blocks are absolutely-positioned views in one
 *  wide FrameLayout per row. */
class EpgActivity : AppCompatActivity() {

    companion object {
        const val HOURS = 72          // 3-day timeline (Today/Tomorrow/day-after)
        const val PX_PER_MIN = 6      // timeline pixels per minute, before density scaling
        const val BLOCK_PAD = 14      // base left/right padding of a programme block's title
    }

    lateinit var playlist: Playlist
    var chans: List<Xtream.Channel> = emptyList()      // list currently displayed (a rail selection or search)
    var allChans: List<Xtream.Channel> = emptyList()   // everything loaded — what search matches against
    var byCat: Map<String, List<Xtream.Channel>> = emptyMap()   // channels per loaded category
    var cats: List<Xtream.Category> = emptyList()
    lateinit var rows: RecyclerView
    lateinit var timeHeader: SyncScrollView
    lateinit var search: EditText
    var selRail: TextView? = null                       // selected category in the rail
    val syncers = LinkedHashSet<SyncScrollView>()
    private var dayStart = 0L
    private var pxPerMin = PX_PER_MIN.toFloat()
    private val channelColPx by lazy { 150 * resources.displayMetrics.density }  // pinned channel column width

    // "playlist|channel" -> programmes, so a re-bound row doesn't refetch
    val epgCache = HashMap<String, List<Xtream.Programme>>()
    // The list behind the current rail selection; short queries fall back to it.
    var railSource: () -> List<Xtream.Channel> = { allChans }

    val searchDelay = Handler(Looper.getMainLooper())
    private var catalogJob: Job? = null

    private val voiceReq = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) {
            r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let {
                search.setText(it); search.setSelection(it.length)
            }
        }
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_epg)
        // At density 2.0 this is 12 px per minute, so one hour is 720 px and the 72-hour strip is
        // 51,840 px wide.
        pxPerMin = PX_PER_MIN * resources.displayMetrics.density
        // Without a playlist id, a matching saved playlist and its loaded catalogue, the guide
        // closes at once.
        val pid = intent.getStringExtra("playlist") ?: return finish()
        playlist = Playlists.load(this).firstOrNull { it.id == pid } ?: return finish()
        val loaded = App.loaded[pid] ?: return finish()
        // An optional category opens the guide on that slice; without one it shows everything.
        val openCat = intent.getStringExtra("cat")
        byCat = loaded.channelsByCat
        allChans = byCat.values.flatten()
        cats = loaded.categories
        // An unknown category id yields an empty guide rather than falling back to all channels.
        chans = if (openCat == null) allChans else (byCat[openCat] ?: emptyList())
        railSource = if (openCat == null) ({ allChans }) else ({ byCat[openCat] ?: emptyList() })

        findViewById<TextView>(R.id.epgTitle).text = "${playlist.serverName} · Guide"
        timeHeader = findViewById(R.id.timeHeader)
        rows = findViewById(R.id.epgRows)
        rows.layoutManager = LinearLayoutManager(this)
        rows.itemAnimator = null            // no item animations on the grid

        // The timeline starts at today's midnight.
        val cal = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // The timeline works in epoch seconds. Every offset is (ts - dayStart) / 60 * pxPerMin.
        dayStart = cal.timeInMillis / 1000
        focusTime = System.currentTimeMillis() / 1000
        nowLine = findViewById(R.id.epgNowLine)
        clockTime = findViewById(R.id.epgClockTime); clockDate = findViewById(R.id.epgClockDate)
        findViewById<View>(R.id.epgNowBtn).setOnClickListener { scrollToNow() }

        setupSearch()
        // While the catalogue is still loading, search only covers what has arrived so far.
        val full = App.loaded[playlist.id]
        if (full != null && !full.complete) search.hint = "Search loaded channels…"
        buildTimeHeader()
        register(timeHeader)
        rows.adapter = EpgRowAdapter()
        buildCatRail(openCat)            // selects the opened category
        setupPlaylistPicker()

        rows.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                rows.viewTreeObserver.removeOnGlobalLayoutListener(this)
                scrollToNow()       // jump the timeline to NOW once it's measured
            }
        })
        tickJob = CoroutineScope(Dispatchers.Main).launch {
            // Refresh the NOW line and clock, waking just after each minute boundary (at most every 30s).
            while (isActive) { positionNowLine(); updateClock(); delay(minOf(30_000L, 60_050L - (System.currentTimeMillis() % 60_000L))) }
        }
    }

    private fun updateClock() {
        val now = Date()
        val tf = if (DateFormat.is24HourFormat(this)) "HH:mm" else "h:mm a"
        clockTime.text = SimpleDateFormat(tf, Locale.getDefault()).format(now)
        clockDate.text = SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(now)
    }

    /** Focus the rail's selected group, falling back to the top of the rail. From the guide body, Back
     *  returns to the groups this way before it exits — see [onKeyDown] / [dispatchKeyEvent]. */
    private fun toRail(): Boolean = (selRail ?: findViewById<LinearLayout>(R.id.epgCatStrip).getChildAt(0))?.requestFocus() ?: false

    /** Back steps out of the guide in stages: search text first (restoring the list behind it),
     *  then the guide body returns focus to the group rail, and only from the rail itself does
     *  Back leave the guide. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (::search.isInitialized && search.text.isNotEmpty()) {
                searchDelay.removeCallbacksAndMessages(null)
                search.setText("")
                runSearch("")
                // Clears straight away rather than waiting for the debounce. The queued duplicate
                // is then ignored by lastQuery.
                toRail(); return true
            }
            val f = currentFocus
            // Already on the rail → fall through and exit the guide. Anywhere else: step out to it.
            if (f == null || !isInside(findViewById(R.id.epgCatStrip), f)) if (toRail()) return true
            finish(); return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /** Scroll the timeline to NOW, keeping a little of the past visible. */
    fun scrollToNow() {
        focusTime = System.currentTimeMillis() / 1000   // the guide lands on NOW
        val nowOff = (System.currentTimeMillis() / 1000 - dayStart) / 60f * pxPerMin
        // 300 px of past stays on screen, which is 25 minutes at 12 px/min. Near midnight it
        // clamps at 0, the timeline start.
        applyScroll((nowOff.toInt() - 300).coerceAtLeast(0))   // keep a beat of the past visible
    }

    /** Build the category rail: ★ Favorites, All, then each category; select the one matching
     *  [initialCat]. Tapping All or a category also refreshes it from [LiveCatalog]. */
    fun buildCatRail(initialCat: String?, focusRail: Boolean = true) {
        val strip = findViewById<LinearLayout>(R.id.epgCatStrip)
        strip.removeAllViews()
        val d = resources.displayMetrics.density
        fun item(label: String, cat: String?, selected: Boolean, fetch: Boolean = false, source: () -> List<Xtream.Channel>) {
            val f = TextView(this).apply {
                text = label; textSize = 13f; setTextColor(Th.c(Color.parseColor("#E2E8F0")))
                setPadding((12 * d).toInt(), (9 * d).toInt(), (12 * d).toInt(), (9 * d).toInt())
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                isFocusable = true; isClickable = true; isSelected = selected
                setThemedBackground(R.drawable.epg_rail_item)
                nextFocusRightId = R.id.epgRows   // D-PAD right heads into the grid
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = (4 * d).toInt() }
            }
            if (selected) selRail = f
            f.setOnClickListener {
                selectRail(f, source)
                if (fetch) refreshCategory(f, cat, source)
            }
            strip.addView(f)
        }
        item("★ Favorites", null, false) { allChans.filter { Favorites.isFav(playlist.serverUrl, it.id, "live") } }
        item("All", null, initialCat == null, fetch = true) { allChans }   // All = the full set
        for (cat in cats) item(cat.name, cat.id, initialCat == cat.id, fetch = true) { byCat[cat.id] ?: emptyList() }
        // Posted so the request runs after the freshly added rail views are attached.
        if (focusRail) selRail?.post { selRail?.requestFocus() }
    }

    // ---- Playlist picker (only shown when two or more playlists are enabled) ----
    private fun setupPlaylistPicker() {
        val playlists = Playlists.load(this).filter { it.enabled }
        val btn = findViewById<TextView>(R.id.epgPlaylistBtn)
        if (playlists.size < 2) { btn.visibility = View.GONE; return }
        findViewById<TextView>(R.id.epgTitle).text = "TV Guide"   // the picker names the server instead
        btn.visibility = View.VISIBLE
        fun updateLabel() { btn.text = "${playlist.serverName}  ▾" }
        updateLabel()
        btn.setOnClickListener {
            val menu = PopupMenu(this, btn)
            playlists.forEachIndexed { i, p -> menu.menu.add(0, i, i, p.serverName) }
            // Menu item ids are the list indices from the line above, so itemId indexes straight
            // back into playlists.
            menu.setOnMenuItemClickListener { mi ->
                val p = playlists[mi.itemId]
                if (p.id != playlist.id) lifecycleScope.launch { switchPlaylist(p) { updateLabel() } }
                true
            }
            menu.show()
        }
    }

    private fun refreshCategory(tv: TextView, category: String?, source: () -> List<Xtream.Channel>) {
        catalogJob?.cancel()
        val requested = playlist
        catalogJob = lifecycleScope.launch {
            try {
                val loaded = LiveCatalog.channels(this@EpgActivity, requested, category)
                // Drops a result that arrives after the user switched playlist or picked another
                // rail item, so an old category never replaces the visible list.
                if (playlist.id != requested.id || selRail != tv) return@launch
                byCat = loaded.channelsByCat
                allChans = byCat.values.flatten()
                cats = loaded.categories
                // A search typed meanwhile keeps its results; a cleared search shows the refreshed list.
                if (lastQuery.length < 2) showChannels(source(), "No channels in this category")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The same staleness check applies on failure, so an outdated error doesn't
                // overwrite the current list or show a toast.
                if (playlist.id != requested.id || selRail != tv) return@launch
                if (lastQuery.length < 2) showChannels(source(), "Couldn't load this category. Select it again to retry.")
                Toast.makeText(this@EpgActivity, "Couldn't refresh channels; select the category to retry.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Select a category: swap the channel list and reset the grid + search to it. */
    private fun selectRail(tv: TextView, source: () -> List<Xtream.Channel>) {
        if (selRail !== tv) { selRail?.isSelected = false; tv.isSelected = true; selRail = tv }
        railSource = source   // short queries fall back to the new selection
        if (::search.isInitialized && search.text.isNotEmpty()) {
            // A type-ahead could still be debouncing against the OLD source; cancel it and clear
            // the field.
            searchDelay.removeCallbacksAndMessages(null)
            // Must be reset before setText(""). The text watcher then posts runSearch(""), which
            // sees an unchanged query and returns instead of re-showing the list a second time.
            lastQuery = ""
            search.setText("")
        }
        showChannels(source(), "")
    }

    private fun showChannels(list: List<Xtream.Channel>, emptyText: String) {
        chans = list
        lastRow = -1            // old row index is meaningless after a swap
        // The old adapter's row scrollers are dropped here. The new adapter registers its own as
        // they are created, and the time ruler is re-added.
        syncers.clear()
        syncers.add(timeHeader)
        rows.adapter = EpgRowAdapter()          // rebind the grid to the new channel list
        findViewById<TextView>(R.id.epgEmpty).apply {
            text = emptyText; visibility = if (list.isEmpty() && emptyText.isNotEmpty()) View.VISIBLE else View.GONE
        }
        // Re-seat the grid on NOW once the new rows are laid out, as onCreate does.
        rows.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                rows.viewTreeObserver.removeOnGlobalLayoutListener(this)
                scrollToNow()
            }
        })
    }

    // ---- Search: matches against all loaded channels, filters the grid as you type ----
    internal var lastQuery = ""
    private fun setupSearch() {
        search = findViewById(R.id.epgSearch)
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(e: Editable?) {
                searchDelay.removeCallbacksAndMessages(null)
                searchDelay.postDelayed({ runSearch(e?.toString()?.trim().orEmpty()) }, 300)
            }
            override fun beforeTextChanged(c: CharSequence?, a: Int, b: Int, d: Int) {}
            override fun onTextChanged(c: CharSequence?, a: Int, b: Int, d: Int) {}
        })
        // Pressing DONE/Search closes the keyboard AND searches immediately (no waiting on the 300ms
        // debounce), then focus lands on the entry row.
        search.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(v.windowToken, 0)
                searchDelay.removeCallbacksAndMessages(null)
                runSearch(search.text.toString().trim())
                // Posted so the grid has been rebound to the results before a row is picked.
                rows.post { entryRow()?.let { focusSlot(it, focusTime) } }
                true
            } else false
        }
        val mic = findViewById<View>(R.id.epgMic)                 // voice search (not on Fire TV / Amazon devices)
        // Fire TV is detected by its system feature or the Amazon manufacturer name.
        val fire = packageManager.hasSystemFeature("amazon.hardware.fire_tv") || Build.MANUFACTURER.equals("Amazon", true)
        if (fire) mic.visibility = View.GONE else mic.setOnClickListener {
            val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak to search")
            // The launch can throw when no speech recogniser handles the intent.
            try { voiceReq.launch(i) } catch (e: Exception) { Toast.makeText(this, "Voice search isn't available on this device", Toast.LENGTH_SHORT).show() }
        }
    }

    private fun runSearch(q: String) {
        // Repeated identical queries are ignored. This also absorbs the debounced runSearch("")
        // that setText("") queues after a Back or rail change.
        if (q == lastQuery) return
        lastQuery = q
        // Under 2 chars there's no query: restore the current selection.
        if (q.length < 2) { showChannels(railSource(), ""); return }
        // Name matches across all loaded channels, one hit per channel id, ranked by SearchRank.
        val seen = HashSet<Any>()
        // The && short-circuits, so an id is recorded only on a name match. Later same-id channels
        // are dropped as duplicates.
        val hits = SearchRank.sort(allChans.filter { it.name.contains(q, true) && seen.add(it.id) }, q) { it }
        // At most 500 hits are shown.
        showChannels(hits.take(500), "No channels match \"$q\"")
    }

    /** Current wall-clock / date readouts — refreshed by [tickJob]. */
    private lateinit var clockTime: TextView
    private lateinit var clockDate: TextView

    /**
     * One RecyclerView row = one channel: a channel cell on the left and, to its right, its own
     * SyncScrollView holding that channel's programme blocks. Every row shares the same scrollX,
     * so the whole grid scrolls as one.
     */
    inner class EpgRowAdapter : RecyclerView.Adapter<EpgRowAdapter.VH>() {
        override fun getItemCount() = chans.size

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val cell: View = v.findViewById(R.id.epgChCell)
            val logo: ImageView = v.findViewById(R.id.epgChLogo)
            val name: TextView = v.findViewById(R.id.epgChName)
            val num: TextView = v.findViewById(R.id.epgChNum)
            val catchup: ImageView = v.findViewById(R.id.epgChCatchup)
            val scroller: SyncScrollView = v.findViewById(R.id.epgScroller)
            val strip: FrameLayout = v.findViewById(R.id.epgStrip)
        }

        /**
         * Every scroller is registered once, at creation. Rebinding only re-syncs its scrollX.
         */
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.row_epg, p, false)).also { register(it.scroller) }

        override fun onBindViewHolder(h: VH, i: Int) {
            val c = chans[i]
            h.num.text = if (c.num > 0) c.num.toString() else ""
            h.name.text = c.name
            h.catchup.visibility = if (c.archiveDays > 0) View.VISIBLE else View.GONE
            // A row without an icon cancels the load a recycled row may still have pending.
            if (c.icon.isNotBlank()) h.logo.load(c.icon) { crossfade(true) } else { h.logo.dispose(); h.logo.setImageDrawable(null) }
            h.cell.setOnClickListener { tune(c) }

            // Sync the new row to the current scroll position, then fill its blocks (a transient
            // "Loading…" filler while the guide arrives).
            h.scroller.setScrollXSilently(sharedScrollX)
            h.strip.removeAllViews()
            h.strip.minimumWidth = (HOURS * 60 * pxPerMin).toInt()

            epgCache["${playlist.id}|${c.id}"]?.let { layoutBlocks(h, c, it) }
                ?: run {
                    addFiller(h, c, dayStart, dayStart + HOURS * 3600L, "Loading…")
                    scope.launch { loadRowProgrammes(this@EpgRowAdapter, h, c, i) }
                }
        }

        // Scope for the per-row guide fetches: ended with the activity, or when a new adapter
        // replaces this one.
        private val scope = CoroutineScope(Dispatchers.Main + Job(lifecycleScope.coroutineContext[Job]))
        override fun onDetachedFromRecyclerView(rv: RecyclerView) = scope.cancel()

        fun layoutBlocks(h: VH, c: Xtream.Channel, progs: List<Xtream.Programme>) {
            val hadFocus = h.strip.hasFocus()
            // Removing the focused block would drop focus. Parking it on the channel cell keeps
            // focus in this row until a programme is refocused below.
            if (hadFocus) h.cell.requestFocus()   // park focus on the stable channel cell across the remove
            h.strip.removeAllViews()
            val now = System.currentTimeMillis() / 1000
            // Pad any gap before, between and after programmes with a "No information" filler so
            // every row spans the full timeline.
            val coverEnd = dayStart + HOURS * 3600L
            var cursor = dayStart
            // Sorted by start; a programme is clipped to what is left of the timeline after the cursor.
            for (p in progs.sortedBy { it.startTs }) {
                // Programmes wholly before the cursor, including overlaps already covered by an
                // earlier block, or starting after the 72 h window are skipped. Partial overlaps
                // are clipped to start at the cursor.
                if (p.stopTs <= cursor || p.startTs >= coverEnd) continue
                val s = maxOf(p.startTs, cursor); val e = minOf(p.stopTs, coverEnd)
                // Gaps shorter than a minute get no filler, so tiny schedule gaps leave a blank
                // space rather than a sliver block.
                if (s - cursor >= 60) addFiller(h, c, cursor, s, "No information", clear = false)
                addBlock(h, c, s, e, p.title, if (p.isNow(now)) R.drawable.epg_block_now else R.drawable.epg_block, "#F1F5F9")
                cursor = e
            }
            if (coverEnd - cursor >= 60) addFiller(h, c, cursor, coverEnd, "No information", clear = false)
            // Blocks are built with base padding. The row is re-stuck against the current scroll
            // so a title cut by the left edge stays readable.
            stickRow(h)   // a pre-scrolled row's first programme may start left of the viewport — anchor its title
            if (hadFocus) focusSlot(h, focusTime)   // the blocks were rebuilt under the cursor — land back on a programme
        }

        /** Filler slots are split on hour boundaries, one focusable block per hour. */
        fun addFiller(h: VH, c: Xtream.Channel, from: Long, to: Long, text: String, clear: Boolean = true) {
            if (clear) h.strip.removeAllViews()
            var a = from
            while (a < to) {
                // The next hour boundary is measured from dayStart. Example: a = dayStart + 5400
                // (01:30) gives (1 + 1) * 3600, so hourEnd is dayStart + 7200 (02:00).
                val hourEnd = dayStart + ((a - dayStart) / 3600 + 1) * 3600
                val b = minOf(to, hourEnd)
                addBlock(h, c, a, b, text, R.drawable.epg_block, "#64748B"); a = b
            }
            stickRow(h)
        }

        private fun addBlock(h: VH, c: Xtream.Channel, st: Long, en: Long, text: String, bg: Int, color: String) {
            val block = TextView(this@EpgActivity).apply {
                this.text = text
                // Themed text colour at rest; white when D-PAD-focused.
                setTextColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
                    intArrayOf(Color.WHITE, Th.c(Color.parseColor(color)))))
                textSize = 12f; maxLines = 2; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER_VERTICAL
                setPadding(BLOCK_PAD, 10, BLOCK_PAD, 10); setThemedBackground(bg)
                // At density 2.0, pxPerMin is 12, so a 30-minute programme is 360 - 3 = 357 px
                // wide. The floor of 1 keeps zero-length slots laid out.
                val w = maxOf(1, ((en - st) / 60f * pxPerMin).toInt() - 3)   // -3px gap keeps blocks distinct
                layoutParams = FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT)
                    .apply { leftMargin = ((st - dayStart) / 60f * pxPerMin).toInt() }
                tag = Slot(st, en)                      // D-PAD timeline model
                isFocusable = true; isClickable = true
                setOnClickListener { tune(c) }
                // Remember which row you were on; a left/right move also records the time it landed on.
                setOnFocusChangeListener { v, has ->
                    if (has) {
                        lastRow = h.bindingAdapterPosition
                        if (horizontalNav) noteTime(v)
                    }
                }
            }
            h.strip.addView(block)
        }

        private fun tune(c: Xtream.Channel) {
            val data = App.loaded[playlist.id] ?: return
            val u = URLEncoder.encode(playlist.username, "UTF-8")
            val pw = URLEncoder.encode(playlist.password, "UTF-8")
            startActivity(Intent(this@EpgActivity, PlayerActivity::class.java)
                .putExtra("url", "${data.streamBase}/live/$u/$pw/${c.id}.ts")
                .putExtra("name", c.name).putExtra("live", true))
        }
    }

    // The NOW marker rides the same synced scroll as the rows.
    private lateinit var nowLine: View
    private fun positionNowLine() {
        if (!::nowLine.isInitialized) return
        val nowOff = (System.currentTimeMillis() / 1000 - dayStart) / 60f * pxPerMin
        // The line lives outside the row scrollers, so it is placed by hand. It sits the width of
        // the pinned channel column plus the time offset, minus the shared scroll.
        val x = channelColPx + nowOff - sharedScrollX     // column + band offset, less how far we've scrolled
        // Hide when it scrolls under the pinned channel column, or runs off the right edge.
        val hidden = x < channelColPx || (rows.width > 0 && x > rows.width)
        nowLine.visibility = if (hidden) View.GONE else View.VISIBLE
        if (!hidden) nowLine.translationX = x
    }

    private fun buildTimeHeader() {
        val strip = findViewById<LinearLayout>(R.id.timeStrip)
        val fmt = SimpleDateFormat("h a", Locale.getDefault())
        for (h in 0 until HOURS) {
            val tv = TextView(this).apply {
                text = fmt.format(Date((dayStart + h * 3600L) * 1000))
                setTextColor(Th.c(Color.parseColor("#94A3B8"))); textSize = 12f
                width = (60 * pxPerMin).toInt(); setPadding(8, 12, 0, 12)
            }
            strip.addView(tv)
        }
    }

    // Every row's scroller and the time ruler share one scrollX.
    private var sharedScrollX = 0

    private fun register(s: SyncScrollView) {
        syncers.add(s)
        // The shared value is skipped when unchanged, so an echo from a scroller doesn't trigger
        // another full sync pass.
        s.onScroll = { x -> if (x != sharedScrollX) applyScroll(x) }
        s.setScrollXSilently(sharedScrollX)
    }

    // ----- Sticky programme titles -----------------------------------------------------------
    // A programme block can be far wider than the viewport; when the scroll edge falls inside a
    // block, its left padding grows so the title stays on-screen, until the block's last 80dp.
    // The inset is recomputed from the block's layout params each time, never from stale padding.
    private fun stickTitles() {
        for (i in 0 until rows.childCount) {
            val vh = rows.getChildViewHolder(rows.getChildAt(i)) as? EpgRowAdapter.VH ?: continue
            stickRow(vh)
        }
    }

    private fun stickRow(vh: EpgRowAdapter.VH) {
        val edge = sharedScrollX
        for (i in 0 until vh.strip.childCount) {
            val b = vh.strip.getChildAt(i) as? TextView ?: continue
            val lp = b.layoutParams as? FrameLayout.LayoutParams ?: continue
            val left = lp.leftMargin; val right = left + lp.width
            // The title is pushed right only while the left scroll edge is inside the block and
            // more than 80 dp from its end. Example: left 1000, edge 1300 gives inset 14 + 300 =
            // 314.
            val inset = if (edge <= left || edge >= right - dp(80)) BLOCK_PAD else BLOCK_PAD + (edge - left)
            if (b.paddingLeft != inset) b.setPadding(inset, b.paddingTop, b.paddingRight, b.paddingBottom)
        }
    }

    private fun applyScroll(x: Int) {
        sharedScrollX = x
        for (s in syncers) s.setScrollXSilently(x)
        positionNowLine()        // the marker rides the shared scroll
        stickTitles()            // keep on-screen titles pinned/aligned while the guide scrolls
    }

    // ---------- D-PAD grid navigation ----------
    // Time the cursor aims at when focus lands on a row.
    private var focusTime = 0L
    /** Row we last placed focus in (adapter position); [entryRow] returns to it while it is visible. */
    internal var lastRow = -1
    private var tickJob: Job? = null

    private fun pageRows(): Int {
        val itemH = rows.getChildAt(0)?.let { if (it.height > 0) it.height else dp(66) } ?: dp(66)
        // Example: 1000 px tall rows with 132 px items give 7 - 1 = 6 rows per page. The 66 dp
        // fallback covers an unmeasured first child.
        return maxOf(1, rows.height / itemH - 1)   // keep one row of context across the page jump
    }

    /** Move focus [delta] rows from [from], scrolling the target row into view first. */
    private fun moveRows(from: EpgRowAdapter.VH, delta: Int, onCell: Boolean): Boolean {
        val pos = from.bindingAdapterPosition
        if (pos == RecyclerView.NO_POSITION || chans.isEmpty()) return true
        val target = (pos + delta).coerceIn(0, chans.size - 1)
        // Moves past either end are clamped and still reported as handled, so focus can't escape
        // the grid at the first or last row.
        if (target == pos) return true
        var t = rows.findViewHolderForAdapterPosition(target) as? EpgRowAdapter.VH
        if (t == null) {
            val rowH = from.itemView.height.takeIf { it > 0 } ?: dp(66)
            // Estimates the distance from the current row height so the target usually becomes
            // bound without a full jump.
            rows.scrollBy(0, (target - pos) * rowH)
            t = rows.findViewHolderForAdapterPosition(target) as? EpgRowAdapter.VH
        }
        if (t == null) {
            // Still not bound: jump there and focus once the layout has run.
            (rows.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(target, 0)
            rows.post { (rows.findViewHolderForAdapterPosition(target) as? EpgRowAdapter.VH)?.let { focusRow(it, onCell) } }
            return true
        }
        if (t.itemView.bottom > rows.height) rows.scrollBy(0, t.itemView.bottom - rows.height)
        else if (t.itemView.top < 0) rows.scrollBy(0, t.itemView.top)
        focusRow(t, onCell)
        return true
    }

    private fun focusRow(t: EpgRowAdapter.VH, onCell: Boolean) {
        if (onCell) t.cell.requestFocus() else focusSlot(t, focusTime)
    }

    /** Focus the block covering [t], else the nearest one; the channel cell if the row has none. */
    private fun focusSlot(h: EpgRowAdapter.VH, t: Long) {
        var best: View? = null; var bd = Long.MAX_VALUE
        for (i in 0 until h.strip.childCount) {
            val v = h.strip.getChildAt(i)
            val sl = v.tag as? Slot ?: continue
            // Slot stop is exclusive, so a slot ending exactly at t scores distance 1 rather than
            // 0. The slot starting at t wins with 0 and stops the scan.
            val d = when { t < sl.start -> sl.start - t; t >= sl.stop -> t - sl.stop + 1; else -> 0L }
            if (d < bd) { bd = d; best = v; if (d == 0L) break }
        }
        (best ?: h.cell).requestFocus()
    }

    /** The row to enter the grid at: the last focused one while fully visible, else the first visible. */
    private fun entryRow(): EpgRowAdapter.VH? {
        val lm = rows.layoutManager as LinearLayoutManager
        val first = lm.findFirstCompletelyVisibleItemPosition()
        val last = lm.findLastCompletelyVisibleItemPosition()
        val pos = when {
            // The remembered row is reused only while fully visible. Otherwise the first fully
            // visible row is used, falling back to a partly visible one.
            lastRow != -1 && lastRow in first..last -> lastRow
            first != RecyclerView.NO_POSITION -> first
            else -> lm.findFirstVisibleItemPosition()
        }
        return rows.findViewHolderForAdapterPosition(pos) as? EpgRowAdapter.VH
    }

    // True when [v] sits somewhere below [parent] in the view tree.
    private fun isInside(parent: View, v: View?): Boolean { var p = v?.parent; while (p is View) { if (p === parent) return true; p = p.parent }; return false }

    /** Grid D-pad handling:
     *   • up/down – one row; page, media-skip and channel keys – a screenful of rows,
     *   • left – from the channel cell or a programme that has started, back to the rail,
     *   • right – from the channel cell into the programmes at [focusTime].
     *  Other left/right moves go through the normal focus search with [horizontalNav] set. */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (e.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e)
        val f = currentFocus
        val h = (f?.let { rows.findContainingItemView(it) })?.let { rows.getChildViewHolder(it) as? EpgRowAdapter.VH }
        if (h == null) {
            // From the search field: down enters the grid, left at the start of the text goes to the
            // rail, right at the end moves to the first visible top-bar button.
            if (f?.id == R.id.epgSearch) {
                val st = search.selectionStart; val en = search.selectionEnd; val len = search.text.length
                when (e.keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> if (en >= len) {
                        val ids = listOf(R.id.epgMic, R.id.epgPlaylistBtn, R.id.epgNowBtn)
                        // Only visible buttons are considered, since the playlist button is gone
                        // with fewer than two playlists.
                        if (ids.map { findViewById<View>(it) }.firstOrNull { it.visibility == View.VISIBLE }?.requestFocus() == true) return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> entryRow()?.let { focusSlot(it, focusTime); return true }
                    // Left moves to the rail only with the caret at the start. Otherwise it moves
                    // the caret.
                    KeyEvent.KEYCODE_DPAD_LEFT -> if (st <= 0 && toRail()) return true
                }
            }
            // Right from the rail, or down from a top-bar button, enters the grid at the entry row.
            if (e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && isInside(findViewById(R.id.epgCatStrip), f) ||
                e.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && (f?.id == R.id.epgNowBtn || f?.id == R.id.epgPlaylistBtn || f?.id == R.id.epgMic))
                entryRow()?.let { focusSlot(it, focusTime); return true }
            return super.dispatchKeyEvent(e)
        }
        val onCell = f === h.cell || isInside(h.cell, f)
        when (e.keyCode) {
            // On the top row Up is not consumed, so normal focus search can leave the grid upward.
            KeyEvent.KEYCODE_DPAD_UP -> if (h.bindingAdapterPosition > 0) return moveRows(h, -1, onCell)
            KeyEvent.KEYCODE_DPAD_DOWN -> return moveRows(h, 1, onCell)
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                val sl = f?.tag as? Slot
                // From a programme that has already started, Left goes to the rail. From a future
                // programme it falls through to normal focus search, which can move to an earlier
                // block.
                if ((onCell || (sl != null && sl.start <= System.currentTimeMillis() / 1000)) && toRail()) return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (onCell) { focusSlot(h, focusTime); return true }
            KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> return moveRows(h, -pageRows(), onCell)
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> return moveRows(h, pageRows(), onCell)
        }
        if (e.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            horizontalNav = true
            // The flag is cleared in finally, so a throwing dispatch can't leave later focus
            // changes recording times.
            return try { super.dispatchKeyEvent(e) } finally { horizontalNav = false }
        }
        return super.dispatchKeyEvent(e)
    }

    /** Set while a left/right key is dispatched, so the block that gains focus records its time. */
    private var horizontalNav = false

    /**
     * Converts the shared scroll offset back to a time, then clamps it into [start, stop - 1]. At
     * 12 px/min, scrollX 7200 is 600 minutes, so winT = dayStart + 36,000 s.
     */
    private fun noteTime(v: View) { val sl = v.tag as? Slot ?: return; val winT = dayStart + (sharedScrollX / pxPerMin * 60).toLong(); focusTime = minOf(maxOf(sl.start, winT), sl.stop - 1) }   // the visible window's start, clamped into the programme

    override fun onDestroy() {
        super.onDestroy()
        tickJob?.cancel()
        searchDelay.removeCallbacksAndMessages(null)
    }

    private data class Slot(val start: Long, val stop: Long)
}
