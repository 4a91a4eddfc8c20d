package io.garvotor.player

import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Submit a parental action, apply the result and refresh the parental card straight away.
suspend fun SettingsActivity.setupParentalSubmit(done: String, email: String, pass: String, action: String, newPin: String, oldPin: String, sw: Switch, state: TextView, changePin: Button) {
    val (res, err) = withContext(Dispatchers.IO) { parentalCall(email, pass, action, newPin, oldPin) }
    // A null result stops here with the portal's message, or "Failed" when none came; nothing is
    // applied.
    res ?: run { toast(err ?: "Failed"); return }
    withContext(Dispatchers.IO) { parentalApply(res) }
    // Rendered after applying so the card shows the new state.
    SettingsActivity.setupParentalRender(sw, state, changePin)
    toast(done)
}
