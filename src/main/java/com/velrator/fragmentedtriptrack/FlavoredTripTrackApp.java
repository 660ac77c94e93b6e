package com.velrator.fragmentedtriptrack;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;

public class FlavoredTripTrackApp extends TripTrackApp {

    @Override
    public void onCreate() {
        super.onCreate();

        // Integer.valueOf throws NumberFormatException if either limit string is not a plain
        // integer, which aborts application startup.
        setVersionSpecific(Integer.valueOf(getResources().getString(R.string.nbMaxTrips)),
                Integer.valueOf(getResources().getString(R.string.nbMaxImagesPerTrip)),
                "android-lite",
                getString(R.string.gcm),
                R.xml.analytics, getResources().getString(R.string.batch_live), getResources().getString(R.string.b64));
    }

}
