package io.garvotor.player

import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Switches the guide to [p] and calls [onDone] once the grid is rebuilt. */
suspend fun EpgActivity.switchPlaylist(p: Playlist, onDone: () -> Unit) {
        // Load this server's channels first; only switch once we actually have
        // them. App.loaded only holds servers opened in this session, so fall
        // back to ChannelCache before failing.
        var loaded = App.loaded[p.id]
        if (loaded == null) {
            loaded = withContext(Dispatchers.IO) { ChannelCache.load(this@switchPlaylist, p) }
                ?.also { App.loaded[p.id] = it }
        }
        // No guide state has changed yet, so the current playlist stays intact when loading fails.
        if (loaded == null) {
            Toast.makeText(this, "${p.serverName} guide isn't loaded yet — open it in Live TV first.", Toast.LENGTH_SHORT).show()
            return
        }
        playlist = p
        byCat = loaded.channelsByCat
        allChans = byCat.values.flatten()
        cats = loaded.categories
        chans = allChans
        selRail = null
        lastRow = -1
        railSource = { allChans }
        // Clear any pending search; the search box may not have been created yet.
        val box = try { search } catch (e: UninitializedPropertyAccessException) { null }
        if (box != null && box.text.isNotEmpty()) {
            // Queued search callbacks are cancelled before the box is cleared, so none run against
            // the new channel list.
            searchDelay.removeCallbacksAndMessages(null)
            lastQuery = ""
            box.setText("")
        }
        buildCatRail(null, false)
        // Only the time header stays synced. Scrollers registered by old rows are dropped.
        syncers.clear(); syncers.add(timeHeader)
        rows.adapter = EpgRowAdapter() // fresh adapter; prefetch cache is keyed by playlist+channel
        // The scroll waits for the new adapter's first layout, because before it there are no rows
        // to scroll.
        rows.viewTreeObserver.addOnGlobalLayoutListener(ScrollToNowOnLayout(this))
        onDone()
    }
