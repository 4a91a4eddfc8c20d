package io.garvotor.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The search results grid: header rows, each followed by the cards of its section, with
 * stable ids for every row.
 */
class SearchGridAdapter(private val rows: List<GridRow>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), PosterSource {

    // Each row's id comes from its key plus how often that key has already occurred, so
    // repeated rows still get distinct ids.
    private val ids: List<Long>

    init {
        val seen = HashMap<String, Int>()
        var section = ""
        ids = rows.map { r ->
            val key = when (r) {
                is GridRow.Header -> { section = r.title; "header|$section" }
                // A card without its own key is keyed by its section, name and icon.
                is GridRow.Card -> r.key.ifEmpty { "card|$section|${r.name}|${r.icon}" }
            }
            val n = seen[key] ?: 0
            seen[key] = n + 1
            posterId("$key|$n")
        }
        setHasStableIds(true)
    }

    // Headers have no poster.
    override fun posterUrl(position: Int) = (rows.getOrNull(position) as? GridRow.Card)?.icon.orEmpty()

    override fun getItemId(position: Int): Long = ids[position]

    fun isHeader(i: Int) = i in rows.indices && rows[i] is GridRow.Header

    override fun getItemViewType(i: Int) =
        if (rows[i] is GridRow.Header) 0 else 1

    override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(p.context)
        return if (t == 0) HeaderVH(inf.inflate(R.layout.row_playlist, p, false))
            else CardVH(inf.inflate(R.layout.cell_movie, p, false))
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
        when (val r = rows[i]) {
            is GridRow.Header -> {
                val vh = h as HeaderVH
                vh.name.text = r.title
                vh.count.text = if (r.count > 0) r.count.toString() else ""
                vh.chev.setImageDrawable(null)
                // A header only names its section, so it takes no focus or clicks.
                h.itemView.isFocusable = false
                h.itemView.isClickable = false
            }
            is GridRow.Card -> {
                val vh = h as CardVH
                vh.title.text = r.name
                vh.fav?.visibility = if (r.isFav) View.VISIBLE else View.GONE
                vh.poster.loadPoster(r.icon)
                h.itemView.setOnClickListener { r.onClick() }
                h.itemView.setOnLongClickListener { r.onLong(); true }
            }
        }
    }

    override fun getItemCount() = rows.size

    class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
        val chev: ImageView = v.findViewById(R.id.plChevron)
        val name: TextView = v.findViewById(R.id.plName)
        val count: TextView = v.findViewById(R.id.plCount)
    }

    class CardVH(v: View) : RecyclerView.ViewHolder(v) {
        val poster: ImageView = v.findViewById(R.id.poster)
        val title: TextView = v.findViewById(R.id.posterTitle)
        // Optional favourite marker; the layout may not have one.
        val fav: View? = v.findViewById(R.id.posterFav)
    }
}
