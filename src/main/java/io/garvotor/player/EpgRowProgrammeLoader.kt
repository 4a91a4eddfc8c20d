package io.garvotor.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun EpgActivity.loadRowProgrammes(adapter: EpgActivity.EpgRowAdapter, h: EpgActivity.EpgRowAdapter.VH, ch: Xtream.Channel, pos: Int) {
        // The playlist is taken once, so a switch during the fetch can't file this result under the new one.
        val pl = playlist
        val loaded = App.loaded[pl.id]
        // Full-day listing for this one channel, cached per playlist and channel.
        val progs = withContext(Dispatchers.IO) {
            val server = loaded?.streamBase ?: pl.serverUrl
            Epg.fetch(pl, server, listOf(ch.id), full = true)[ch.id] ?: emptyList()
        }
        // An empty result is cached too, so a failed fetch is stored as no programmes.
        epgCache["${pl.id}|${ch.id}"] = progs
        // The holder may have been rebound during the fetch. Draw only if it still shows pos.
        if (h.bindingAdapterPosition == pos) adapter.layoutBlocks(h, ch, progs)
    }
