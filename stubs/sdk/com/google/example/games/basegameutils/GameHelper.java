// Stand-in for the Play Games sign-in helper (BaseGameUtils' GameHelper), which is not served: it
// owns the client, and sign-in connects it.
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {

    private final GoogleApiClient mGoogleApiClient = new GoogleApiClient();

    public GameHelper(Activity activity) {
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    public boolean isSignedIn() {
        return mGoogleApiClient.isConnected();
    }

    /**
     * Connects at once, with no account picker or consent screen as the BaseGameUtils helper can
     * show.
     */
    public void beginUserInitiatedSignIn() {
        mGoogleApiClient.connect();
    }

    public void signOut() {
        mGoogleApiClient.disconnect();
    }

    public void disconnect() {
        mGoogleApiClient.disconnect();
    }
}
