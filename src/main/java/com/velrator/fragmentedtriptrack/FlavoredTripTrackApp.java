package com.velrator.fragmentedtriptrack;

import android.graphics.Typeface;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;

public class FlavoredTripTrackApp extends TripTrackApp {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set on every start of the process, not only by the launcher: a restored screen, the
        // widget or the service may start it.
        setApplicationType(ApplicationType.LITE);
        setLauncherClass(FlavoredMainActivity.class);
        setDigitalTypeface(Typeface.createFromAsset(getAssets(), "fonts/digital_counter_7.ttf"));

        // Integer.valueOf throws NumberFormatException if either limit string is not a plain
        // integer, which aborts application startup.
        setVersionSpecific(Integer.valueOf(getResources().getString(R.string.nbMaxTrips)),
                Integer.valueOf(getResources().getString(R.string.nbMaxImagesPerTrip)),
                "android-lite",
                getString(R.string.gcm),
                R.xml.analytics, getResources().getString(R.string.batch_live), getResources().getString(R.string.b64));
    }

}
