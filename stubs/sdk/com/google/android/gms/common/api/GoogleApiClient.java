// Stand-in for Google Play services' GoogleApiClient, which is not served: the player's connection
// to Play Games. Connecting succeeds when sign-in asks for it; each API keeps its data per client.
package com.google.android.gms.common.api;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
    private boolean connected = false;

    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.add(listener);
    }

    /**
     * Connects at once and calls onConnected before returning, unlike the real client, which
     * connects asynchronously.
     */
    public void connect() {
        connected = true;
        for (ConnectionCallbacks listener : callbacks) {
            listener.onConnected(null);
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
