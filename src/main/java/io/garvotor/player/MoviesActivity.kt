package io.garvotor.player

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException

/**
 * Movies: browse the VOD of every enabled playlist together, each server labelled.
 * Image-only movie posters.
 */
class MoviesActivity : AppCompatActivity() {
    private fun startVoiceSearch() {
        val i = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "Speak to search")
        try { voiceReq.launch(i) }
        catch (_: Exception) { Toast.makeText(this, "Voice search isn't available on this device", Toast.LENGTH_SHORT).show() }
    }
    private val voiceReq = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) {
            r.data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let {
                val et = findViewById<EditText>(R.id.movieSearch); et.setText(it); et.setSelection(it.length)
            }
        }
    }

internal lateinit var grid: PosterGrid
private val gridLm: PosterLayoutManager by lazy { PosterLayoutManager(this, 6) }
    private lateinit var nav: RecyclerView
    internal lateinit var status: TextView
    private val xts = HashMap<String, Xtream>()              // playlist id → api
    internal val cats = LinkedHashMap<String, List<Xtream.Category>>()
    internal val grouped = HashMap<String, Map<String, List<Xtream.Movie>>>()
    internal val failed = HashSet<String>()                         // playlists whose list fetch failed
    private val collapsed = HashSet<String>()                        // playlist headers folded in nav
    private var adapter: VodNavAdapter? = null
    private var navHidden = false

private var lastNavPos = 0
var curEmpty = true
    private val SEARCH_SORTS = arrayOf(
        "Playlist order", "Name (A–Z)", "Name (Z–A)", "Rating", "Date added")
    /**
     * Kept unsorted so a new sort mode, or clearing the search, can rebind from the original
     * order.
     */
    private var curRaw: List<Xtream.Movie> = emptyList()      // the RAW (snapshot) list for the open category
    private var lastRes: List<Pair<Playlist, Xtream.Movie>> = emptyList()   // last computed search results (real Movies)
    private var sortMode = 0
    // Per-category movie list, keyed playlistId|catId, "__all__" = whole library.
    private val categoryData = HashMap<String, List<Xtream.Movie>>()
    private val categoryFetched = HashMap<String, Long>()
