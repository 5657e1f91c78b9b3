/*
 * Holds one Google Analytics Tracker in static state so callers can send screen views, events,
 * ecommerce items and a user ID without keeping a reference to it. configure must run first: it
 * stores the activity and creates the tracker, and every send method uses mTracker without a null
 * check.
 */
package com.velrevan.zikirifree;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsHelper {
    private static Context context = null;
    private static AppActivity app = null;//Activity
    private static GoogleAnalyticsHelper instance = null;
    private static Tracker mTracker;
    private static final String TAG = "GoogleAnalytics_TAG";

    public static GoogleAnalyticsHelper getInstance()
    {
        if(instance == null)
            instance = new GoogleAnalyticsHelper();
        return instance;
    }

    /**
     * Gets the default {@link Tracker} for this app.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Created once and then reused; the method is synchronized on the instance, so concurrent
        // first calls through that instance build only one tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
            mTracker = analytics.newTracker("UA-XXXXXXXX-X"); // Replace with actual tracker/property Id
        }
        return mTracker;
    }

    public void configure(final Context context)
    {
        this.context = context;
        app = (AppActivity) this.context;
        // getDefaultTracker reads app, so the cast above must come before this call.
        mTracker = getDefaultTracker(); // Create the tracker
    }

    public static void dispatch() { // dispatch 함수
        // Sends locally queued hits now instead of waiting for the library's dispatch schedule.
        GoogleAnalytics.getInstance(app.getBaseContext()).dispatchLocalHits();
    }

    public static void sendScreen(final String path) {// sendScreen 함수

        mTracker.setScreenName(path);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    //e-common Purchase : 거래 정보를 전송합니다.
    public static void sendEcommerce(final String transactionID, final String productName, final String productSKU, final float price) {

        // One item hit per call, with quantity fixed at 1, category at inapp and currency at USD.
        // For example, a price of 0.99f is reported as 0.99 USD.
        mTracker.send(new HitBuilders.ItemBuilder()
                        .setTransactionId(transactionID)
                        .setName(productName)
                        .setSku(productSKU)
                        .setCategory("inapp")
                        .setPrice(price)
                        .setQuantity(1L)
                        .setCurrencyCode("USD")
                        .build()
        );
    }

    public static void sendEvent(final String category, final String action, final String label, int value) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    public static void sendID(String uID)
    {
        // Set on the tracker itself, so the user ID goes out with this sign-in event and with
        // every later hit from the tracker.
        mTracker.set("&uid", uID);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("UX")
                .setAction("User Sign In")
                .build());
    }
}
