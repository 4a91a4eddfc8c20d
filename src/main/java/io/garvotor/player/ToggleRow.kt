/*
 * Wires a settings row so clicking anywhere on it flips its switch, which then updates an optional
 * On/Off label and reports the new state.
 */
package io.garvotor.player

import android.graphics.Color
import android.view.View
import android.widget.Switch
import android.widget.TextView

object ToggleRow {
    fun bind(row: View, sw: Switch, state: TextView?, checked: Boolean, onChange: (Boolean) -> Unit) {
        // Focus and clicks go to the row instead.
        sw.isFocusable = false
        sw.isClickable = false
        // Detaching the listener first keeps setting the initial state from firing onChange.
        sw.setOnCheckedChangeListener(null)
        sw.isChecked = checked
        render(state, checked)
        sw.setOnCheckedChangeListener { _, on -> render(state, on); onChange(on) }
        row.isFocusable = true
        row.isClickable = true
        row.setOnClickListener { sw.toggle() }
    }

    fun render(state: TextView?, on: Boolean) {
        if (state == null) return
        state.text = if (on) "On" else "Off"
        state.setTextColor(Th.c(if (on) Color.WHITE else 0xFFB4BDCB.toInt()))
        state.setThemedBackground(if (on) R.drawable.toggle_pill_on else R.drawable.toggle_pill_off)
    }
}