private var cachedFavCount = 0
private var favCountJob: Job? = null
private var categoryJob: Job? = null
internal var categorySelection = 0
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_movies)
        KeyDiag.watchSearch(this, "Movies", findViewById<EditText>(R.id.movieSearch))
        findViewById<ImageView?>(R.id.brandLogo)?.applyBrandLogo()
        nav = findViewById(R.id.movieCats)
        grid = findViewById(R.id.movieGrid)
        status = findViewById(R.id.movieStatus)
        nav.layoutManager = LinearLayoutManager(this)
        nav.itemAnimator = null
        nav.nextFocusUpId = R.id.movieSearch
        grid.smoothPosterRows = true
        gridLm.preparePosterRows = true
        // Span is computed from the grid width; see updateGridSpan().
        grid.layoutManager = gridLm
        // Search headers span the whole row. Every other adapter uses one span per cell.
        gridLm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() { override fun getSpanSize(pos: Int) = if ((grid.adapter as? SearchGridAdapter)?.isHeader(pos) == true) gridLm.spanCount else 1 }
        gridLm.spanSizeLookup.isSpanIndexCacheEnabled = true
        gridLm.spanSizeLookup.isSpanGroupIndexCacheEnabled = true
        grid.post { updateGridSpan() }   // compute the span now that the width is known
        // Only a width change recomputes the span. Posting runs it after the current layout pass.
        grid.addOnLayoutChangeListener { _, l, _, r, _, ol, _, or, _ ->
            if (r - l != or - ol) grid.post { updateGridSpan() }   // recompute when the panels hide / show
        }
        setupPanelAutoHide()
        setupSearch()
        grid.onTop = { showSearch() }
        grid.onLeft = { showNav() }
        findViewById<TextView>(R.id.movieSort).setOnClickListener { pickSort() }
        val mic = findViewById<View>(R.id.movieMic)
        if (packageManager.hasSystemFeature("amazon.hardware.fire_tv") || android.os.Build.MANUFACTURER.equals("Amazon", true)) { mic.visibility = View.GONE } else { mic.setOnClickListener { startVoiceSearch() } }
        // Only pickSort writes this value, always as an index into SEARCH_SORTS.
        sortMode = getSharedPreferences("sortprefs", MODE_PRIVATE).getInt("movies", 0)
        findViewById<TextView>(R.id.movieSort).text = "Sort: ${SEARCH_SORTS[sortMode]}"
        loadAll()
    }

    /** Live search: two or more characters search every loaded playlist; DOWN or the
     *  IME search action moves into the grid (or the nav when the grid is empty). */
    private fun setupSearch() {
        val box = findViewById<EditText>(R.id.movieSearch)
        box.setOnKeyListener { _, key, e ->
            if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Both the press and release are consumed, and only the press moves focus, so one
                // DOWN moves once.
                if (e.action == KeyEvent.ACTION_DOWN) { if (!grid.enter()) showNav() }
                true
            } else false
        }
        box.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(box.windowToken, 0)
                if (!grid.enter()) showNav()
                true
            } else false
        }
        // DOWN from mic / sort → into the grid (or the nav when the grid is empty).
        for (id in listOf(R.id.movieMic, R.id.movieSort)) {
            findViewById<View>(id).setOnKeyListener { _, key, e ->
                if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Same rule as the search box: act on the press, consume both.
                    if (e.action == KeyEvent.ACTION_DOWN) { if (!grid.enter()) showNav() }
                    true
                } else false
            }
        }
        box.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(e: Editable?) {
                val q = e?.toString()?.trim() ?: ""
                // Under two characters the open category's list comes back without the search's
                // status; before any category is open the grid is left as it is.
                if (q.length < 2) { curP?.let { status.visibility = View.GONE; bind(it, curRaw) }; return }
                runSearch(q)
            }
            override fun beforeTextChanged(c: CharSequence?, a: Int, b: Int, d: Int) {}
            override fun onTextChanged(c: CharSequence?, a: Int, b: Int, d: Int) {}
        })
    }

    /** Column count from the grid WIDTH: about one column per 135dp, at least 4. */
    private fun updateGridSpan() {
        // Before the first layout the width is 0, so the screen width stands in.
        val w = if (grid.width > 0) grid.width else resources.displayMetrics.widthPixels
        // Width in dp divided by 135, rounded, at least 4. For 1920 px at density 2.0: 960 dp /
        // 135 ≈ 7.1, so 7 columns.
        val span = maxOf(4, Math.round(w.toFloat() / resources.displayMetrics.density / 135f))
        grid.changeColumns(span)
    }

    /** The moment focus enters the poster grid, hide the search/tools row and the
     *  category nav, leaving only the poster area. Also track the last-focused
     *  category row so Left lands on it, not row 0. */
    private fun setupPanelAutoHide() {
        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
            if (newFocus == null) return@addOnGlobalFocusChangeListener
            if (isDescendantOfGrid(newFocus)) {
                findViewById<View>(R.id.movieToolbar).visibility = View.GONE
            }
            // navHidden makes the nav hide and span recompute happen once per entry into the grid,
            // not on every focus move inside it.
            if (isDescendantOfGrid(newFocus) && !navHidden) {
                navHidden = true
                navPanel().visibility = View.GONE                // hide category list too
                grid.post { updateGridSpan() }
            } else if (isDescendantOf(newFocus, nav)) {
                val pos = navChildPos(newFocus)
                if (pos >= 0) lastNavPos = pos
            }
        }
    }

    /** The category-nav container to hide (its sidebar wrapper if present). */
    private fun navPanel(): View = findViewById<View?>(R.id.navPanel) ?: nav

    private fun isDescendantOfGrid(v: View): Boolean = isDescendantOf(v, grid)

    private fun isDescendantOf(v: View, parent: View): Boolean {
        var p = v.parent
        while (p != null) { if (p === parent) return true; p = p.parent }
        return false
    }

    /** The adapter position of the category row that contains v, or -1. */
    private fun navChildPos(v: View): Int {
        var cur: View? = v
        // Walk up to the view that is a direct child of nav, since only those have adapter
        // positions.
        while (cur != null && cur.parent !== nav) cur = cur.parent as? View
        return if (cur != null) nav.getChildAdapterPosition(cur) else -1
    }

    /** Slide search + tools back into view and focus the search field. */
    private fun showSearch() {
        findViewById<View>(R.id.movieToolbar).visibility = View.VISIBLE
        findViewById<EditText>(R.id.movieSearch).requestFocus()
    }

    /** Bring the category nav back and focus the row that was highlighted. */
    private fun showNav() {
        findViewById<View>(R.id.movieToolbar).visibility = View.VISIBLE
        navHidden = false
        navPanel().visibility = View.VISIBLE
        grid.post { updateGridSpan() }
        // Scroll first so the row's view exists, then focus it one frame later; if it still is not
        // laid out, the nav itself takes focus.
        nav.post {
            (nav.layoutManager as? LinearLayoutManager)?.scrollToPosition(lastNavPos)
            nav.post { (nav.findViewHolderForAdapterPosition(lastNavPos)?.itemView ?: nav).requestFocus() }
        }
    }

    /** Key diagnostics + nav keys: UP on the first nav row jumps to the search box,
     *  RIGHT from the nav enters the grid (or the search box when the grid is empty). */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        KeyDiag.key(this, "Movies", e)
        if (e.action == KeyEvent.ACTION_DOWN && nav.hasFocus()) {
            // With no focused row, the position counts as 0, so UP goes to the search box.
            val pos = nav.focusedChild?.let { nav.getChildAdapterPosition(it) } ?: 0
            if (e.keyCode == KeyEvent.KEYCODE_DPAD_UP && pos == 0) { showSearch(); return true }
            if (e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // RIGHT is consumed even when the grid has nothing to enter; focus then goes to
                // the search box.
                if (!grid.enter()) findViewById<EditText>(R.id.movieSearch).requestFocus(); return true }
        }
        return super.dispatchKeyEvent(e)
    }

