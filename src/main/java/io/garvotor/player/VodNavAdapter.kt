/*
 * Adapts a flat list of VodRow values to a RecyclerView: Recent, Favorites and playlist-header
 * rows use the row_playlist layout, and category rows use row_category. Taps go back to the caller
 * through the constructor callbacks. A header's chevron reads the isCollapsed lambda only at bind
 * time, so a collapse toggle appears once the rows are rebound, for example through setRows. The
 * rows list is replaced wholesale by setRows or patched at one index by updateFavoritesCount, and
 * each path sends its matching notify call.
 */
package io.garvotor.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Navigation rows for the VOD column: pinned Recent / Favorites rows, per-playlist
 * headers (collapsible) and category children nested beneath.
 */
class VodNavAdapter(
    private var rows: List<VodRow>,
    private val onHead: (Playlist) -> Unit,
    private val onCat: (Playlist, Xtream.Category) -> Unit,
    private val isCollapsed: (Playlist) -> Boolean,
    // Favorites pseudo-row tap. Its count text is patched in place via
    // [updateFavoritesCount].
    private val onFavs: () -> Unit = {},
    // Recent pseudo-row tap.
    private val onRecent: () -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Stable ids come from getItemId, so RecyclerView can keep holders matched to rows across
    // notifyDataSetChanged.
    init { setHasStableIds(true) }

    fun setRows(r: List<VodRow>) { rows = r; notifyDataSetChanged() }

    /** Patches the Favorites row's count in place. No-op if the value is unchanged
     * or no Favs row exists. */
    fun updateFavoritesCount(count: Int) {
        val i = rows.indexOfFirst { it is VodRow.Favs }
        if (i >= 0 && (rows[i] as VodRow.Favs).count != count) {
            // Builds a new list rather than writing into the one passed to setRows, then redraws
            // only that index so the next bind reads the new count.
            rows = rows.toMutableList().also { it[i] = VodRow.Favs(count) }
            notifyItemChanged(i)
        }
    }

    // Each id hashes a type prefix plus the playlist id, and the category id for Cat, so a row
    // keeps its id when rows are rebuilt; for playlist 7 and category 12 the Cat key is "c712".
    override fun getItemId(position: Int): Long = when (val r = rows[position]) {
        is VodRow.Recent -> "recent".hashCode().toLong()
        is VodRow.Favs -> "favs".hashCode().toLong()
        is VodRow.Head -> ("h" + r.p.id).hashCode().toLong()
        is VodRow.Cat -> ("c" + r.p.id + r.cat.id).hashCode().toLong()
    }

    // Recent, Favs and Head share type 0 and therefore HeadVH, which the casts in onBindViewHolder
    // depend on.
    override fun getItemViewType(position: Int) = if (rows[position] is VodRow.Cat) 1 else 0

    override fun onCreateViewHolder(p: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(p.context)
        return if (viewType == 0) HeadVH(inf.inflate(R.layout.row_playlist, p, false))
        else CatVH(inf.inflate(R.layout.row_category, p, false))
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        when (val r = rows[position]) {
            is VodRow.Recent -> {
                h as HeadVH
                h.name.text = r.label                        // pinned top row
                h.count.text = ""                            // no count badge
                // Cleared because a recycled holder may still show a chevron from an earlier Head
                // bind.
                h.chevron.setImageDrawable(null)             // no chevron — not expandable
                h.itemView.setOnClickListener { onRecent() }
            }
            is VodRow.Favs -> {
                h as HeadVH
                h.name.text = "★ Favorites"                  // pinned top row
                // A zero count leaves the badge blank instead of showing 0.
                h.count.text = if (r.count > 0) r.count.toString() else ""
                h.chevron.setImageDrawable(null)             // no chevron — it's not a playlist
                h.itemView.setOnClickListener { onFavs() }
            }
            is VodRow.Head -> {
                h as HeadVH
                h.name.text = r.p.serverName + if (r.failed) "  (unavailable)" else ""
                // A negative count shows an ellipsis instead of a number.
                h.count.text = if (r.count >= 0) r.count.toString() else "…"
                h.chevron.setThemedImage(if (isCollapsed(r.p)) R.drawable.ic_expand else R.drawable.ic_collapse)
                h.itemView.setOnClickListener { onHead(r.p) }
            }
            is VodRow.Cat -> {
                h as CatVH
                h.name.text = r.cat.name
                h.count.text = if (r.count >= 0) r.count.toString() else "…"
                h.itemView.setOnClickListener { onCat(r.p, r.cat) }
            }
        }
    }

    override fun getItemCount() = rows.size

    class HeadVH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.plName)
        val count: TextView = v.findViewById(R.id.plCount)
        val chevron: ImageView = v.findViewById(R.id.plChevron)
    }
    class CatVH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.catName)
        val count: TextView = v.findViewById(R.id.catCount)
    }
}
