package io.garvotor.player

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.net.URLEncoder

/**
 * Multiview: up to four live channels in a 2×2 mosaic, each cell its own player. Only the focused
 * cell is heard; OK opens it full screen, BACK closes the mosaic.
 */
class MultiviewActivity : AppCompatActivity() {

    private val players = ArrayList<ExoPlayer>()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // The lineup Live TV left for zapping, else the first enabled playlist's loaded channels.
        var urls = App.zapUrls.orEmpty()
        var names = App.zapNames.orEmpty()
        if (urls.isEmpty()) {
            val p = Playlists.load(this).firstOrNull { it.enabled }
            val data = p?.let { App.loaded[it.id] }
            if (p != null && data != null) {
                val chans = data.channelsByCat.values.flatten().distinctBy { it.id }
                val u = URLEncoder.encode(p.username, "UTF-8")
                val pw = URLEncoder.encode(p.password, "UTF-8")
                urls = chans.map { "${data.streamBase}/live/$u/$pw/${it.id}.ts" }
                names = chans.map { it.name }
            }
        }
        if (urls.isEmpty()) {
            Toast.makeText(this, "No channels loaded — open Live TV first", Toast.LENGTH_LONG).show()
            finish(); return
        }
        val d = resources.displayMetrics.density
        val grid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK) }
        for (i in 0 until minOf(4, urls.size)) {
            if (i % 2 == 0) grid.addView(LinearLayout(this), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            val player = ExoPlayer.Builder(this).build().apply {
                setMediaItem(MediaItem.fromUri(urls[i])); volume = 0f; playWhenReady = true
            }
            players += player
            val cell = FrameLayout(this).apply {
                setBackgroundResource(R.drawable.mv_cell_bg)
                setPadding((4 * d).toInt(), (4 * d).toInt(), (4 * d).toInt(), (4 * d).toInt())
                isFocusable = true; isClickable = true
                addView(PlayerView(context).apply {
                    useController = false; this.player = player
                    isFocusable = false; descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                })
                addView(TextView(context).apply {
                    text = names.getOrElse(i) { "" }; setTextColor(Color.WHITE); textSize = 14f
                    setBackgroundColor(0x99000000.toInt()); setPadding((8 * d).toInt(), (4 * d).toInt(), (8 * d).toInt(), (4 * d).toInt())
                }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))
                // The focused cell is heard; the others play muted.
                setOnFocusChangeListener { _, f -> if (f) players.forEachIndexed { j, p -> p.volume = if (j == i) 1f else 0f } }
                // OK opens the cell's channel full screen.
                setOnClickListener {
                    startActivity(Intent(this@MultiviewActivity, PlayerActivity::class.java)
                        .putExtra("url", urls[i]).putExtra("name", names.getOrElse(i) { "" })
                        .putExtra("live", true).putExtra("zap_index", i)
                        .putExtra("w_type", "live").putExtra("w_id", urls[i].substringAfterLast('/').substringBefore('.')))
                }
            }
            (grid.getChildAt(grid.childCount - 1) as LinearLayout)
                .addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        setContentView(grid)
        grid.post { (grid.getChildAt(0) as? ViewGroup)?.getChildAt(0)?.requestFocus() }
    }

    // Streams run only while the mosaic is on screen, so a full-screen channel isn't one of five.
    override fun onStart() { super.onStart(); players.forEach { it.prepare(); it.play() } }
    override fun onStop() { super.onStop(); players.forEach { it.stop() } }
    override fun onDestroy() { super.onDestroy(); players.forEach { it.release() }; players.clear() }
}
