/*
 * Shows a splash screen that collects startup status messages as lines of text while the app
 * boots. Connectivity changes, the all-trips-loaded broadcast and the user-ready broadcast each
 * add one line to the info container through push. The activity announces its start and end with
 * BOOT_SEQUENCE broadcasts carrying a "step" extra. It closes itself after six seconds or on a tap
 * of the splash image, whichever comes first, and the tap cancels the timer. Both receivers
 * registered in onCreate are unregistered in onDestroy.
 */
package com.velrator.fragmentedtriptracklib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.constants.IntentActions;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.util.TriptrackConnectivity;
import com.velrator.fragmentedtriptracklib.utils.DateTimeUtils;

import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;

/**
 * 
 * Triptrack splash activity
 * 
 */
public class SplashActivity extends TriptrackActivity implements View.OnClickListener {
    // Splash
    LinearLayout mInfoContainer;
    private ProgressBar mProgressBar;
    private Handler mHandler;
    private Runnable mRunnable;
    private ImageView mSplashImage;
    /**
     * Holds every pushed message newest first, because push inserts at index 0, while the views on
     * screen are appended oldest first.
     */
    private Vector<String> mMsgStack = new Vector<String>();

    /**
     * Runs on every CONNECTIVITY_ACTION broadcast and adds a new line each time rather than
     * replacing the previous status, so a flapping network leaves several ok/ko lines.
     */
    private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connection = TriptrackConnectivity.hasDataConnectivity(context);
            if (connection) {
                push(R.string.triptrack_splash_connection_ok);
            } else {
                push(R.string.triptrack_splash_connection_ko);
            }
        }
    };

    /**
     * Once all trips are loaded, reports how many the app holds and stops the progress indicator.
     */
    private BroadcastReceiver mReceiverTripsLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velrator.triptracker.ALL_TRIPS_LOADED")) {
                TreeMap<Integer, ClientTripData> tree = mApp.getTrips();
                // A null map counts as zero trips. For example, a map with 3 keys gives the "trips
                // loaded" string formatted with 3.
                int tripCount = tree == null ? 0 : tree.keySet().size();

                if (tripCount > 0) {
                    push(getString(R.string.triptrack_splash_trips_loaded, tripCount));
                } else {
                    push(getString(R.string.triptrack_splash_no_trip_loaded));
                }
                // The progress bar is hidden only here, so it keeps spinning until
                // ALL_TRIPS_LOADED arrives or the splash closes.
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        initReceiver();

        mProgressBar = (ProgressBar) findViewById(R.id.splash_progress);
        mSplashImage = (ImageView) findViewById(R.id.splash_image);
        mInfoContainer = (LinearLayout) findViewById(R.id.infos);

        mSplashImage.setOnClickListener(this);

        // Be notified about network state changes when it happens.
        registerReceiver(mConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Delivery is limited to senders holding IA_PERMISSION.
        registerReceiver(mReceiverTripsLoaded, new IntentFilter("com.velrator.triptracker.ALL_TRIPS_LOADED"), IntentActions.IA_PERMISSION, null);

        // Sent after both receivers are registered, so replies triggered by this broadcast can be
        // caught.
        splashStarted();

        // Remove the Splash after 6 seconds
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                splashEnded();
                finish();
            }
        };

        // The delay is 6000 ms. onClick removes this same runnable, so a tap does not lead to a
        // second splashEnded broadcast and finish call.
        mHandler.postDelayed(mRunnable, 6000L);

        // Pushed while onCreate still runs on the main thread, so this line is added before any
        // receiver callback, because those are delivered later on the same thread.
        push(getString(R.string.triptrack_short_about_version, mApp.getCodeVersion(true)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mConnectionReceiver);
        unregisterReceiver(mReceiverTripsLoaded);
    }

    /**
     * Sends BOOT_SEQUENCE with step "splashStarted"; no receiver permission is required on this
     * send.
     */
    private void splashStarted() {
        // Notify to the app that the splash is visible now.
        Intent intent = new Intent();
        intent.setAction("com.velrator.triptracker.BOOT_SEQUENCE");
        intent.putExtra("step", "splashStarted");
        sendBroadcast(intent);
    }

    private void splashEnded() {
        // Notify to the app that the splash is over.
        Intent intent = new Intent();
        intent.setAction("com.velrator.triptracker.BOOT_SEQUENCE");
        intent.putExtra("step", "splashEnded");
        sendBroadcast(intent);
    }

    /**
     * Each call creates a new TextView in the corporate text colour and appends it, so messages
     * accumulate and never replace each other.
     */
    private void push(String message) {
        mMsgStack.insertElementAt(message, 0);
        TextView tv = new TextView(this);
        tv.setTextColor(ContextCompat.getColor(this, R.color.text_on_corporate_color));
        tv.setText(message);
        mInfoContainer.addView(tv);
    }

    private void push(int resId) {
        push(getString(resId));
    }

    /**
     * Extends the inherited filter with USER_READY and replaces the inherited receiver with one
     * that also reports the user status.
     */
    @Override
    protected void initReceiver() {
        super.initReceiver();

        mFilter.addAction("com.velrator.triptracker.USER_READY");

        mReceiver = new TriptrackerReceiver() {
            @Override
            public void onReceiveCustomized(Context context, Intent intent) {
                if (intent.getAction().equals("com.velrator.triptracker.USER_READY")) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        String status = extras.getString("status");
                        // The status is compared case-insensitively. "existing" needs a user
                        // object to be present. Missing extras or any other status push nothing.
                        if ("existing".equalsIgnoreCase(status)
                                && mApp.getUser_2() != null) {
                            push(R.string.triptrack_splash_user_retrieved);
                            Date lastLogin = mApp.getUser_2().getLastLoginDate();
                            // The last-login line is added only when a date is known; it is
                            // formatted with the app's date and time formats, date first.
                            if (lastLogin != null) {
                                String time = DateTimeUtils.getFormattedTime(mApp, lastLogin);
                                String date = DateTimeUtils.getFormattedDate(mApp, lastLogin);
                                push(getString(R.string.triptrack_user_last_login, date, time));
                            }
                        } else if ("new".equalsIgnoreCase(status)) {
                            push(R.string.triptrack_splash_user_created);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Cancels the pending six-second close before ending the splash by hand.
        mHandler.removeCallbacks(mRunnable);
        splashEnded();
        finish();
    }
}