override fun onSearchRequested(): Boolean {
        KeyDiag.log(this, "Movies", "onSearchRequested")
        return super.onSearchRequested()
    }

override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        KeyDiag.log(this, "Movies", "window focus $hasFocus")
    }

override fun onPause() { super.onPause(); KeyDiag.log(this, "Movies", "paused") }
/** Back: drop the search filter + restore the full category list first; only
     *  if nothing is being filtered does Back close this level. */
    @Suppress("DEPRECATION")
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val box = findViewById<EditText>(R.id.movieSearch)
            // Back order: first clear the search, then leave the grid for the panel, and only then
            // close.
            if (box.text.isNotEmpty()) {
                box.setText("")                 // restores the full list via the text watcher
                showNav()                       // + return focus to the category panel
                return true                     // consumed — don't close the screen yet
            }
            if (navHidden) { showNav(); return true }   // in the grid → Back = the panel, not exit
            finish()                            // focus already on the panel → leave
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun loadAll() {
        val playlists = Playlists.load(this).filter { it.enabled }
        if (playlists.isEmpty()) { finish(); return }
        status.visibility = View.VISIBLE
        status.text = "Loading movies…"
        // Cache first, then categories and the full library from the panel (LoadAllLauncher).
        lifecycleScope.launch { LoadAllLauncher(playlists, this@MoviesActivity).execute(this) }
    }

    /** Open the first category of the first playlist that has any; otherwise keep the loading message. */
    fun openFirst(playlists: List<Playlist>) {
        // The first playlist, in order, that has at least one category.
        val first = playlists.firstNotNullOfOrNull { p -> cats[p.id]?.firstOrNull()?.let { p to it } }
        if (first != null) { curEmpty = false; show(first.first, first.second) }
        else { status.visibility = View.VISIBLE; status.text = "Loading movies…" }
    }

    internal fun buildNav(playlists: List<Playlist>) {
        val rows = ArrayList<VodRow>()
        if (Watch.enabled(this))
            rows.add(VodRow.Recent("▶ Continue Watching"))                 // rolling resume shelf
        rows.add(VodRow.Favs(favCount()))                                 // Favourites folder at top
        for (p in playlists) {
            val c = cats[p.id]
            val g = grouped[p.id]
            // Total movies of the playlist, -1 while not loaded.
            val cnt = g?.values?.sumOf { it.size } ?: -1
            // One collapsible header per SERVER.
            rows.add(VodRow.Head(p, cnt, failed.contains(p.id)))
            if (!collapsed.contains(p.id)) {
                // "__all__" is not a server category; show() maps it to the whole library.
                rows.add(VodRow.Cat(p, Xtream.Category("__all__", "All"), cnt))
                c?.forEach { cat -> rows.add(VodRow.Cat(p, cat, g?.let { it[cat.id]?.size ?: 0 } ?: -1)) }
            }
        }
        val a = adapter
        if (a == null) {
            adapter = VodNavAdapter(
                rows,
                onHead = { p ->
                    if (collapsed.remove(p.id)) { /* expanded */ } else collapsed.add(p.id)
                    buildNav(playlists)
                },
                onCat = { p, cat -> show(p, cat) },
                isCollapsed = { p -> collapsed.contains(p.id) },
                onFavs = { showFavorites() },
                onRecent = { showRecent() }
            )
            nav.adapter = adapter
        } else a.setRows(rows)   // in-place — no nav rebuild/flash on favourite
        refreshFavCount()     // real count for the Favourites folder (async)
    }

    /** Search = real Movies matching [q] across every loaded playlist; one group per server. */
    private fun runSearch(q: String) {
        curEmpty = false
        // Bumping the counter makes any in-flight category load discard its result.
        categorySelection++
        categoryJob?.cancel()
        status.isFocusable = false; status.setOnClickListener(null)
        val res = ArrayList<Pair<Playlist, Xtream.Movie>>()
        val pls = Playlists.load(this)
        // The 400 cap is checked only after a whole playlist, so results can exceed 400 by one
        // playlist's matches. Playlists are visited in HashMap order.
        for ((pid, g) in grouped) {
            // Snapshot entries whose playlist is no longer stored are skipped.
            val p = pls.firstOrNull { it.id == pid } ?: continue
            for (m in g.values.flatten()) if (m.name.contains(q, true)) res.add(p to m)
            if (res.size > 400) break
        }
        status.visibility = if (res.isEmpty()) View.VISIBLE else View.GONE
        if (res.isEmpty()) status.text = "No movies match \"$q\""
        lastRes = res
        renderSearch()
    }
    private fun pickSort() {
        AlertDialog.Builder(this)
            .setTitle("Sort by")
            .setItems(SEARCH_SORTS) { _, which ->
                sortMode = which
                findViewById<TextView>(R.id.movieSort).text = "Sort: ${SEARCH_SORTS[which]}"
                getSharedPreferences("sortprefs", MODE_PRIVATE).edit().putInt("movies", which).apply()
                val q = findViewById<EditText>(R.id.movieSearch).text?.toString()?.trim() ?: ""
                if (q.length >= 2) renderSearch() else curP?.let { bind(it, curRaw) }
            }.show()
    }
    /** Sort the REAL-Movie search results per the chosen mode. */
    private fun sortMovies(list: List<Pair<Playlist, Xtream.Movie>>): List<Pair<Playlist, Xtream.Movie>> = when (sortMode) {
        // Modes follow the SEARCH_SORTS order. Mode 0 keeps the incoming order, and the sorts are
        // stable, so ties keep it too.
        1 -> list.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.second.name })
        2 -> list.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.second.name })
        3 -> list.sortedByDescending { it.second.rating }
        4 -> list.sortedByDescending { it.second.added }
        else -> list
    }

    /** Sort a category's Movies per the chosen mode. */
    private fun sortFlat(list: List<Xtream.Movie>): List<Xtream.Movie> = when (sortMode) {
        1 -> list.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        2 -> list.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name })
        3 -> list.sortedByDescending { it.rating }
        4 -> list.sortedByDescending { it.added }
        else -> list
    }

    /** Build the grid for the current search: one header per server, then its Movie cards. */
    private fun renderSearch() {
        val rows = ArrayList<GridRow>()
        val pls = Playlists.load(this).filter { it.enabled }
        for (pl in pls) {
            // Results are grouped in the order of enabled playlists; results from a playlist that
            // is not enabled are left out.
            val movs = lastRes.filter { it.first.id == pl.id }
            if (movs.isNotEmpty()) {
                rows.add(GridRow.Header(pl.serverName, movs.size))
                for ((p, m) in sortMovies(movs)) rows.add(GridRow.Card(m.icon, m.name, { openDetail(p, m) }, { toggleFav(p.serverUrl, m) }, Favorites.isFav(p.serverUrl, m.id, "vod"), "${p.id}|vod|${m.id}"))
            }
        }
        grid.adapter = SearchGridAdapter(rows)
    }

    /** Movie-favourites count for the nav folder, as last computed by refreshFavCount(). */
    private fun favCount(): Int = cachedFavCount
    /** Compute the count fresh (off the main thread) → update the cache + repaint the folder. */
    private fun refreshFavCount() {
        // Only the latest count may land; an older job could finish last and paint a stale number.
        favCountJob?.cancel()
        // The snapshot, server map and favourites are taken on the main thread, so the background
        // count never reads grouped while loadAll adds to it.
        val snapshot = grouped.toMap()
        val servers = Playlists.load(this).associate { it.id to it.serverUrl.trimEnd('/') }
        val favorites = Favorites.all()
        favCountJob = lifecycleScope.launch {
            val count = withContext(Dispatchers.Default) { favoriteCount(snapshot, servers, favorites) }
            cachedFavCount = count
            adapter?.updateFavoritesCount(count)
        }
    }

    /** The "Continue Watching" shelf. Loads async, then renders; the
     *  loading message shows immediately. */
    private fun showRecent() {
        curEmpty = false
        categorySelection++
        val token = categorySelection
        categoryJob?.cancel()
        status.isFocusable = false; status.setOnClickListener(null)
        status.visibility = View.VISIBLE; status.text = "Loading…"
        lifecycleScope.launch { showRecent(token) }
    }

    /** Play this recent MOVIE from [pos] seconds. */
    private fun recentCardPlay(item: Watch.Item, pos: Int) {
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("url", item.url).putExtra("name", item.title)
            .putExtra("w_type", "movie").putExtra("w_id", item.itemId)
            .putExtra("w_poster", item.poster).putExtra("resume", pos))
    }

    internal fun recentCard(item: Watch.Item): GridRow.Card {
        // Minutes and seconds from a position in seconds: 125 gives "  ▸ 2:05".
        val ts = "  ▸ %d:%02d".format(item.position / 60, item.position % 60)
        // Counts as finished at 95% of the duration; for 6000 s that is 5700 s. A zero duration
        // never counts as finished.
        val finished = item.duration > 0 && item.position >= (item.duration * 0.95).toInt()
        // Positions of 5 s or less show no time and always play from the start.
        return GridRow.Card(item.poster, item.title + (if (item.position > 5) ts else ""),
            { if (item.position > 5 && !finished) showResumeChoice(item.title, item.position,
                onResume = { recentCardPlay(item, item.position) }, onStartOver = { recentCardPlay(item, 0) })
              else recentCardPlay(item, 0) },
            { AlertDialog.Builder(this)
                .setTitle(item.title).setItems(arrayOf("▶  Start from beginning", "✕  Remove from history")) { _, w ->
                if (w == 0) recentCardPlay(item, 0) else { Watch.remove(this, "movie", item.itemId) { runOnUiThread { showRecent() } } } }.show() },
            url = item.url)
    }

    /** Favourites: every favourited Movie across the loaded playlists, shown GROUPED by its
     *  server (mirrors Search). Each card opens detail; toggling the favourite removes it
     *  and re-renders the folder. */
    private fun showFavorites() {
        curEmpty = false
        categorySelection++
        categoryJob?.cancel()
        status.isFocusable = false; status.setOnClickListener(null)
        val favs = ArrayList<Pair<Playlist, Xtream.Movie>>()
        // A movie filed under several categories of one playlist is listed once.
        val seen = HashSet<String>()
        val pls = Playlists.load(this)
        for ((pid, g) in grouped) {                       // every set favourite Movie, once each
            val p = pls.firstOrNull { it.id == pid } ?: continue
            for (m in g.values.flatten()) {
                if (Favorites.isFav(p.serverUrl, m.id, "vod") && seen.add("${p.id}|${m.id}")) favs.add(p to m)
            }
        }
        status.visibility = if (favs.isEmpty()) View.VISIBLE else View.GONE
        if (favs.isEmpty()) status.text = "No movie favorites yet — open a movie and ☆ Add to Favorites"
        val rows = ArrayList<GridRow>()
        for (pl in pls.filter { it.enabled }) {           // group Movies by server, mirror Search
            val movs = favs.filter { it.first.id == pl.id }
            if (movs.isNotEmpty()) {
                rows.add(GridRow.Header(pl.serverName, movs.size))
                for ((p, m) in sortMovies(movs)) rows.add(GridRow.Card(m.icon, m.name,
                    { openDetail(p, m) }, { toggleFav(p.serverUrl, m); showFavorites() }, true, "${p.id}|vod|${m.id}"))
            }
        }
        grid.adapter = SearchGridAdapter(rows)
    }

    private fun show(p: Playlist, cat: Xtream.Category, force: Boolean = false) {
        curEmpty = false
        // One fetch per (playlist, category): a category seen recently is restored
        // from memory; a fetch happens only if unseen, expired or forced. A failing
        // fetch shows one retryable state.
        categoryJob?.cancel()
        categorySelection++
        val token = categorySelection
        val key = p.id + "|" + cat.id
        // A null catId asks for the whole library.
        val catId = if (cat.id == "__all__") null else cat.id
        // Paint at once from the saved list, else from the grouped snapshot.
        val list = categoryData[key]
            ?: grouped[p.id]?.let { if (catId == null) it.values.flatten() else it[catId] }
        bind(p, list ?: emptyList())
        // Skip the fetch unless forced, when a list is already on screen and either this key was
        // fetched under 15 minutes ago (15 × 60,000 = 900,000 ms) or the playlist's grouped
        // snapshot is under 24 hours old (86,400,000 ms). A snapshot time in the future gives a
        // negative age, which falls outside the range and triggers a fetch.
        if (!force && list != null && (
                System.currentTimeMillis() - (categoryFetched[key] ?: 0L) < 15L * 60_000L ||
                (grouped[p.id] != null && System.currentTimeMillis() - (VodMem.movies[p.id]?.at ?: 0L) in 0L until VodCache.TTL_MS))) {
            status.visibility = if (list.isNotEmpty()) View.GONE else View.VISIBLE
            if (list.isEmpty()) status.text = "Nothing in this category"
            return     // state restore — zero provider traffic
        }
        status.visibility = View.VISIBLE
        status.text = (if (list.isNullOrEmpty()) "Loading " else "Refreshing ") + cat.name + "…"
        status.isFocusable = false; status.setOnClickListener(null)
        categoryJob = lifecycleScope.launch {
            try {
                val loaded = VodCatalog.movies(this@MoviesActivity, p, catId)
                // A newer selection bumped categorySelection while this load ran, so the result is
                // dropped instead of overwriting what is now on screen.
                if (token != categorySelection) return@launch
                // An empty whole-library result counts as a failure. It is never cached and shows
                // the retry state, not "Nothing in this category".
                if (catId == null && loaded.isEmpty()) throw IOException("Empty full catalog")
                categoryData[key] = loaded; categoryFetched[key] = System.currentTimeMillis()
                status.visibility = if (loaded.isEmpty()) View.VISIBLE else View.GONE
                if (loaded.isEmpty()) status.text = "Nothing in this category"
                bind(p, loaded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {    // one retryable state
                if (token != categorySelection) return@launch
                status.visibility = View.VISIBLE
                status.text = "Couldn't load " + cat.name + ". Select here or the category to retry."
                status.isFocusable = true; status.setOnClickListener { show(p, cat, true) }
            }
        }
    }

    private fun bind(p: Playlist, list: List<Xtream.Movie>) {

            // curP is set before the adapter is built because MovieAdapter takes its id prefix
            // from curP.
            curP = p; curRaw = list
        grid.adapter = MovieAdapter(sortFlat(list),
                { m -> openDetail(p, m) },
                { m -> toggleFav(p.serverUrl, m) },
                { m -> Favorites.isFav(p.serverUrl, m.id, "vod") })
    }
private var curP: Playlist? = null

    private fun openDetail(p: Playlist, m: Xtream.Movie) {
        startActivity(Intent(this, DetailActivity::class.java)
            .putExtra("playlist", p.id).putExtra("vod", m.id).putExtra("name", m.name))
    }
    private fun toggleFav(server: String, m: Xtream.Movie) {
        val now = Favorites.toggle(this, server, m.id, m.name, "vod")
        Toast.makeText(this, if (now) "★ Added to Favorites" else "Removed from Favorites", Toast.LENGTH_SHORT).show()
        // Rebuilding the nav refreshes the Favourites folder count.
        buildNav(Playlists.load(this).filter { it.enabled })   // refresh the Favourites folder count
    }

    inner class MovieAdapter(
        val items: List<Xtream.Movie>,
        val onClick: (Xtream.Movie) -> Unit,
        val onLong: (Xtream.Movie) -> Unit = {},
        val isFav: (Xtream.Movie) -> Boolean = { false }
    ) : RecyclerView.Adapter<MovieAdapter.VH>(), PosterSource { override fun posterUrl(position: Int) = items.getOrNull(position)?.icon.orEmpty()
        // Stable ids from playlist id + vod id; a repeated vod id gets a numbered
        // suffix so every id stays unique.
        private val playlistId = curP?.id ?: ""
        // Ids must be unique for stable ids. A repeated vod id gets a counter suffix: ids a, b, a
        // give "pid|vod|a", "pid|vod|b", "pid|vod|a|duplicate:1".
        private val itemIds = run {
            val seen = HashMap<String, Int>(); items.map { m ->
                val n = seen[m.id] ?: 0; seen[m.id] = n + 1
                posterId("$playlistId|vod|${m.id}" + if (n == 0) "" else "|duplicate:$n") } }
        init { setHasStableIds(true) }
        override fun getItemId(position: Int): Long = itemIds[position]
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val poster: ImageView = v.findViewById(R.id.poster)
            val title: TextView = v.findViewById(R.id.posterTitle)
            val fav: View? = v.findViewById(R.id.posterFav)
        }
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            VH(LayoutInflater.from(p.context).inflate(R.layout.cell_movie, p, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, i: Int) {
            val m = items[i]
            h.title.text = m.name
            h.fav?.visibility = if (isFav(m)) View.VISIBLE else View.GONE
            h.poster.loadPoster(m.icon)
            h.itemView.setOnClickListener { onClick(m) }
            h.itemView.setOnLongClickListener { onLong(m); true }
        }
    }
}
