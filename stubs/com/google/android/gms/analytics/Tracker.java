// Stand-in for Google Analytics (com.google.android.gms.analytics; not served / needs Google's
// services), written from the app's calls. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    /** Takes the hit and sends nothing. */
    public void send(Map<String, String> params) {
    }
}
