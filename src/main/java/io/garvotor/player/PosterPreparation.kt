package io.garvotor.player

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.imageLoader
import coil.memory.MemoryCache
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Prefetches thumbnails for items just outside the visible ones into the loader's memory cache,
 * with at most two loads at a time.
 */
class PosterPreparation(
    private val grid: RecyclerView,
) {
    private val loader = grid.context.imageLoader
    private val width = grid.context.posterWidth()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val running = LinkedHashMap<String, Job>()
    private val attempted = LinkedHashSet<String>()
    private var pending = ArrayDeque<String>()
    private var source: RecyclerView.Adapter<*>? = null
    private var anchor = -1
    private var columns = -1
    private var lastAttached = -1
    private var firstAttached = -1
    private var towardEnd = true
    private var scheduled = false
    private var closed = false

    private val update = Runnable {
        // Cleared before refresh so that refresh can schedule another frame.
        scheduled = false
        refresh()
    }

    fun schedule() {
        // Repeated calls within one frame collapse into a single refresh.
        if (closed || scheduled) return
        scheduled = true
        grid.postOnAnimation(update)
    }

    private fun refresh() {
        if (closed || !grid.isAttachedToWindow) return
        val adapter = grid.adapter ?: return
        val posters = adapter as? PosterSource ?: return
        val lm = grid.layoutManager as? GridLayoutManager ?: return
        if (adapter.itemCount == 0) return
        // Children are not laid out yet; try again on the next frame.
        if (grid.childCount == 0) {
            schedule()
            return
        }

        val first = lm.findFirstVisibleItemPosition().coerceAtLeast(0)
        // Key the refresh to the visible row, not the item, so moving within a
        // row does not re-plan the window.
        val row = first / lm.spanCount
        // Children without an adapter position report -1 and are dropped.
        val visibleRange = (0 until grid.childCount).map { index ->
            grid.getChildAdapterPosition(grid.getChildAt(index))
        }.filter { it >= 0 }
        if (visibleRange.isEmpty()) return
        val rangeStart = visibleRange.min()
        val rangeEnd = visibleRange.max()
        // Nothing changed since the last plan.
        if (source === adapter && row == anchor && columns == lm.spanCount &&
            rangeStart == firstAttached && rangeEnd == lastAttached
        ) return
        // Direction changes only when the row changes. Before any row change it assumes scrolling
        // toward the end.
        if (anchor >= 0 && row != anchor) towardEnd = row > anchor

        if (source !== adapter) {
            // A new adapter starts with a fresh attempt history.
            attempted.clear()
        }
        source = adapter
        anchor = row
        columns = lm.spanCount
        lastAttached = rangeEnd
        firstAttached = rangeStart

        // Bound the prepared window by a 16 MiB bitmap budget; most of it goes
        // in the direction of scrolling.
        val byteBudget = 16 * 1024 * 1024
        // For example, width 242 gives 242×363×4 = 351,384 bytes, so 47 items fit. With 3 columns,
        // ahead = min(18, 37) = 18 and behind = min(6, 29) = 6.
        val bytesPerImage = width * (width * 3 / 2) * 4
        // Never fewer than three rows, even for large thumbnails.
        val itemCapacity = (byteBudget / bytesPerImage).coerceAtLeast(columns * 3)
        val ahead = minOf(columns * 6, itemCapacity * 4 / 5)
        val behind = minOf(columns * 2, itemCapacity - ahead)
        val end = (rangeEnd + 1 + if (towardEnd) ahead else behind)
            .coerceAtMost(adapter.itemCount)
        val start = (rangeStart - if (towardEnd) behind else ahead)
            .coerceAtLeast(0)

        // Fill the direction of motion first, then the behind margin.
        val ordered = if (towardEnd) {
            (rangeEnd + 1 until end) + (start until rangeStart).reversed()
        } else {
            (start until rangeStart).reversed() + (rangeEnd + 1 until end)
        }
        // distinct keeps the first occurrence, so nearer items load first.
        val desired = ordered.map(posters::posterUrl)
            .filter { it.isNotBlank() }
            .distinct()
        val desiredSet = desired.toHashSet()
        // Forget attempts that left the window so they can be tried again on return.
        attempted.retainAll(desiredSet)
        // Skip URLs already loading, already tried, or already in the memory cache.
        pending = ArrayDeque(desired.filter { url ->
            url !in running && url !in attempted &&
                loader.memoryCache?.get(MemoryCache.Key(posterKey(url, width))) == null
        })
        pump()
    }

    private fun pump() {
        while (!closed && running.size < 2 && pending.isNotEmpty()) {
            val url = pending.removeFirst()
            // Mark as attempted up front so a failed load is not retried while it
            // stays in the window.
            attempted += url
            // A lazy start puts the job in running before its body runs. Under Main.immediate a
            // quick finish would otherwise remove the URL first and leave a stale entry.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    val request = ImageRequest.Builder(grid.context)
                        .thumbnail(url, width)
                        .build()
                    loader.execute(request)
                } finally {
                    running.remove(url)
                    // Every finish, including failure or cancellation, frees a slot for the next
                    // URL.
                    pump()
                }
            }
            running[url] = job
            job.start()
        }
    }

    fun close() {
        // closed is never reset, so a closed instance schedules and loads nothing more.
        closed = true
        grid.removeCallbacks(update)
        pending.clear()
        scope.cancel()
        running.clear()
    }
}
