// Stand-in for the WireGuard tunnel library (com.wireguard.android:tunnel, not served here):
// only the members the app calls. Brings a tunnel up with a config, or down.
package com.wireguard.android.backend;

import com.wireguard.config.Config;

public interface Backend {
    Tunnel.State getState(Tunnel tunnel) throws Exception;

    Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception;
}
