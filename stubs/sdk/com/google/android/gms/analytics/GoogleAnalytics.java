// Stand-in for Google Analytics, which is not served: it keeps the hits that trackers send until
// dispatch sends them on.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    final List<Map<String, String>> localHits = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> dispatchedHits = new ArrayList<Map<String, String>>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /**
     * Unlike the library, which sends hits over the network, this only logs them and moves them to
     * dispatchedHits.
     */
    public synchronized void dispatchLocalHits() {
        for (Map<String, String> hit : localHits) {
            Log.d("GoogleAnalytics", "dispatch " + hit);
        }
        dispatchedHits.addAll(localHits);
        localHits.clear();
    }

    public synchronized List<Map<String, String>> getLocalHits() {
        return new ArrayList<Map<String, String>>(localHits);
    }

    public synchronized List<Map<String, String>> getDispatchedHits() {
        return new ArrayList<Map<String, String>>(dispatchedHits);
    }
}
