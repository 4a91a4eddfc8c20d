// Stand-in for the WireGuard tunnel library's GoBackend (a device: no packets are routed).
// It keeps each tunnel's state and config, refuses to bring a tunnel up without a config,
// and tells the tunnel of each change.
package com.wireguard.android.backend;

import android.content.Context;
import com.wireguard.config.Config;
import java.util.HashMap;
import java.util.Map;

public final class GoBackend implements Backend {
    private final Map<Tunnel, Tunnel.State> states = new HashMap<>();
    private final Map<Tunnel, Config> configs = new HashMap<>();

    public GoBackend(Context context) {}

    @Override public synchronized Tunnel.State getState(Tunnel tunnel) {
        Tunnel.State s = states.get(tunnel);
        return s == null ? Tunnel.State.DOWN : s;
    }

    @Override public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.UP) {
            if (config == null) throw new IllegalArgumentException("Tunnel " + tunnel.getName() + " needs a config to come up");
            configs.put(tunnel, config);
        } else {
            configs.remove(tunnel);
        }
        if (getState(tunnel) != state) {
            states.put(tunnel, state);
            tunnel.onStateChange(state);
        }
        return state;
    }

    /** The library's VpnService, named in the app's manifest; this stand-in routes nothing through it. */
    public static class VpnService extends android.net.VpnService {}
}
