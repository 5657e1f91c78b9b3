// Stand-in for Google Play services' old cloud save (app state): numbered slots of bytes, kept in
// memory per client.
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class AppStateManager {

    public static class StateLoadedResult extends Result {
        private final byte[] localData;

        StateLoadedResult(int statusCode, byte[] localData) {
            super(statusCode);
            this.localData = localData;
        }

        public byte[] getLocalData() {
            return localData;
        }
    }

    public static class StateResult extends Result {
        private final StateLoadedResult loadedResult;

        StateResult(StateLoadedResult loadedResult) {
            super(loadedResult.getStatus().getStatusCode());
            this.loadedResult = loadedResult;
        }

        public StateLoadedResult getLoadedResult() {
            return loadedResult;
        }
    }

    public static class StateDeletedResult extends Result {
        StateDeletedResult(int statusCode) {
            super(statusCode);
        }
    }

    private static final Map<GoogleApiClient, Map<Integer, byte[]>> slots = new WeakHashMap<GoogleApiClient, Map<Integer, byte[]>>();

    private static Map<Integer, byte[]> slots(GoogleApiClient client) {
        if (!slots.containsKey(client)) {
            slots.put(client, new HashMap<Integer, byte[]>());
        }
        return slots.get(client);
    }

    /**
     * The stub keeps no versions, so a write always succeeds and never returns the conflict result
     * or out-of-date status that the real service can give.
     */
    public static synchronized PendingResult<StateResult> updateImmediate(GoogleApiClient client, int stateKey, byte[] data) {
        slots(client).put(stateKey, data.clone());
        return load(client, stateKey);
    }

    public static synchronized PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
        byte[] data = slots(client).get(stateKey);
        int status = data == null ? AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND : 0;
        return new PendingResult<StateResult>(new StateResult(new StateLoadedResult(status, data)));
    }

    public static synchronized PendingResult<StateDeletedResult> delete(GoogleApiClient client, int stateKey) {
        boolean deleted = slots(client).remove(stateKey) != null;
        return new PendingResult<StateDeletedResult>(new StateDeletedResult(deleted ? 0 : AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND));
    }
}
