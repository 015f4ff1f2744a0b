// Stand-in for the maker's analytics helper (stubs/, see README): there is no analytics
// service here, so each call is written to the log.
package com.ape.apps.library;

import android.util.Log;

public class AnalyticsHelper {
    private static final String TAG = "AnalyticsHelper";

    public void trackScreen(String screenName, boolean isPremium) {
        Log.d(TAG, "screen: " + screenName);
    }

    public void trackEvent(String category, String action, String label, boolean isPremium) {
        Log.d(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public void trackProductTransaction(String product, String store, double price) {
        Log.d(TAG, "transaction: " + product + " on " + store + " for " + price);
    }
}
