package io.garvotor.player

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.EditText

/** Key/focus diagnostic logger. Logs the key, action, device, and the focused
 *  view via Diag, so what was pressed and where focus was can be matched up. */
object KeyDiag {
    // Diagnostics switch; currently off.
    private val on: Boolean get() = false

    // D-pad keys are left out (they would drown the useful ones).
    private val quiet = setOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT)

    /**
     * Returns "none" when nothing has focus. A view with no resource id makes the lookup throw, so
     * its class name is used instead.
     */
    private fun focusName(a: Activity): String {
        val v = a.currentFocus ?: return "none"
        return try { a.resources.getResourceEntryName(v.id) } catch (e: Exception) { v.javaClass.simpleName }
    }

    fun log(a: Activity, screen: String, what: String) {
        // Every public entry point checks this switch first, so nothing is built or logged while
        // it is off.
        if (!on) return
        Diag.event(a.applicationContext, "INFO", "keys", "$screen · $what · focus=${focusName(a)}")
    }

    /** Logs a key event. */
    fun key(a: Activity, screen: String, e: KeyEvent) {
        if (!on) return
        if (e.keyCode in quiet) return
        if (e.repeatCount > 0) return // ignore auto-repeat noise
        // Actions other than down and up are shown by number, e.g. ACTION_MULTIPLE prints "act2".
        val act = when (e.action) { KeyEvent.ACTION_DOWN -> "down"; KeyEvent.ACTION_UP -> "up"; else -> "act${e.action}" }
        // Source is printed in hex because it is a bitmask of input classes. CANCELED marks an
        // event whose action should not run.
        log(a, screen, "key ${KeyEvent.keyCodeToString(e.keyCode)} $act src=0x${Integer.toHexString(e.source)} dev=${e.deviceId}${if (e.isCanceled) " CANCELED" else ""}")
    }

    /** Wire focus-change + text-change loggers on a search box. */
    fun watchSearch(a: Activity, screen: String, box: EditText?) {
        // The switch is read once, when wiring. Boxes set up while it is off get no listeners even
        // if it is later turned on.
        if (!on || box == null) return
        // This listener fires for every focus change in the window, so only changes into or out of
        // this box are logged.
        box.viewTreeObserver.addOnGlobalFocusChangeListener { old, new ->
            when {
                new === box -> log(a, screen, "search box GOT focus")
                old === box -> log(a, screen, "search box LOST focus")
            }
        }
        box.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Cleared text is not logged. Only the first 40 characters are shown, but the
                // length is the full one, e.g. "len 55".
                if (!s.isNullOrEmpty()) log(a, screen, "search text=\"${s.toString().take(40)}\" (len ${s.length})")
            }
        })
    }
}
