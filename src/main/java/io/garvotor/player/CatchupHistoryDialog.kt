/*
 * Shows a side dialog listing a channel's past programmes for remote-control navigation, which the
 * caller drives through loading(), failed() and loaded(). Those three methods switch between a
 * status line, a Retry button and the programme list, and they use views created in onCreate, so
 * the dialog must be created before any of them is called. Choosing a row calls replay with that
 * programme, the Watch live button calls live, and Retry calls retry. The date picker groups the
 * current rows by day and moves focus to the first row of the chosen day. D-pad left jumps to the
 * date button and right closes the dialog.
 */
package io.garvotor.player

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CatchupHistoryDialog(
    ctx: Context,
    private val channel: String,
    private val replay: (Xtream.Programme) -> Unit,
    private val live: () -> Unit,
    private val retry: () -> Unit
) : Dialog(ctx) {
    private val density = ctx.resources.displayMetrics.density
    /**
     * Converts dp to pixels, truncating toward zero; at density 2.0, dp(20) gives 40.
     */
    private fun dp(n: Int) = (n * density).toInt()
    private lateinit var list: RecyclerView
    private lateinit var status: TextView
    private lateinit var again: Button
    private lateinit var date: Button
    private var dateDialog: AlertDialog? = null
    /**
     * The adapter, the date picker and the key handling all read this list, and loaded() replaces
     * it as a whole.
     */
    private var rows: List<Xtream.Programme> = emptyList()
    private val dayFormat = SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
    /**
     * If the colour lookup throws, a fixed opaque colour is used so the dialog still opens.
     */
    private val accent = try { Th.color(ctx, R.color.accent) } catch (e: Throwable) { 0xff00ffff.toInt() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView below, because the window feature cannot be requested
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(18))
            setBackgroundColor(0xff0f1620.toInt())
            addView(label("Catch-up", 24f))
            addView(label(channel, 17f).apply { maxLines = 2 })
            addView(label("↑ Older  ·  ← Date  ·  OK Play  ·  Back Close", 12f).apply {
                setPadding(0, dp(8), 0, dp(10)); setTextColor(0xffb9c4d1.toInt())
            })
        }
        val actions = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        date = Button(context).apply {
            // Starts disabled because chooseDate works from rows; loaded() enables it only when
            // rows is not empty.
            text = "Choose date"; isEnabled = false; setOnClickListener { chooseDate() }
        }
        val live = Button(context).apply { text = "Watch live"; setOnClickListener { this@CatchupHistoryDialog.live() } }
        actions.addView(date, LinearLayout.LayoutParams(0, dp(48), 1f))
        actions.addView(live, LinearLayout.LayoutParams(0, dp(48), 1f))
        body.addView(actions)
        status = label("Loading past programmes…", 16f).apply { setPadding(0, dp(18), 0, dp(18)) }
        body.addView(status)
        again = Button(context).apply {
            text = "Retry"; visibility = View.GONE
            setOnClickListener { this@CatchupHistoryDialog.retry() }
        }
        body.addView(again)
        list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            itemAnimator = null; descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            setHasFixedSize(true)
        }
        // A height of 0 with weight 1 lets the list take whatever vertical space the header,
        // buttons and status leave.
        body.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(body)
        window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.15f); setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
            // The width is the smaller of 480dp and 90% of the screen; at 1920px wide and density
            // 2.0 that is min(960, 1728) = 960px.
            setLayout(minOf(dp(480), (context.resources.displayMetrics.widthPixels * 0.9).toInt()), ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Child 1 of actions is the Watch live button, so it holds focus until rows arrive.
        actions.getChildAt(1).requestFocus()
    }

    private fun label(text: String, size: Float) = TextView(context).apply {
        this.text = text; textSize = size; setTextColor(0xffffffff.toInt())
    }
    fun loading() { status.text = "Loading past programmes…"; status.visibility = View.VISIBLE; again.visibility = View.GONE; date.isEnabled = false }
    fun failed() {
        status.text = "Could not load past programmes. Please try again."
        status.visibility = View.VISIBLE; again.visibility = View.VISIBLE; again.requestFocus()
    }
    /**
     * A new adapter is set on every call. The empty-list text is always written, but it only shows
     * when there are no rows.
     */
    fun loaded(programmes: List<Xtream.Programme>, position: Long) {
        rows = programmes; again.visibility = View.GONE; date.isEnabled = rows.isNotEmpty()
        status.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        status.text = "No past programmes are available for this channel."
        list.adapter = Shows()
        if (rows.isNotEmpty()) focusRow(CatchupHistory.initial(rows, position))
    }
    /**
     * Scrolls the row to 150dp below the top, but its view holder exists only after the next
     * layout pass. A one-shot listener therefore removes itself and then focuses the row, and
     * requestLayout forces that pass. If no holder is found, focus stays where it was.
     */
    private fun focusRow(index: Int) {
        (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, dp(150))
        list.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                list.removeOnLayoutChangeListener(this)
                list.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
            }
        })
        list.requestLayout()
    }
    private fun chooseDate() {
        val days = LinkedHashMap<String, MutableList<Int>>()
        // Day labels map to row indices in the order each day first appears. startTs is in
        // seconds, so it is multiplied by 1000 for Date.
        rows.indices.forEach { index -> days.getOrPut(dayFormat.format(Date(rows[index].startTs * 1000))) { mutableListOf() }.add(index) }
        // The labels are listed in reverse order of first appearance, and picking one focuses the
        // lowest row index of that day.
        val labels = days.keys.toList().asReversed()
        dateDialog = AlertDialog.Builder(context).setTitle("Choose date")
            .setItems(labels.toTypedArray()) { _, index -> focusRow(days.getValue(labels[index]).first()) }
            .setNegativeButton("Cancel", null).create().also { it.show() }
    }
    /**
     * Closes the nested date picker as well, so it is not left on screen after this dialog goes.
     */
    override fun dismiss() { dateDialog?.dismiss(); dateDialog = null; super.dismiss() }
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While rows exist, both the down and up events of a left press are consumed. Focus moves
        // only on an up event that was not canceled, so each press acts once. With no rows, the
        // key passes through.
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && rows.isNotEmpty()) {
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) date.requestFocus()
            return true
        }
        return super.dispatchKeyEvent(event)
    }
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Right closes the whole dialog when the key is released.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { dismiss(); return true }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Reads rows directly, so it always reflects the list that loaded() last set.
     */
    private inner class Shows : RecyclerView.Adapter<ShowHolder>() {
        override fun getItemCount() = rows.size
        override fun onCreateViewHolder(parent: ViewGroup, type: Int): ShowHolder {
            val text = TextView(context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(84))
                setPadding(dp(12), dp(10), dp(12), dp(10)); textSize = 15f; maxLines = 3
                isFocusable = true; isClickable = true; setTextColor(0xffffffff.toInt())
                // Rebuilds the rounded background on every focus change: the accent fill with
                // black text when focused, the dark fill with white text otherwise.
                setOnFocusChangeListener { view, focused ->
                    view.background = GradientDrawable().apply {
                        cornerRadius = dp(6).toFloat(); setColor(if (focused) accent else 0xff1d2938.toInt())
                    }
                    setTextColor(if (focused) 0xff000000.toInt() else 0xffffffff.toInt())
                }
                background = GradientDrawable().apply { cornerRadius = dp(6).toFloat(); setColor(0xff1d2938.toInt()) }
            }
            return ShowHolder(text)
        }
        override fun onBindViewHolder(holder: ShowHolder, pos: Int) {
            val show = rows[pos]
            val start = Date(show.startTs * 1000); val end = Date(show.stopTs * 1000)
            holder.text.text = buildString {
                append(dayFormat.format(start)).append("  ·  ")
                append(timeFormat.format(start)).append(" – ").append(timeFormat.format(end)).append('\n')
                append(show.title.ifBlank { "Untitled programme" })
            }
            // The click and key listeners are set again on every bind because holders are
            // recycled; each bind captures its own programme.
            holder.text.setOnClickListener { replay(show) }
            holder.text.setOnKeyListener { _, code, event ->
                when {
                    // Consuming down on the last row keeps focus from leaving the bottom of the
                    // list.
                    code == KeyEvent.KEYCODE_DPAD_DOWN && holder.bindingAdapterPosition == rows.lastIndex -> true
                    code == KeyEvent.KEYCODE_DPAD_UP && holder.bindingAdapterPosition == 0 -> {
                        // On the first row, up moves focus to the date button on key-down only,
                        // but both events are consumed so the list does not also move focus.
                        if (event.action == KeyEvent.ACTION_DOWN) date.requestFocus(); true
                    }
                    else -> false
                }
            }
        }
    }
    private class ShowHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
