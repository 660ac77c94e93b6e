// Stand-in for Google Analytics (com.google.android.gms.analytics; not served / needs Google's
// services), written from the app's calls. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** configResId is the tracker's XML configuration; the stand-in reads nothing from it. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
