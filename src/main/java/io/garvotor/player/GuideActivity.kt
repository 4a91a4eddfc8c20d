/*
 * Runs the live TV guide: a list of categories on the left, built from the cached catalogue of
 * each enabled playlist, and a grid of channels on the right. onResume calls loadAll. loadAll
 * caches the catalogues off the main thread, builds the category rows, loads each playlist's
 * categories in parallel and then shows the current category again. A category click, search text,
 * Favorites or Recently Watched each refill the grid through bindChannels. Each of showChannels,
 * showFavorites, showRecentLive and searchChannels increments the shared selection counter, and
 * their coroutines check it before rendering, so an older, slower request can't overwrite a newer
 * view. A channel click puts parallel URL, name, number and icon lists into App, then opens the
 * player so it can zap between channels.
 */
package io.garvotor.player

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GuideActivity : AppCompatActivity() {

    internal lateinit var navList: RecyclerView
    private lateinit var chList: RecyclerView
    internal var curPlaylist: Playlist? = null
    private var curCat: String? = null
    /**
     * Set once a category has been shown automatically on first paint, so later buildNav calls
     * leave the user's choice alone; reset when the current playlist is disabled.
     */
    private var firstSelectionDone = false
    /**
     * Guards loadAll against running twice at once; totalsJob plays the same role for the
     * channel-totals refresh.
     */
    private var loadJob: Job? = null
    private var totalsJob: Job? = null
    internal var channelJob: Job? = null
    /**
     * Token for the active grid view. Each view switch increments it, and async results are
     * dropped when the token they captured no longer matches.
     */
    private var selection = 0
    internal var nav: NavAdapter? = null
    /**
     * Which category row counts as current, for restoring focus and for choosing what to show when
     * the search box is cleared.
     */
    internal var selectedNav: NavRow? = null
    /**
     * Token for focus requests: a deferred focus from an earlier focusCurrentCategory call is
     * skipped once a newer call has incremented this.
     */
    internal var navFocusRequest = 0

    /**
     * A null text hides the status button. It is clickable only when a retry action is given, so
     * plain progress messages can't be pressed.
     */
    internal fun message(text: String?, retry: (() -> Unit)? = null) {
        findViewById<Button>(R.id.catalogStatus).apply {
            visibility = if (text == null) View.GONE else View.VISIBLE
            this.text = text
            isEnabled = retry != null
            setOnClickListener { retry?.invoke() }
        }
    }

    private fun focusCurrentCategory() {
        val adapter = nav ?: return
        val position = adapter.positionOf(selectedNav)
        if (position < 0) return
        // The token is taken before the lookup so that any layout listener still pending from an
        // earlier call sees a newer value and does nothing.
        val token = ++navFocusRequest
        val child = navList.findViewHolderForAdapterPosition(position)?.itemView
        if (child != null) { child.requestFocus(); return }
        // Row isn't laid out yet: focus it after the scroll below, unless a newer request came in
        navList.addOnLayoutChangeListener(GuideActivityFocusCurrentCategoryDoOnNextLayout1(token, this, adapter))
        (navList.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
    }

    private fun startVoiceSearch() {
        val i = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "Speak to search")
        // launch throws if no activity can handle speech recognition, which is reported with a
        // toast instead of a crash.
        try { voiceReq.launch(i) }
        catch (e: Exception) {
            Toast.makeText(this, "Voice search isn't available on this device", Toast.LENGTH_SHORT).show()
        }
    }

    private val voiceReq = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        if (r.resultCode == RESULT_OK) {
            val t = r.data?.getStringArrayListExtra(
                android.speech.RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            // Only the first, best-ranked result is used; setting the text fires the search
            // watcher, and the caret is moved to the end.
            if (t != null) {
                findViewById<EditText>(R.id.liveSearch).apply {
                    setText(t); setSelection(t.length)
                }
            }
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_guide)
        KeyDiag.watchSearch(this, "Live", findViewById(R.id.liveSearch))
        findViewById<ImageView>(R.id.brandLogo)?.let { it.applyBrandLogo() }
        val mic = findViewById<View>(R.id.liveMic)
        // Fire TV devices, detected by feature flag or manufacturer, get no mic button; everywhere
        // else it starts voice search.
        if (packageManager.hasSystemFeature("amazon.hardware.fire_tv") ||
            Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) {
            mic.visibility = View.GONE
        } else {
            mic.setOnClickListener { startVoiceSearch() }
        }
        findViewById<ImageButton>(R.id.settingsBtn)
            .setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<ImageButton>(R.id.gridBtn).setOnClickListener {
            // With no category chosen yet, the grid guide opens on the first enabled playlist;
            // with none enabled the click does nothing.
            val pl = curPlaylist ?: Playlists.load(this).firstOrNull { it.enabled } ?: return@setOnClickListener
            startActivity(Intent(this, EpgActivity::class.java)
                .putExtra("playlist", pl.id)
                .putExtra("cat", curCat))
        }
        findViewById<ImageButton>(R.id.multiviewBtn).setOnClickListener {
            startActivity(Intent(this, MultiviewActivity::class.java))
        }
        // Live search over the loaded channels of all enabled playlists
        findViewById<EditText>(R.id.liveSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val q = s?.toString()?.trim() ?: ""
                // Clearing the box restores whatever the nav selection was: Favorites, Recently
                // Watched, or the current playlist and category.
                if (q.isEmpty()) { when (selectedNav) { NavRow.Favs -> showFavorites(); NavRow.Recent -> showRecentLive()
                    else -> curPlaylist?.let { showChannels(it, curCat) } } ; return }
                // A single character doesn't search, so the grid keeps its last contents until at
                // least two characters are typed.
                if (q.length < 2) return
                searchChannels(q)
            }
        })
        // Down from the search box → into the first channel, else the category list
        findViewById<EditText>(R.id.liveSearch).setOnKeyListener { v, keyCode, e ->
            if (e.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val editor = v as EditText
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Focus goes to the first focusable laid-out child, or to the list itself if
                    // none is, and into the channels only when the grid has items.
                    val target = if ((chList.adapter?.itemCount ?: 0) > 0) chList else navList
                    ((0 until target.childCount).map { target.getChildAt(it) }
                        .firstOrNull { it.isFocusable } ?: target).requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT ->
                    // Move to the caret first; only leave the box once it's at the end
                    if (editor.selectionEnd >= editor.text.length)
                        // Returns true only if the mic is visible and took focus; otherwise the
                        // key falls through to the default handling.
                        findViewById<View>(R.id.liveMic)?.let {
                            it.visibility == View.VISIBLE && it.requestFocus()
                        } ?: false
                    else false
                else -> false
            }
        }
        navList = findViewById(R.id.categories)
        chList = findViewById(R.id.channels)
        navList.layoutManager = LinearLayoutManager(this)
        chList.layoutManager = PosterLayoutManager(this, 1)
        (chList as PosterGrid).onTop = {
            findViewById<EditText>(R.id.liveSearch).requestFocus()
        }
        (chList as PosterGrid).onLeft = { focusCurrentCategory() }
        navList.itemAnimator = null
        chList.itemAnimator = null
        // Up from either list stays in that list
        navList.nextFocusUpId = navList.id
        chList.nextFocusUpId = chList.id
        navList.isFocusableInTouchMode = true
        // Posted so focus is placed after the first layout, and only if the channel grid hasn't
        // taken focus in the meantime.
        navList.post { if (!chList.hasFocus()) navList.requestFocus() }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_SEARCH,
            KeyEvent.KEYCODE_VOICE_ASSIST -> { focusLiveSearch(); return true }
            KeyEvent.KEYCODE_BACK -> {
                val search = findViewById<EditText>(R.id.liveSearch)
                // Back steps out in stages: it first clears a search, then returns focus to the
                // category list, and only then closes the screen.
                if (search.text.isNotEmpty()) { search.setText(""); focusCurrentCategory(); return true }
                if (!navList.hasFocus()) { focusCurrentCategory(); return true }
                finish(); return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onSearchRequested(): Boolean {
        KeyDiag.log(this, "Live", "onSearchRequested")
        focusLiveSearch()
        return true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        KeyDiag.log(this, "Live", "window focus $hasFocus")
    }

    private fun focusLiveSearch() {
        val box = findViewById<EditText>(R.id.liveSearch) ?: return
        box.requestFocus()
        // Posted so the keyboard is asked for after the box actually holds focus, which
        // showSoftInput needs.
        box.post {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
                as? InputMethodManager
            imm?.showSoftInput(box, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private val nowTick = Handler(Looper.getMainLooper())

    override fun onResume() {
        super.onResume()
        KeyDiag.log(this, "Live", "resumed")
        loadAll()
        // Refresh the now-playing info of the visible rows
        chList.post { (chList.adapter as? ChannelAdapter)?.refreshVisibleNow(chList) }
        // Removing first keeps repeated resumes from stacking several 60-second tickers.
        nowTick.removeCallbacks(nowTickRunnable)
        nowTick.postDelayed(nowTickRunnable, 60_000)
    }
    override fun onPause() {
        super.onPause()
        KeyDiag.log(this, "Live", "paused")
        // The ticker stops while paused; onResume refreshes once at once and then restarts it.
        nowTick.removeCallbacks(nowTickRunnable)
    }

    private val nowTickRunnable = object : Runnable {
        override fun run() {
            (chList.adapter as? ChannelAdapter)?.refreshVisibleNow(chList)
            // Reposts itself, so rows refresh every 60 seconds until onPause removes it.
            nowTick.postDelayed(this, 60_000)
        }
    }

    /**
     * A recent-channel menu waiting for the select key to be released; selectHeld tracks whether
     * that key is down.
     */
    private var pendingRecentMenu: Pair<Playlist, Xtream.Channel>? = null
    private var selectHeld = false

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        KeyDiag.key(this, "Live", e)
        val center = e.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            e.keyCode == KeyEvent.KEYCODE_ENTER ||
            e.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        // Set before dispatch, so a long-press handler running inside super.dispatchKeyEvent sees
        // the key as still held.
        if (center && e.action == KeyEvent.ACTION_DOWN) selectHeld = true
        val handled = super.dispatchKeyEvent(e)
        if (center && e.action == KeyEvent.ACTION_UP) {
            selectHeld = false
            // The menu was deferred by the long-press handler; it opens here on ACTION_UP, after
            // the pressed key has been fully handled.
            pendingRecentMenu?.let { (pl, ch) ->
                pendingRecentMenu = null
                showRecentMenu(pl, ch)     // open the menu once the key is released
            }
        }
        return handled
    }

    private fun showRecentMenu(p: Playlist, ch: Xtream.Channel) {
        val fav = Favorites.isFav(p.serverUrl, ch.id)
        AlertDialog.Builder(this).setTitle(ch.name)
            .setItems(arrayOf(
                "✕  Remove from history",
                if (fav) "☆  Remove from Favorites" else "★  Add to Favorites"
            )) { _, w ->
                if (w == 0) {
                    // The index is taken before filtering, so focus can land near where the
                    // removed row was.
                    val at = recentRows.indexOfFirst { it.first.id == p.id && it.second.id == ch.id }
                    Watch.remove(this, "live", ch.id)
                    recentRows = recentRows.filterNot { it.first.id == p.id && it.second.id == ch.id }
                    recentCountVal = recentRows.size
                    nav?.recentCount = recentCountVal
                    nav?.notifyDataSetChanged()
                    // Headers are only shown when the remaining history still spans more than one
                    // playlist.
                    bindChannels(recentRows, grouped = recentRows.map { it.first.id }.distinct().size > 1,
                        recent = true)
                    if (recentRows.isEmpty()) {
                        Toast.makeText(this, "Removed — nothing left in Recently Watched",
                            Toast.LENGTH_SHORT).show()
                        navList.requestFocus()
                    } else {
                        // Keeps the same position, or the new last row: with three rows and index
                        // 2 removed, coerceIn(0, 1) gives 1. An index of -1 becomes 0.
                        val target = (chList.adapter as? ChannelAdapter)
                            ?.positionOf(recentRows[at.coerceIn(0, recentRows.size - 1)].second.id) ?: 0
                        chList.scrollToPosition(target)
                        chList.post { chList.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus() }
                    }
                } else {
                    Favorites.toggle(this, p.serverUrl, ch.id, ch.name)
                    // Only the Favorites nav row is redrawn, because its count depends on the
                    // toggle.
                    nav?.let { it.notifyItemChanged(it.positionOf(NavRow.Favs)) }
                    // keep the ★ markers in the channel list current
                    chList.adapter?.notifyDataSetChanged()
                }
            }.show()
    }

    private fun bindChannels(rows: List<Pair<Playlist, Xtream.Channel>>,
                             grouped: Boolean = false, recent: Boolean = false) {
        val list = mutableListOf<ChRow>()
        // Grouped rows follow the order of the enabled playlists, each under a header with its
        // channel count. Rows whose playlist isn't enabled any more are added at the end without a
        // header.
        if (grouped) {
            val playlists = Playlists.load(this).filter { it.enabled }
            val handled = mutableSetOf<String>()
            for (p in playlists) {
                val group = rows.filter { it.first.id == p.id }
                if (group.isEmpty()) continue
                handled += p.id
                list += ChRow.Head(p.serverName, group.size)
                group.forEach { list += ChRow.Chan(it.first, it.second) }
            }
            rows.filter { it.first.id !in handled }.forEach { list += ChRow.Chan(it.first, it.second) }
        } else {
            rows.forEach { list += ChRow.Chan(it.first, it.second) }
        }
        // Precompute zap URLs + names so live zapping works across all sources.
        val chans = list.filterIsInstance<ChRow.Chan>()
        // These four lists stay parallel to chans, so one index finds a channel's URL, name,
        // number and icon.
        val urls = ArrayList<String>(chans.size)
        val names = ArrayList<String>(chans.size)
        val nums = ArrayList<String>(chans.size)
        val icons = ArrayList<String>(chans.size)
        for (cr in chans) {
            val loaded = App.loaded[cr.playlist.id]
            // The stream base from the loaded catalogue wins; otherwise the server URL of the
            // saved playlist is used.
            val base = loaded?.streamBase ?: cr.playlist.serverUrl
            // The credentials are URL-encoded because they become path segments of the stream URL.
            val u = URLEncoder.encode(cr.playlist.username, "UTF-8")
            val pw = URLEncoder.encode(cr.playlist.password, "UTF-8")
            urls.add("$base/live/$u/$pw/${cr.channel.id}.ts")
            names.add(cr.channel.name)
            // A channel number of 0 or less is stored as an empty string.
            nums.add(if (cr.channel.num > 0) cr.channel.num.toString() else "")
            icons.add(cr.channel.icon)
        }
        chList.adapter = ChannelAdapter(list,
            { p, ch ->
            val idx = chans.indexOfFirst { it.playlist.id == p.id && it.channel.id == ch.id }.coerceAtLeast(0)
            // The current programme title is passed along so the player can show it at once.
            val np = (chList.adapter as? ChannelAdapter)?.nowTitle(ch.id).orEmpty()
            // The zap lists go into App only when a channel is clicked, so they always match the
            // grid that was clicked.
            App.zapUrls = urls; App.zapNames = names
            App.zapNums = nums; App.zapIcons = icons
            startActivity(Intent(this, PlayerActivity::class.java)
                .putExtra("url", urls.getOrElse(idx) { "" })
                .putExtra("name", ch.name).putExtra("now", np)
                .putExtra("live", true).putExtra("zap_index", idx)
                .putExtra("w_type", "live").putExtra("w_id", ch.id))
        }, { p, ch ->
            if (recent) {
                // While select is still held, the menu opens on key up
                if (selectHeld) pendingRecentMenu = p to ch else showRecentMenu(p, ch)
            } else {
                // Outside Recently Watched, the second action toggles the favourite straight away,
                // with no menu.
                Favorites.toggle(this, p.serverUrl, ch.id, ch.name)
                nav?.let { it.notifyItemChanged(it.positionOf(NavRow.Favs)) }
            }
        })
    }

    // ── Catalogue loading ────────────────────────────────────────────

    internal fun loadAll() {
        // A load already running makes this a no-op, so repeated onResume calls don't start
        // parallel loads.
        if (loadJob?.isActive == true) return
        val lists = Playlists.load(this).filter { it.enabled }
        val currentPlaylist = curPlaylist
        // If the current playlist was disabled or removed, the selection is cleared and
        // incrementing selection discards its pending channel load.
        if (currentPlaylist != null && lists.none { it.id == currentPlaylist.id }) {
            curPlaylist = null
            curCat = null
            firstSelectionDone = false
            selection++
            channelJob?.cancel()
        }
        loadJob = lifecycleScope.launch {
            // Favorites refresh in a separate IO child, alongside the rest of the load.
            launch(Dispatchers.IO) { refreshFavorites() }
            // Update the store off the main thread, then render the cache.
            withContext(Dispatchers.IO) { cacheAll(lists) }
            buildNav(lists)
            // The loading message is shown only when no enabled playlist has cached categories.
            if (lists.none { App.loaded[it.id]?.categories?.isNotEmpty() == true })
                message("Loading Live TV categories…", null)
            // Load each source's categories independently.
            val jobs = lists.map { p -> launch { loadCategories(p, lists) } }
            jobs.joinAll()
            // Once all categories are in, the current view is shown again with fresh data.
            curPlaylist?.let { showChannels(it, curCat) }
            // Totals refresh runs on its own job.
            if (totalsJob?.isActive != true) totalsJob = lifecycleScope.launch { loadChannels(lists) }
        }
    }

    private var recentCountVal = 0
    private var recentLoaded = false
    /**
     * Rows are Recently Watched (if history is on), Favorites, then per playlist a header and,
     * unless collapsed, "All" and its categories. A count of -1 marks a total not known yet.
     */
    internal fun buildNav(lists: List<Playlist>) {
        val rows = mutableListOf<NavRow>()
        // app-wide virtual rows: Recently Watched + Favorites
        if (Watch.enabled(this)) rows += NavRow.Recent
        rows += NavRow.Favs
        lists.forEach { p ->
            val loaded = App.loaded[p.id]
            if (loaded == null) { rows += NavRow.Header(p, -1) }
            else {
                rows += NavRow.Header(p, if (loaded.complete) loaded.total else -1)
                if (!p.collapsed) {
                    rows += NavRow.Cat(p, null, "All", when {
                        loaded.complete -> loaded.total
                        else -> -1
                    })
                    // Categories follow the server's order from the config; unranked ones go last
                    // and keep their original order. With order [b, a] and categories [a, b, c],
                    // the result is b, a, c.
                    val order = App.config?.liveCategoryOrder?.get(p.serverUrl.trimEnd('/')).orEmpty()
                    val rank = order.withIndex().associate { it.value to it.index }
                    loaded.categories.withIndex().sortedWith(compareBy({ rank[it.value.id] ?: Int.MAX_VALUE }, { it.index })).map { it.value }.forEach { rows += NavRow.Cat(p, it.id, it.name, when {
                        loaded.complete || loaded.categoryAt.containsKey(it.id) -> loaded.count(it.id)
                        else -> -1
                    }) }
                }
            }
        }
        // The adapter is created once, and later calls only swap its rows, which keeps the list's
        // scroll state.
        val adapter = nav
        if (adapter == null) {
            nav = NavAdapter(rows,
                { p -> if (App.loaded[p.id] == null) loadAll()
                    else { p.collapsed = !p.collapsed; Playlists.update(this, p); buildNav(Playlists.load(this).filter { it.enabled }) } },
                { p, cat -> showChannels(p, cat) },
                { showFavorites() },
                { showRecentLive() })
            navList.adapter = nav
        } else adapter.setRows(rows)
        loadRecentCount()
        // First paint: show the first ready category so channels are usable immediately.
        if (!firstSelectionDone) {
            // "All" counts as ready only when the playlist's catalogue is complete, while a real
            // category is always eligible.
            val first = rows.firstOrNull { it is NavRow.Cat && (it.catId != null || App.loaded[it.playlist.id]?.complete == true) } as? NavRow.Cat
            if (first != null) {
                firstSelectionDone = true
                showChannels(first.playlist, first.catId)
            }
        }
    }

    private var recentRows: List<Pair<Playlist, Xtream.Channel>> = emptyList()

    /**
     * The cached channels are drawn at once, then a fresh fetch replaces them. force is true only
     * on the retry paths, where it is passed on to LiveCatalog.channels.
     */
    private fun showChannels(p: Playlist, catId: String?, force: Boolean = false) {
        fun render(data: App.Loaded?) {
            // A null catId means "All", the channels of every category joined together.
            val chans = (if (catId == null) data?.channelsByCat?.values?.flatten()
                else data?.channelsByCat?.get(catId)) ?: emptyList()
            bindChannels(chans.map { p to it })
        }
        curPlaylist = p; curCat = catId
        selectedNav = NavRow.Cat(p, catId, "", 0)
        // The token taken here is compared again after the fetch returns.
        val token = ++selection
        channelJob?.cancel()
        render(App.loaded[p.id])
        message("Refreshing ${p.serverName}…", null)
        channelJob = lifecycleScope.launch {
            try {
                // If another view was chosen during this fetch, its result is dropped below.
                val fresh = LiveCatalog.channels(this@GuideActivity, p, catId, force)
                if (selection != token) return@launch
                render(fresh)
                buildNav(Playlists.load(this@GuideActivity).filter { it.enabled })
                // For "All" the playlist's total decides if it is empty; otherwise only this
                // category's count does.
                val empty = if (catId == null) fresh.total == 0 else fresh.count(catId) == 0
                message(if (empty) "No channels in this category. Select to retry." else null) { showChannels(p, catId, true) }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // A failure shows a retry message only while this view is still the current one;
                // the cached channels stay in the grid.
                if (selection == token)
                    message("Couldn't refresh channels. Saved channels remain available. Select to retry, or choose a category.") { showChannels(p, catId, true) }
            }
        }
    }

    /**
     * Builds Favorites across all loaded, enabled playlists; each call rescans the cached
     * channels.
     */
    private fun showFavorites() {
        selectedNav = NavRow.Favs
        selection++; channelJob?.cancel(); message(null, null)
        curPlaylist = null; curCat = null
        val rows = mutableListOf<Pair<Playlist, Xtream.Channel>>()
        // A channel can be listed in several categories, so a playlist|channel key keeps each
        // favourite once.
        val seen = HashSet<String>()
        for (data in App.loaded.values) {
            val p = Playlists.load(this).firstOrNull { it.enabled && it.id == data.playlist.id } ?: continue
            data.channelsByCat.values.flatten().forEach { ch ->
                if (Favorites.isFav(p.serverUrl, ch.id) && seen.add("${p.id}|${ch.id}"))
                    rows += p to ch
            }
        }
        bindChannels(rows, grouped = true)
    }

    /**
     * The last known count is shown right away and fetched only once for each activity instance.
     */
    private fun loadRecentCount() {
        if (!Watch.enabled(this)) return
        // Show the last known count, then fetch it once
        nav?.recentCount = recentCountVal
        nav?.notifyDataSetChanged()
        if (recentLoaded) return
        recentLoaded = true
        lifecycleScope.launch {
            recentCountVal = withContext(Dispatchers.IO) { recentCount() }
            nav?.recentCount = recentCountVal
            nav?.notifyDataSetChanged()
        }
    }

    private fun showRecentLive() {
        selectedNav = NavRow.Recent
        selection++; channelJob?.cancel(); message(null, null)
        curPlaylist = null; curCat = null
        channelJob = lifecycleScope.launch {
            val items = withContext(Dispatchers.IO) { recentLive() }
            // Recent items match channels by id alone. putIfAbsent keeps the first playlist found,
            // and rows keep the history's order, skipping ids no longer loaded.
            val byId = HashMap<String, Pair<Playlist, Xtream.Channel>>()
            for (data in App.loaded.values) {
                val p = Playlists.load(this@GuideActivity)
                    .firstOrNull { it.enabled && it.id == data.playlist.id } ?: continue
                data.channelsByCat.values.flatten().forEach { byId.putIfAbsent(it.id, p to it) }
            }
            val rows = items.mapNotNull { byId[it.itemId] }
            if (rows.isEmpty())
                Toast.makeText(this@GuideActivity,
                    "Nothing watched yet — the channels you play show up here",
                    Toast.LENGTH_SHORT).show()
            // recentRows is kept so removals from the menu can rebind the list without refetching.
            recentRows = rows
            bindChannels(rows, rows.map { it.first.id }.distinct().size > 1, recent = true)
        }
    }

    /**
     * Cached matches are shown at once. After a 400 ms pause every enabled playlist's channels are
     * refreshed in parallel, and the search runs again on the fuller data.
     */
    private fun searchChannels(q: String) {
        // Each keystroke cancels the previous job, so the delay acts as a debounce: only typing
        // that pauses for 400 ms reaches the refresh.
        val token = ++selection; channelJob?.cancel()
        message("Searching saved channels; refreshing the full list…", null)
        channelJob = lifecycleScope.launch {
            delay(400)
            var failed = false
            val playlists = Playlists.load(this@GuideActivity).filter { it.enabled }
            playlists.map { p ->
                launch { if (channelsFailed(p)) failed = true }
            }.joinAll()
            // Stale results are dropped once the text or the selected view has changed.
            if (selection != token) return@launch
            renderSearch(q)
            // A failed refresh takes priority over "no matches", since an empty result may just
            // mean missing data.
            message(when { failed -> "Search includes saved channels only. Select to retry, or choose a category."
                chList.adapter?.itemCount == 0 -> "No channels match \"$q\""; else -> null }) { searchChannels(q) }
        }
        renderSearch(q)
    }

    /**
     * Matching is a case-insensitive substring test on channel names, removing duplicate
     * playlist|channel pairs.
     */
    private fun renderSearch(q: String) {
        val matches = mutableListOf<Pair<Playlist, Xtream.Channel>>()
        val seen = HashSet<String>()
        for (data in App.loaded.values) {
            val p = Playlists.load(this).firstOrNull { it.enabled && it.id == data.playlist.id } ?: continue
            for (ch in data.channelsByCat.values.flatten()) {
                if (!ch.name.contains(q, true) || !seen.add("${p.id}|${ch.id}")) continue
                // Scanning a playlist stops once more than 500 matches are collected.
                matches += p to ch; if (matches.size > 500) break
            }
        }
        // SearchRank decides the order before the matches are grouped by playlist.
        bindChannels(SearchRank.sort(matches, q) { it.second }, grouped = true)
    }
}
