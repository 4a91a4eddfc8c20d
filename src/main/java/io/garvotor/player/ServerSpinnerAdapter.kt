package io.garvotor.player

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView

/**
 * Server-list adapter that tints entries to the active theme, both the closed row and the
 * open list.
 */
class ServerSpinnerAdapter(ctx: Context, items: List<String>) :
    ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): TextView {
        val tv = super.getView(position, convertView, parent) as TextView
        tv.setTextColor(Th.c(0xFFF1F5F9.toInt()))
        // Copy the username field's px text size when it is found and non-zero.
        val ref = parent.rootView.findViewById<EditText>(R.id.username)
        if (ref != null && ref.textSize > 0f) tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ref.textSize)
        // 16dp horizontal inset.
        val pad = (16 * tv.resources.displayMetrics.density).toInt()
        tv.setPadding(pad, 0, pad, 0)
        return tv
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): TextView {
        val tv = super.getDropDownView(position, convertView, parent) as TextView
        tv.setTextColor(Th.c(0xFFF1F5F9.toInt()))
        tv.setPadding(28, 28, 28, 28)
        return tv
    }
}
