package io.garvotor.player

import android.content.Context
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

/**
 * Thin wrapper over [GoBackend] so the rest of the app deals only in
 * "connect with this config / disconnect". A single fixed [Tunnel] identity is used.
 */
object VpnManager {
    private val tunnel: Tunnel = object : Tunnel {
        override fun getName() = ""
        override fun onStateChange(newState: Tunnel.State) {}
    }
    private var backend: Backend? = null

    /** Human label of the currently connected server, or "" when down. */
    var currentServer: String = ""
        private set

    private fun backend(ctx: Context): Backend =
        backend ?: GoBackend(ctx.applicationContext).also { backend = it }

    fun isUp(ctx: Context): Boolean = try {
        backend(ctx).getState(tunnel) == Tunnel.State.UP
    } catch (_: Throwable) {
        false
    }

    /** Starts the GoBackend tunnel with [config]; false when the backend fails. */
    fun connect(ctx: Context, config: Config, serverLabel: String): Boolean = try {
        backend(ctx).setState(tunnel, Tunnel.State.UP, config)
        currentServer = serverLabel
        true
    } catch (_: Throwable) {
        false
    }

    fun disconnect(ctx: Context): Boolean = try {
        backend(ctx).setState(tunnel, Tunnel.State.DOWN, null)
        currentServer = ""
        true
    } catch (_: Throwable) {
        false
    }
}
