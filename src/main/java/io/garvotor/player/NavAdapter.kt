/*
 * Renders a flat list of NavRow values in a RecyclerView, using one layout for category rows and
 * another for the Recently Watched, Favorites and playlist header rows. The caller replaces the
 * whole list with setRows, while updateCounts rewrites only header totals and category counts from
 * App.loaded and notifies just the rows it altered. positionOf maps a remembered selection back to
 * an index after the list changes. Row clicks go to the constructor callbacks, and stable ids are
 * built from hashed string keys.
 */
package io.garvotor.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Single flat list: [Recently Watched] [Favorites] [Provider] [cat] [cat] … [Provider] [cat] …
 * A header click invokes [onHeader] (toggles that group); a category click invokes [onCat].
 */
class NavAdapter(
  private var rows: List<NavRow>,
  private val onHeader: (Playlist) -> Unit,
  private val onCat: (Playlist, String?) -> Unit,
  private val onFavs: () -> Unit,
  private val onRecent: () -> Unit = {},
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  init { setHasStableIds(true) }

  /** Index of the row matching [selected] (exact id), else its group header, else the first row, else -1. */
  fun positionOf(selected: NavRow?): Int {
    // Matches by playlist id and catId rather than data-class equality, since a row whose count or
    // total changed must still be found.
    val exact = rows.indexOfFirst { r ->
      when (selected) {
        is NavRow.Cat -> r is NavRow.Cat && r.playlist.id == selected.playlist.id && r.catId == selected.catId
        is NavRow.Header -> r is NavRow.Header && r.playlist.id == selected.playlist.id
        NavRow.Favs -> r is NavRow.Favs
        NavRow.Recent -> r is NavRow.Recent
        null -> false
      }
    }
    if (exact >= 0) return exact
    // A selected category with no matching row falls back to its playlist's header.
    if (selected is NavRow.Cat) {
      val h = rows.indexOfFirst { it is NavRow.Header && it.playlist.id == selected.playlist.id }
      if (h >= 0) return h
    }
    return if (rows.isNotEmpty()) 0 else -1
  }

  fun setRows(r: List<NavRow>) { rows = r; notifyDataSetChanged() }

  /** Recently-watched count, shown as a badge on the Recently Watched row. */
  var recentCount: Int = 0

  /**
   * Patch totals/counts in place without rebuilding the list; only rows whose values changed are notified.
   */
  fun updateCounts() {
    // Header totals change only once the playlist's load is complete; a category row changes when
    // the load is complete or its catId already appears in categoryAt, so an ALL row (null catId)
    // waits for completion and then shows the playlist total.
    val changed = mutableListOf<Int>()
    val newRows = rows.mapIndexed { i, r ->
      val updated = when (r) {
        is NavRow.Header -> {
          val d = App.loaded[r.playlist.id]
          if (d != null && d.complete) r.copy(total = d.total) else r
        }
        is NavRow.Cat -> {
          val d = App.loaded[r.playlist.id]
          if (d == null || (!d.complete && (r.catId == null || r.catId !in d.categoryAt))) r
          else r.copy(count = if (r.catId == null) d.total else d.count(r.catId))
        }
        else -> r
      }
      // Data-class equality includes count and total, so only rows whose numbers really moved are
      // notified.
      if (updated != r) changed.add(i)
      updated
    }
    rows = newRows
    for (i in changed) notifyItemChanged(i)
  }

  // The h and c prefixes keep header and category keys apart for the same playlist id; a null
  // catId concatenates as the text null.
  override fun getItemId(position: Int): Long = when (val r = rows[position]) {
    is NavRow.Recent -> "recent".hashCode().toLong()
    is NavRow.Favs -> "favs".hashCode().toLong()
    is NavRow.Header -> ("h" + r.playlist.id).hashCode().toLong()
    is NavRow.Cat -> ("c" + r.playlist.id + r.catId).hashCode().toLong()
  }

  override fun getItemViewType(position: Int) = if (rows[position] is NavRow.Cat) 1 else 0

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val layout = if (viewType == 0) R.layout.row_playlist else R.layout.row_category
    return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val r = rows[position]
    when (r) {
      is NavRow.Recent -> {
        holder.itemView.findViewById<TextView>(R.id.plName).text = "▶ Recently Watched"
        val badge = holder.itemView.findViewById<TextView>(R.id.plCount)
        // recentCount is read at bind time, so a new value appears only when this row is rebound.
        badge.text = if (recentCount > 0) recentCount.toString() else ""
        badge.visibility = if (recentCount > 0) View.VISIBLE else View.GONE
        // Type-0 views are shared with header rows, so the chevron is cleared in case this view
        // last showed a header.
        holder.itemView.findViewById<ImageView>(R.id.plChevron).setImageDrawable(null)
        holder.itemView.setOnClickListener { onRecent() }
      }
      is NavRow.Favs -> {
        holder.itemView.findViewById<TextView>(R.id.plName).text = "★ Favorites"
        // Only favorites without a ':' after the '|' are counted as live channels.
        val liveFavs = Favorites.all().count { !it.substringAfter("|").contains(":") }
        val badge = holder.itemView.findViewById<TextView>(R.id.plCount)
        badge.text = if (liveFavs > 0) liveFavs.toString() else ""
        badge.visibility = if (liveFavs > 0) View.VISIBLE else View.GONE
        holder.itemView.findViewById<ImageView>(R.id.plChevron).setImageDrawable(null)
        holder.itemView.setOnClickListener { onFavs() }
      }
      is NavRow.Header -> {
        holder.itemView.findViewById<TextView>(R.id.plName).text = r.playlist.serverName
        val total = holder.itemView.findViewById<TextView>(R.id.plCount)
        // Set explicitly because a reused view may have had the badge hidden by the Recent or
        // Favorites branch.
        total.visibility = View.VISIBLE
        // A negative total shows an ellipsis until a real figure arrives.
        total.text = if (r.total >= 0) r.total.toString() else "…"
        val chev = holder.itemView.findViewById<ImageView>(R.id.plChevron)
        // Expand icon while collapsed, collapse icon while expanded.
        chev.setThemedImage(if (r.playlist.collapsed) R.drawable.ic_expand else R.drawable.ic_collapse)
        holder.itemView.setOnClickListener { onHeader(r.playlist) }
      }
      is NavRow.Cat -> {
        holder.itemView.findViewById<TextView>(R.id.catName).text = r.name
        holder.itemView.findViewById<TextView>(R.id.catCount).text = if (r.count >= 0) r.count.toString() else "…"
        holder.itemView.setOnClickListener { onCat(r.playlist, r.catId) }
      }
    }
  }

  override fun getItemCount() = rows.size
}
