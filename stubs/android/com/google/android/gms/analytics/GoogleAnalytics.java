// Stand-in for the Google Play services class GoogleAnalytics.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * getInstance ignores the context in this stub, unlike the real class.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
