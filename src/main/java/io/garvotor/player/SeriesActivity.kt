package io.garvotor.player

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

/** Series: the series of every enabled playlist by category, on the Movies screen's layout and parts. */
class SeriesActivity : AppCompatActivity() {
    internal lateinit var grid: PosterGrid
    internal lateinit var status: TextView
    private lateinit var nav: RecyclerView
    internal val cats = LinkedHashMap<String, List<Xtream.Category>>()
    internal val grouped = HashMap<String, Map<String, List<Xtream.Series>>>()
    internal val failed = HashSet<String>()
    internal var curEmpty = true
    internal var categorySelection = 0
    private val collapsed = HashSet<String>()
    private var adapter: VodNavAdapter? = null
    private var lists: List<Playlist> = emptyList()
    private var cur: Pair<Playlist, Xtream.Category>? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_movies)
        findViewById<ImageView?>(R.id.brandLogo)?.applyBrandLogo()
        nav = findViewById(R.id.movieCats)
        grid = findViewById(R.id.movieGrid)
        status = findViewById(R.id.movieStatus)
        nav.layoutManager = LinearLayoutManager(this)
        val lm = PosterLayoutManager(this, 6)
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() { override fun getSpanSize(pos: Int) = if ((grid.adapter as? SearchGridAdapter)?.isHeader(pos) == true) lm.spanCount else 1 }
        grid.layoutManager = lm
        val box = findViewById<EditText>(R.id.movieSearch)
        grid.onTop = { box.requestFocus() }
        grid.onLeft = { nav.requestFocus() }
        findViewById<View>(R.id.movieSort).visibility = View.GONE
        findViewById<View>(R.id.movieMic).visibility = View.GONE
        box.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(e: Editable?) {
                val q = e?.toString()?.trim() ?: ""
                if (q.length < 2) { cur?.let { show(it.first, it.second) }; return }
                showMatching("No series match \"$q\"") { _, s -> s.name.contains(q, true) }
            }
            override fun beforeTextChanged(c: CharSequence?, a: Int, b: Int, d: Int) {}
            override fun onTextChanged(c: CharSequence?, a: Int, b: Int, d: Int) {}
        })
        lists = Playlists.load(this).filter { it.enabled }
        if (lists.isEmpty()) { finish(); return }
        status.text = "Loading series…"
        loadAll(lifecycleScope, lists)
    }

    /** Open the first category of the first playlist that has any; otherwise keep the loading message. */
    internal fun openFirst(playlists: List<Playlist>) {
        val first = playlists.firstNotNullOfOrNull { p -> cats[p.id]?.firstOrNull()?.let { p to it } }
        if (first != null) show(first.first, first.second)
        else { status.visibility = View.VISIBLE; status.text = "Loading series…" }
    }

    internal fun buildNav(playlists: List<Playlist>) {
        val rows = ArrayList<VodRow>()
        if (Watch.enabled(this)) rows.add(VodRow.Recent("▶ Recent"))
        rows.add(VodRow.Favs(countFavorites(grouped.toMap(), playlists.associate { it.id to it.serverUrl }, Favorites.all())))
        for (p in playlists) {
            val g = grouped[p.id]
            val cnt = g?.values?.sumOf { it.size } ?: -1
            rows.add(VodRow.Head(p, cnt, failed.contains(p.id)))
            if (collapsed.contains(p.id)) continue
            rows.add(VodRow.Cat(p, Xtream.Category("__all__", "All"), cnt))
            cats[p.id]?.forEach { c -> rows.add(VodRow.Cat(p, c, g?.let { it[c.id]?.size ?: 0 } ?: -1)) }
        }
        adapter?.setRows(rows) ?: VodNavAdapter(rows, { p -> if (!collapsed.remove(p.id)) collapsed.add(p.id); buildNav(playlists) },
            { p, c -> show(p, c) }, { collapsed.contains(it.id) }, { showFavorites() }, { openRecent() })
            .also { adapter = it; nav.adapter = it }
    }

    /** A category (or "All") from the loaded catalogue, else fetched from the panel. */
    private fun show(p: Playlist, cat: Xtream.Category) {
        curEmpty = false; cur = p to cat
        val token = ++categorySelection
        val catId = if (cat.id == "__all__") null else cat.id
        val have = grouped[p.id]?.let { g -> if (catId == null) g.values.flatten() else g[catId].orEmpty() }
        status.visibility = View.VISIBLE; status.text = "Loading ${cat.name}…"
        lifecycleScope.launch {
            val list = have ?: runCatching { VodCatalog.series(this@SeriesActivity, p, catId) }.getOrNull()
            if (token != categorySelection) return@launch
            status.text = if (list == null) "Couldn't load ${cat.name}" else "Nothing in this category"
            status.visibility = if (list.isNullOrEmpty()) View.VISIBLE else View.GONE
            grid.adapter = SearchGridAdapter(list.orEmpty().map { card(p, it) })
        }
    }

    /** Search results and the Favourites folder: matching series grouped by playlist. */
    private fun showMatching(empty: String, match: (Playlist, Xtream.Series) -> Boolean) {
        curEmpty = false; categorySelection++
        val rows = ArrayList<GridRow>()
        for (p in lists) {
            val found = grouped[p.id]?.values?.flatten()?.filter { match(p, it) }?.distinctBy { it.id }.orEmpty()
            if (found.isEmpty()) continue
            rows.add(GridRow.Header(p.serverName, found.size)); found.mapTo(rows) { card(p, it) }
        }
        status.text = empty
        status.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        grid.adapter = SearchGridAdapter(rows)
    }

    private fun showFavorites() = showMatching("No series favorites yet — long-press a series to add it") { p, s -> Favorites.isFav(p.serverUrl, s.id, "series") }

    private fun openRecent() {
        curEmpty = false
        val token = ++categorySelection
        status.visibility = View.VISIBLE; status.text = "Loading…"
        lifecycleScope.launch { showRecent(token) }
    }

    private fun card(p: Playlist, s: Xtream.Series) = GridRow.Card(s.icon, s.name, { open(p, s.id, s.name) },
        { val now = Favorites.toggle(this, p.serverUrl, s.id, s.name, "series")
          Toast.makeText(this, if (now) "★ Added to Favorites" else "Removed from Favorites", Toast.LENGTH_SHORT).show()
          buildNav(lists) },
        Favorites.isFav(p.serverUrl, s.id, "series"), "${p.id}|series|${s.id}")

    private fun open(p: Playlist, id: String, name: String, ep: String = "", resume: Int = 0) =
        startActivity(Intent(this, SeriesDetailActivity::class.java).putExtra("playlist", p.id)
            .putExtra("series", id).putExtra("name", name).putExtra("auto_ep", ep).putExtra("resume", resume))

    /** A watched series: its page opens on the episode, resumed or from the start. */
    internal fun recentCard(item: Watch.Item): GridRow.Card {
        val p = RecentGroup.playlistFor(this, item.url)
        val ts = if (item.position > 5) "  ▸ %d:%02d".format(item.position / 60, item.position % 60) else ""
        return GridRow.Card(item.poster, item.title + ts, {
            if (p != null && item.position > 5) showResumeChoice(item.title, item.position,
                { open(p, item.itemId, item.title, item.epId, item.position) }, { open(p, item.itemId, item.title, item.epId) })
            else if (p != null) open(p, item.itemId, item.title, item.epId) }, {}, key = "recent|${item.itemId}")
    }
}
