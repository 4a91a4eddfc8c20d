/*
 * Binds a fixed list of playlists into rows with name, username, an expiry line looked up by
 * playlist id, an on/off toggle and a remove button. User actions are passed back unchanged to the
 * two callbacks, so the adapter never changes the list itself.
 */
package io.garvotor.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The caller owns items and must rebind or swap the adapter after any change reported through
 * onToggle or onRemove.
 */
class PlaylistAdapter(
    private val items: List<Playlist>,
    private val expiry: Map<String, String>,
    private val onToggle: (Playlist, Boolean) -> Unit,
    private val onRemove: (Playlist) -> Unit,
) : RecyclerView.Adapter<PlaylistAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.plName)
        val sub: TextView = v.findViewById(R.id.plSub)
        val exp: TextView = v.findViewById(R.id.plExp)
        val toggle: Switch = v.findViewById(R.id.plToggle)
        val state: TextView = v.findViewById(R.id.plState)
        val remove: ImageButton = v.findViewById(R.id.plRemove)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.row_playlist_manage, parent, false))

    override fun onBindViewHolder(h: VH, i: Int) {
        val p = items[i]
        h.name.text = p.serverName
        h.sub.text = p.username
        // A playlist with no entry in expiry shows an empty text.
        h.exp.text = expiry[p.id] ?: ""
        // The closure captures this row's playlist, so a toggle reports which playlist changed and
        // its new state.
        ToggleRow.bind(h.itemView.findViewById(R.id.plToggleArea), h.toggle, h.state, p.enabled) { on -> onToggle(p, on) }
        h.remove.setOnClickListener { onRemove(p) }
    }

    override fun getItemCount() = items.size
}
