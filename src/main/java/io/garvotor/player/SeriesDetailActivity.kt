/*
 * Shows one series from a saved playlist and starts playback of its episodes. onCreate reads the
 * playlist and series ids from the intent, then authenticates on an IO thread, which records the
 * stream base, and fetches the series details. It fills the header, favorite button and season
 * rows, and stores the cover, name, year, rating and seasons for later playback. An episode tap,
 * or an auto_ep intent on first creation, turns the flattened episode list into a queue of up to
 * 60 stream URLs with matching names and metadata for PlayerActivity.
 */
package io.garvotor.player

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesDetailActivity : AppCompatActivity() {
    private lateinit var playlist: Playlist
    private var seriesId = ""
    /** Stream base learned at login, else the login host. */
    private var learnedBase = ""
    /**
     * Cover, name, year and rating stay empty until the details load, and playFrom reads them when
     * it builds the queue.
     */
    private var seriesCover = ""
    private var seriesName = ""
    private var seriesYear = ""
    private var seriesRating = ""
    /** Loaded seasons, each with its episodes. */
    private var seasonsLoaded: List<Pair<Int, List<Xtream.EpisodeX>>> = emptyList()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_series_detail)

        // finish() returns Unit, so a missing extra closes the activity and leaves onCreate at
        // once.
        val pid = intent.getStringExtra("playlist") ?: return finish()
        seriesId = intent.getStringExtra("series") ?: return finish()
        val title = intent.getStringExtra("name") ?: ""
        playlist = Playlists.load(this).firstOrNull { it.id == pid } ?: return finish()
        findViewById<TextView>(R.id.dTitle).text = title

        val seasonList = findViewById<RecyclerView>(R.id.seasonList)
        seasonList.layoutManager = LinearLayoutManager(this)
        // Gives playFrom a base before the network call, which later replaces it with the
        // authenticated client's streamBase.
        learnedBase = App.loaded[playlist.id]?.streamBase ?: playlist.serverUrl

        lifecycleScope.launch {
            val det = withContext(Dispatchers.IO) {
                // Any exception during authentication or the detail fetch becomes null, so it
                // falls into the "No details" path.
                runCatching {
                    playlist.xtream().also { it.authenticate() }.also {
                        learnedBase = it.streamBase
                    }.seriesDetail(seriesId)
                }.getOrNull()
            }
            if (det == null) {
                Toast.makeText(this@SeriesDetailActivity, "No details",
                    Toast.LENGTH_SHORT).show(); finish(); return@launch
            }
            findViewById<TextView>(R.id.dTitle).text = det.name.ifBlank { title }
            // Empty parts are dropped and a rating of "0" is hidden; rating "7.5", year "2019",
            // one season and genre "Drama" give "★ 7.5  •  2019  •  1 season  •  Drama".
            findViewById<TextView>(R.id.dMeta).text = listOfNotNull(
                det.rating.takeIf { it.isNotBlank() && it != "0" }?.let { "★ $it" },
                det.year.takeIf { it.isNotBlank() },
                det.seasons.size.takeIf { it > 0 }?.let { "$it season${if (it == 1) "" else "s"}" },
                det.genre.takeIf { it.isNotBlank() },
            ).joinToString("  •  ")
            findViewById<TextView>(R.id.dCast).apply {
                text = if (det.cast.isBlank()) "" else "Cast:  ${det.cast}"
                visibility = if (det.cast.isBlank()) View.GONE else View.VISIBLE
            }
            findViewById<TextView>(R.id.dPlot).text = det.plot
            // The backdrop falls back to the cover here, while the stored cover below falls back
            // to the backdrop.
            val backdrop = det.backdrop.ifBlank { det.cover }
            if (backdrop.isNotBlank())
                findViewById<ImageView>(R.id.dBackdrop).load(backdrop) { crossfade(true) }
            seriesCover = det.cover.ifBlank { det.backdrop }
            seriesName = det.name.ifBlank { title }
            seriesYear = det.year
            seriesRating = det.rating
            seasonsLoaded = det.seasons

            // The favorite is keyed by server URL, series id and "series", and render re-reads
            // that state after each toggle.
            findViewById<Button>(R.id.dFav).apply {
                fun render() { text = if (Favorites.isFav(playlist.serverUrl, seriesId, "series"))
                    "★ Favorited" else "☆ Favorite" }
                render()
                setOnClickListener {
                    Favorites.toggle(this@SeriesDetailActivity, playlist.serverUrl,
                        seriesId, det.name.ifBlank { title }, "series")
                    render()
                }
            }

            // The callback gets a season's own list and position, and playEpisode then finds that
            // episode again in the flattened list.
            seasonList.adapter = SeasonAdapter(det.seasons) { eps, idx ->
                playEpisode(eps[idx])
            }

            // Auto-resume or auto-next an episode requested by the intent.
            if (b == null) {
                // This block runs only when no saved state exists, so a recreated activity does
                // not start playback again.
                val autoEp = intent.getStringExtra("auto_ep") ?: ""
                if (autoEp.isNotBlank()) {
                    val flat = allEpisodes()
                    val idx = flat.indexOfFirst { it.id == autoEp }
                    if (idx >= 0) {
                        // auto_next plays the episode after auto_ep in flattened order, which can
                        // cross into the next season, and the last episode shows a toast;
                        // otherwise it replays auto_ep at the resume position.
                        if (intent.getBooleanExtra("auto_next", false)) {
                            val nxt = flat.getOrNull(idx + 1)
                            if (nxt != null) playEpisode(nxt) else
                                Toast.makeText(this@SeriesDetailActivity,
                                    "You're all caught up on this show",
                                    Toast.LENGTH_LONG).show()
                        } else playEpisode(flat[idx], intent.getIntExtra("resume", 0))
                    }
                }
            }
        }
    }

    /**
     * Keeps the season order and then the episode order as the details returned them.
     */
    private fun allEpisodes() = seasonsLoaded.flatMap { it.second }

    /** Plays the episodes from the given one onward as a queue in the player. */
    private fun playEpisode(start: Xtream.EpisodeX, resume: Int = 0) {
        val flat = allEpisodes()
        // An id that is not found gives -1, which is raised to 0, so the queue then starts at the
        // first episode.
        val from = flat.indexOfFirst { it.id == start.id }.coerceAtLeast(0)
        playFrom(flat, from, resume)
    }

    private fun playFrom(flat: List<Xtream.EpisodeX>, from: Int, resume: Int) {
        val base = learnedBase.ifBlank {
            App.loaded[playlist.id]?.streamBase ?: playlist.serverUrl
        }
        // Credentials are encoded because they become path segments of each stream URL.
        val u = URLEncoder.encode(playlist.username, "UTF-8")
        val pw = URLEncoder.encode(playlist.password, "UTF-8")
        val urls = ArrayList<String>()
        val nms = ArrayList<String>()
        val metas = ArrayList<String>()
        // The three lists stay aligned by index; with 100 episodes, from 10 queues episodes 10 to
        // 69, and from 50 queues the last 50.
        flat.subList(from.coerceIn(0, flat.size), flat.size).take(60).forEach { e ->
            urls += "$base/series/$u/$pw/${e.id}.${e.ext}"
            nms += VodTitle.series(seriesName, seriesYear, e.season, e.num, e.title)
            metas += VodTitle.meta(e.duration, e.rating.ifBlank { seriesRating })
        }
        // With no episodes nothing is launched, so below this line flat has at least one item and
        // size - 1 is a valid index.
        if (urls.isEmpty()) return
        val startEp = flat.getOrNull(from.coerceIn(0, flat.size - 1))
        // The url and name extras repeat the first queue item, and the w_ extras carry the series
        // id, the starting episode id, the title and the poster.
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("url", urls.first()).putExtra("name", nms.first())
            .putStringArrayListExtra("playlist_urls", urls)
            .putStringArrayListExtra("playlist_names", nms)
            .putStringArrayListExtra("playlist_metas", metas)
            .putExtra("w_type", "series").putExtra("w_id", seriesId)
            .putExtra("w_ep", startEp?.id ?: "").putExtra("w_title", seriesName)
            .putExtra("w_poster", seriesCover).putExtra("resume", resume))
    }

    inner class SeasonAdapter(
        val seasons: List<Pair<Int, List<Xtream.EpisodeX>>>,
        val onPlay: (List<Xtream.EpisodeX>, Int) -> Unit,
    ) : RecyclerView.Adapter<SeasonAdapter.VH>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            VH(LayoutInflater.from(p.context).inflate(R.layout.row_season, p, false))
        override fun onBindViewHolder(h: VH, i: Int) {
            val (num, eps) = seasons[i]
            h.label.text = "Season $num"
            // Every bind sets a new layout manager and episode adapter, so a recycled row shows
            // its new season's episodes.
            h.strip.layoutManager = LinearLayoutManager(
                this@SeriesDetailActivity, LinearLayoutManager.HORIZONTAL, false)
            h.strip.adapter = EpisodeAdapter(eps, onPlay)
        }
        override fun getItemCount() = seasons.size
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val label: TextView = v.findViewById(R.id.seasonLabel)
            val strip: RecyclerView = v.findViewById(R.id.episodeStrip)
        }
    }

    inner class EpisodeAdapter(
        val eps: List<Xtream.EpisodeX>,
        val onPlay: (List<Xtream.EpisodeX>, Int) -> Unit,
    ) : RecyclerView.Adapter<EpisodeAdapter.VH>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            VH(LayoutInflater.from(p.context).inflate(R.layout.cell_episode, p, false))
        override fun onBindViewHolder(h: VH, i: Int) {
            val e = eps[i]
            // Episode 3 titled "Pilot" shows as "E3. Pilot".
            h.title.text = "E${e.num}. ${e.title}"
            // Clearing the drawable keeps a recycled cell from keeping the earlier episode's
            // image.
            if (e.icon.isNotBlank()) h.thumb.load(e.icon) { crossfade(true) }
            else h.thumb.setImageDrawable(null)
            // Passes the season's list and this position, not a flat index.
            h.itemView.setOnClickListener { onPlay(eps, i) }
        }
        override fun getItemCount() = eps.size
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val thumb: ImageView = v.findViewById(R.id.epThumb)
            val title: TextView = v.findViewById(R.id.epTitle)
        }
    }
}
