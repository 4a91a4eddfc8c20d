/*
 * Shows one movie's details from a playlist server and wires up the play, external-player, trailer
 * and favorite buttons. onCreate reads the playlist and vod ids from the intent and closes the
 * screen if either is missing or the playlist is unknown. A coroutine then authenticates and
 * fetches the vod info off the main thread and passes the result to bindActions. bindActions
 * builds the stream URL and starts a second coroutine that looks up saved progress into resumePos,
 * which the Play click reads.
 */
package io.garvotor.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Xtream movie detail page — cover/backdrop, plot, cast, trailer, fav, play options. */
class DetailActivity : AppCompatActivity() {
    /**
     * Saved position in seconds. It stays 0 until the progress lookup finds more than 5 seconds
     * that is not near the end, so a Play click before that lookup finishes starts from the
     * beginning.
     */
    private var resumePos = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        val pid = intent.getStringExtra("playlist") ?: run { finish(); return }
        val vodId = intent.getStringExtra("vod") ?: run { finish(); return }
        val fallbackName = intent.getStringExtra("name").orEmpty()

        val p = Playlists.load(this).find { it.id == pid } ?: run { finish(); return }
        findViewById<TextView>(R.id.dTitle).text = fallbackName

        // initial focus on Play
        findViewById<Button>(R.id.dPlay).requestFocus()

        lifecycleScope.launch {
            val loaded = App.loaded[p.id]
            // This starts as the cached stream base or the server URL and is replaced inside the
            // IO block right after authenticate. If vodInfo then throws, the base learned from
            // authentication is still kept.
            var learnedBase = loaded?.streamBase ?: p.serverUrl
            val info = withContext(Dispatchers.IO) {
                runCatching {
                    val xt = p.xtream(); xt.authenticate(); learnedBase = xt.streamBase; xt.vodInfo(vodId)
                }.getOrNull()
            }
            // When the fetch fails, the buttons are still bound, using the "mp4" extension, the
            // intent's name and no trailer, poster or meta.
            if (info == null) { bindActions(p, vodId, "mp4", fallbackName, "", learnedBase, "", fallbackName, ""); return@launch }

            findViewById<TextView>(R.id.dTitle).text = info.name.ifBlank { fallbackName }
            // Example: rating "7.5", year "2020", duration "01:52:00" and genre "Drama" give "★
            // 7.5  •  2020  •  01:52:00  •  Drama". A rating of "0" or a duration of "00:00:00" is
            // dropped as empty.
            findViewById<TextView>(R.id.dMeta).text = listOf(
                info.rating.takeIf { it.isNotBlank() && it != "0" }?.let { "★ $it" },
                info.year.takeIf { it.isNotBlank() }, info.duration.takeIf { it.isNotBlank() && it != "00:00:00" },
                info.genre.takeIf { it.isNotBlank() }).filterNotNull().joinToString("  •  ")

            val castTv = findViewById<TextView>(R.id.dCast)
            // trim removes the trailing newline when only the cast is present. The view is hidden
            // when both parts are blank.
            castTv.text = buildString {
                if (info.cast.isNotBlank()) append("Cast:  ${info.cast}\n")
                if (info.director.isNotBlank()) append("Director:  ${info.director}")
            }.trim()
            castTv.visibility = if (castTv.text.isBlank()) View.GONE else View.VISIBLE

            findViewById<TextView>(R.id.dPlot).text = info.plot
            val img = findViewById<ImageView>(R.id.dBackdrop)
            // The header prefers the backdrop, while the poster passed to the player prefers the
            // cover.
            val art = info.backdrop.ifBlank { info.cover }
            if (art.isNotBlank()) img.load(art) { crossfade(true) }

            val title = info.name.ifBlank { fallbackName }
            bindActions(p, vodId, info.ext, title, info.trailer, learnedBase,
                poster = info.cover.ifBlank { info.backdrop },
                barTitle = VodTitle.withYear(info.name.ifBlank { fallbackName }, info.year),
                barMeta = VodTitle.meta(info.duration, info.rating))
        }
    }

    fun bindActions(p: Playlist, vodId: String, ext: String, name: String, trailer: String, base: String,
                    poster: String, barTitle: String, barMeta: String) {
        fun launch(resume: Int) {
            // URLEncoder encodes a space as "+", so user "a b", vod "42" and ext "mkv" give
            // "<base>/movie/a+b/<password>/42.mkv".
            val u = base + "/movie/" + URLEncoder.encode(p.username, "UTF-8") + "/" +
                URLEncoder.encode(p.password, "UTF-8") + "/" + vodId + "." + ext
            startActivity(Intent(this, PlayerActivity::class.java).putExtra("url", u)
                .putExtra("name", barTitle.ifBlank { name })
                .putExtra("w_title", name).putExtra("w_meta", barMeta).putExtra("w_type", "movie")
                .putExtra("w_id", vodId).putExtra("w_poster", poster).putExtra("resume", resume))
        }
        // stream URL for the external player
        fun streamUrl() = base + "/movie/" + URLEncoder.encode(p.username, "UTF-8") + "/" +
            URLEncoder.encode(p.password, "UTF-8") + "/" + vodId + "." + ext

        findViewById<Button>(R.id.dPlay).setOnClickListener {
            // Only a position over 5 seconds triggers the choice between resuming and starting
            // over.
            if (resumePos > 5) showResumeChoice(name, resumePos, { launch(resumePos) }, { launch(0) })
            else launch(0)
        }
        // saved progress? relabel the primary button
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { Watch.resume(this@DetailActivity, "movie", vodId) }
            val play = findViewById<Button>(R.id.dPlay)
            // A zero duration skips the near-end test. With duration 6000 and position 5800, 5800
            // ≥ 5700 counts as finished, so the label stays unchanged.
            if (r != null && r.position > 5 && !(r.duration > 0 && r.position >= r.duration * 0.95)) {
                resumePos = r.position; play.text = "▶ Resume %d:%02d".format(resumePos / 60, resumePos % 60)
            }
        }
        findViewById<Button>(R.id.dExternal).setOnClickListener {
            try {
                // The catch covers the case where no installed app handles a video stream.
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(streamUrl()), "video/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (_: Exception) { Toast.makeText(this, "No external player installed", Toast.LENGTH_SHORT).show() }
        }
        findViewById<Button>(R.id.dTrailer).apply {
            if (trailer.isBlank()) visibility = View.GONE
            else setOnClickListener { openTrailer(trailer) }
        }
        val fav = findViewById<Button>(R.id.dFav)
        // The favorite state is keyed by server URL, vod id and "vod". When it is set, the title
        // gets a star prefix with only its first character colored.
        fun renderFav() {
            val t = findViewById<TextView>(R.id.dTitle)
            val f = Favorites.isFav(p.serverUrl, vodId, "vod")
            fav.text = if (f) "★ Favorited" else "☆ Favorite"
            if (f) {
                val s = SpannableString("★  $name")
                s.setSpan(ForegroundColorSpan(Th.c(0xFFF5C518.toInt())), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                t.text = s
            } else t.text = name
        }
        renderFav()
        fav.setOnClickListener {
            Favorites.toggle(this, p.serverUrl, vodId, name, "vod")
            renderFav()
        }
    }

    private fun openTrailer(t: String) {
        // A value that does not start with "http" is treated as a YouTube video id.
        val url = if (t.startsWith("http")) t else "https://www.youtube.com/watch?v=$t"
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (_: Exception) { Toast.makeText(this, "Can't open trailer", Toast.LENGTH_SHORT).show() }
    }
}
