package io.garvotor.player

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/***********************************************************
 * MULTI-PLAYLIST ADAPTER (flattened rows)
 *  - ChRow.Head = playlist section header (row_playlist: plName, plCount, plChevron)
 *  - ChRow.Chan = channel row with logo/num/name/catchup
 *  - Per-channel EPG cache keyed by channel id:
 *      epgCache[cid] = list<Programme>
 *      epgAt[cid]    = last fetch timestamp
 *  - 120s refetch interval, renderEpg computes now/next/progress on bind
 *  - Stable IDs
 *  - Marquee for long names while focused
 *  - Long-press toggles the channel favorite
 *  - refreshVisibleNow re-renders the EPG of visible rows
 ***********************************************************/
class ChannelAdapter(
    internal val rows: List<ChRow>,
    private val onClick: (Playlist, Xtream.Channel) -> Unit,
    private val onToggleFav: (Playlist, Xtream.Channel) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    internal val epgCache = HashMap<String, List<Xtream.Programme>>()
    private val epgAt = HashMap<String, Long>()
    /**
     * Coroutines run on the main thread, so epgCache and epgAt (plain HashMaps) are only written
     * from the main thread; only Epg.fetch moves to IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    // Stable id per row, derived from its key plus an occurrence counter so
    // duplicate keys still get distinct ids.
    private val rowIds: List<Long> = run {
        val seen = HashMap<String, Int>()
        rows.map { r ->
            val base = when (r) {
                is ChRow.Head -> "header:${r.name}"
                is ChRow.Chan -> "channel:${r.playlist.id}:${r.channel.id}"
            }
            // Counts earlier rows with the same key, e.g. two "channel:p1:42" rows hash
            // "channel:p1:42|0" and "channel:p1:42|1".
            val n = (seen[base] ?: 0).also { seen[base] = it + 1 }
            posterId("$base|$n")
        }
    }

    /**
     * RecyclerView rejects this call once the adapter has observers, so it must run before the
     * adapter is attached.
     */
    init { setHasStableIds(true) }

    override fun getItemId(position: Int): Long = rowIds[position]

    fun isHeader(position: Int): Boolean = rows.getOrNull(position) is ChRow.Head

    fun nowTitle(id: String): String {
        val now = System.currentTimeMillis() / 1000
        return epgCache[id]?.firstOrNull { it.isNow(now) }?.title ?: ""
    }

    fun positionOf(channelId: String): Int =
        rows.indexOfFirst { it is ChRow.Chan && it.channel.id == channelId }
            .coerceAtLeast(0)

    /**
     * 0 = header, 1 = channel; onCreateViewHolder relies on these values.
     */
    override fun getItemViewType(i: Int): Int = if (rows[i] is ChRow.Head) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return if (viewType == 0) HeadVH(inf.inflate(R.layout.row_playlist, parent, false))
               else VH(inf.inflate(R.layout.row_channel, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val r = rows[i]
        if (r is ChRow.Head) {
            val h = holder as HeadVH
            h.name.text = r.name
            h.count.text = if (r.count > 0) r.count.toString() else ""
            h.chev.setImageDrawable(null)
            h.itemView.isClickable = false
            // Headers are not focusable, so D-pad focus moves between channel rows only.
            h.itemView.isFocusable = false
            return
        }
        val chan = r as ChRow.Chan
        val h = holder as VH
        val pl = chan.playlist
        val c = chan.channel
        h.num.text = if (c.num > 0) c.num.toString() else ""
        h.name.text = c.name
        if (c.icon.isNotBlank()) {
            h.logo.load(c.icon) { crossfade(true) }
        } else {
            // Clearing the logo stops a recycled view from showing the previous channel's logo.
            h.logo.setImageDrawable(null)
        }
        h.fav.visibility = if (Favorites.isFav(pl.serverUrl, c.id)) View.VISIBLE else View.GONE
        h.catchup.visibility = if (c.archiveDays > 0) View.VISIBLE else View.GONE

        h.itemView.setOnClickListener { onClick(pl, c) }
        // Long-press toggles the favorite; rebinds so the favorite mark updates.
        h.itemView.setOnLongClickListener {
            onToggleFav(pl, c)
            notifyItemChanged(h.bindingAdapterPosition)
            true
        }

        // EPG
        h.now.text = ""; h.next.text = ""; h.bar.progress = 0
        // Programme timestamps are compared in seconds, not milliseconds.
        val nowSec = System.currentTimeMillis() / 1000
        val cached = epgCache[c.id]
        // Use the cache if it has a current programme or was fetched within
        // the last 120s; otherwise refetch.
        val cachedHasCurrent = cached?.any { it.isNow(nowSec) } ?: false
        // A channel never fetched counts as time 0, so it is always outside the 120s window.
        val withinTtl = (nowSec - (epgAt[c.id] ?: 0L)) < 120L
        if (cached != null && (cachedHasCurrent || withinTtl)) {
            renderEpg(h, cached)
        } else {
            // Stamped before the launch, so refreshVisibleNow skips this channel for 120s while
            // this fetch runs.
            epgAt[c.id] = nowSec
            // Prefer the loaded stream base, else the playlist's server URL
            scope.launch {
                val loaded = App.loaded[pl.id]
                val map = withContext(Dispatchers.IO) {
                    Epg.fetch(pl, loaded?.streamBase ?: pl.serverUrl, listOf(c.id), true)
                }
                // A channel missing from the result caches an empty list, so later binds wait for
                // the 120s window before refetching it.
                val progs = map[c.id] ?: emptyList()
                epgCache[c.id] = progs
                val boundPos = h.bindingAdapterPosition
                // The holder may have been recycled for another row while the fetch ran; render
                // only if it is still bound at the position captured at bind time.
                if (boundPos == i) renderEpg(h, progs)
            }
        }
    }

    // Re-renders the EPG of visible channel rows, refetching stale entries.
    fun refreshVisibleNow(rv: RecyclerView) {
        val lm = rv.layoutManager as? LinearLayoutManager ?: return
        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition()
        // Both positions are -1 when no row is laid out.
        if (first < 0) return
        val nowSec = System.currentTimeMillis() / 1000
        for (pos in first..last) {
            val r = rows.getOrNull(pos) as? ChRow.Chan ?: continue
            val vh = rv.findViewHolderForAdapterPosition(pos) as? VH ?: continue
            val c = r.channel
            val pl = r.playlist
            val cached = epgCache[c.id]
            val cachedHasCurrent = cached?.any { it.isNow(nowSec) } ?: false
            if (cached != null && cachedHasCurrent) {
                renderEpg(vh, cached)
            } else if ((nowSec - (epgAt[c.id] ?: 0L)) >= 120L) {
                // No current programme cached; refetch in background and
                // re-render if the row still shows this channel.
                epgAt[c.id] = nowSec
                scope.launch {
                    val loaded = App.loaded[pl.id]
                    val map = withContext(Dispatchers.IO) {
                        Epg.fetch(pl, loaded?.streamBase ?: pl.serverUrl, listOf(c.id), true)
                    }
                    val progs = map[c.id] ?: emptyList()
                    epgCache[c.id] = progs
                    // Look the holder up again after the fetch; the one found before may now show
                    // another row.
                    val v = rv.findViewHolderForAdapterPosition(pos) as? VH ?: return@launch
                    val rr = rows.getOrNull(pos) as? ChRow.Chan
                    if (rr?.channel?.id == c.id) {
                        renderEpg(v, progs)
                    }
                }
            }
        }
    }

    internal fun renderEpg(h: VH, progs: List<Xtream.Programme>) {
        val now = System.currentTimeMillis() / 1000
        val cur = progs.firstOrNull { it.isNow(now) }
        val nxt = if (cur == null) {
            // No current programme: next is the first one starting later.
            progs.firstOrNull { it.startTs > now }
        } else {
            // Next is the entry following the current one in the list.
            val idx = progs.indexOf(cur)
            // If the current programme is the last entry, there is no "Next" line.
            progs.getOrNull(idx + 1)
        }
        h.now.text = cur?.title ?: ""
        h.next.text = if (nxt != null) "Next: ${nxt.title}" else ""
        // Requiring stop after start avoids dividing by zero or a negative length.
        if (cur != null && cur.stopTs > cur.startTs) {
            // E.g. start 1000, stop 4600, now 1900: 900 / 3600 = 25%. Clamped to 0..100 in case
            // the clock is outside the programme.
            val pct = (((now - cur.startTs).toDouble() / (cur.stopTs - cur.startTs)) * 100).toInt().coerceIn(0, 100)
            h.bar.progress = pct
        } else {
            h.bar.progress = 0
        }
    }

    override fun getItemCount(): Int = rows.size

    class HeadVH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.plName)
        val count: TextView = v.findViewById(R.id.plCount)
        val chev: ImageView = v.findViewById(R.id.plChevron)
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val logo: ImageView = v.findViewById(R.id.chLogo)
        val num: TextView = v.findViewById(R.id.chNum)
        val name: TextView = v.findViewById(R.id.chName)
        val now: TextView = v.findViewById(R.id.chNow)
        val next: TextView = v.findViewById(R.id.chNext)
        val bar: ProgressBar = v.findViewById(R.id.chBar)
        val fav: TextView = v.findViewById(R.id.chFav)
        val catchup: ImageView = v.findViewById(R.id.chCatchup)
        init {
            // Marquee scrolls the name endlessly while the row is focused.
            name.isSingleLine = true
            name.marqueeRepeatLimit = -1
            v.setOnFocusChangeListener { _, f ->
                name.ellipsize = if (f) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
                // A marquee only scrolls while the TextView is selected.
                name.isSelected = f
            }
        }
    }
}
