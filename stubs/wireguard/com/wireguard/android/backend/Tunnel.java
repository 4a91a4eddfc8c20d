// Stand-in for the WireGuard tunnel library (com.wireguard.android:tunnel, not served here):
// only the members the app calls. A named tunnel that is told its new state.
package com.wireguard.android.backend;

public interface Tunnel {
    enum State { DOWN, UP }

    String getName();

    void onStateChange(State newState);
}
