package io.garvotor.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.garvotor.player.stubs.StandIns
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers for the Movies and Series screens: the stand-in playlists and waiting on the screen. */
internal object VodKit {
    val main = Playlist("pl-main", "Garvotor Main", "http://iptv.example:8080", "anna", "anna-line")
    val plus = Playlist("pl-plus", "Garvotor Plus", "http://iptv2.example:8080", "anna2", "anna2-line")

    /** The stand-ins running afresh, both playlists saved, and the portal login (profile Anna). */
    fun twoPlaylists() {
        StandIns.start(); StandIns.reset()
        val ctx = RuntimeEnvironment.getApplication()
        Playlists.save(ctx, listOf(main, plus))
        portalLogin(ctx)
    }

    /** Runs the main looper and its frames until [done] holds (10 s at most). */
    fun waitUntil(what: String, done: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Texts of the views with [id] under [root], in layout order. */
    fun texts(root: View, id: Int): List<String> =
        if (root.id == id && root is TextView) listOf(root.text.toString())
        else if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it), id) }
        else emptyList()

    /** The list row holding the view with [id] and [text]. */
    fun row(root: View, id: Int, text: String): View {
        fun find(v: View): View? = if (v.id == id && (v as? TextView)?.text?.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var v = find(root) ?: throw AssertionError("no \"$text\" on screen")
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }
}
