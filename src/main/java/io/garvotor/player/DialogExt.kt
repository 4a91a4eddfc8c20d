package io.garvotor.player

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.appcompat.app.AlertDialog

/** Resume-or-start-over chooser; Resume has focus when the dialog is shown. */
fun Activity.showResumeChoice(title: String, resumeSecs: Int, onResume: () -> Unit, onStartOver: () -> Unit) {
    val v = layoutInflater.inflate(R.layout.dialog_resume, null)
    v.findViewById<android.widget.TextView>(R.id.rTitle).text = title
    val resume = v.findViewById<android.widget.TextView>(R.id.rResume)
    val start = v.findViewById<android.widget.TextView>(R.id.rStart)
    // For example, 125 seconds reads as "Resume 2:05".
    resume.text = "▶  Resume %d:%02d".format(resumeSecs / 60, resumeSecs % 60)
    start.text = "↺  Start over"
    // Explicit Up/Down so both buttons are reachable with the D-pad.
    resume.nextFocusDownId = R.id.rStart
    start.nextFocusUpId = R.id.rResume
    val d = AlertDialog.Builder(this).setView(v).create()
    // Transparent window so only the inflated layout's own background shows.
    d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    // Dismiss first so the callback runs with the dialog already closed.
    resume.setOnClickListener { d.dismiss(); onResume() }
    start.setOnClickListener { d.dismiss(); onStartOver() }
    // Focus is requested once shown, when the views are attached and can take it.
    d.setOnShowListener { resume.requestFocus() }
    d.show()
}

// Shows the dialog with blue buttons. [focusPositive] puts D-pad focus on the confirm button.
fun AlertDialog.Builder.showBlue(focusPositive: Boolean = false): AlertDialog {
    val d = create()
    // Recolor the buttons once the dialog is shown.
    d.setOnShowListener {
        val blue = Th.c(Color.parseColor("#3B82F6"))
        intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .forEach { d.getButton(it)?.setTextColor(blue) }
        if (focusPositive) d.getButton(DialogInterface.BUTTON_POSITIVE)?.requestFocus()
    }
    d.show()
    return d
}
