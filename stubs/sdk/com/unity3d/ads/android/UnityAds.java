// Stand-in for the Unity Ads SDK, which is not served: init fetches an ad, which can then be shown
// once; a shown ad plays through to its close and reports completion.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {

    private static IUnityAdsListener listener;
    private static String zone;
    private static boolean fetched = false;

    private static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }

    private static void fetch() {
        post(new Runnable() {
            @Override
            public void run() {
                fetched = true;
                listener.onFetchCompleted();
            }
        });
    }

    public static void init(Activity activity, String gameId, IUnityAdsListener adsListener) {
        listener = adsListener;
        fetch();
    }

    public static void setListener(IUnityAdsListener adsListener) {
        listener = adsListener;
    }

    public static boolean setZone(String zoneId) {
        zone = zoneId;
        return true;
    }

    public static boolean canShow() {
        return fetched;
    }

    public static boolean canShowAds() {
        return fetched;
    }

    public static boolean show() {
        if (!canShow()) {
            return false;
        }
        fetched = false;
        listener.onShow();
        listener.onVideoStarted();
        // No video plays: a completion that is never skipped is posted straight away, then a new
        // fetch, whereas Unity Ads reports completion when the video ends.
        post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoCompleted(zone, false);
                listener.onHide();
                fetch();
            }
        });
        return true;
    }
}
