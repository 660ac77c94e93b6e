/*
 * Runs the trip board in normal or replay mode, as chosen by the intent's "mode" extra. In replay
 * mode it reads a direction and a trip id and checks that the reference trip's points are present.
 * When they are missing, it broadcasts a FETCH_TRIPS request and waits for ALL_TRIPS_LOADED. It
 * then hands the trip to the map fragment and offers to start the replay right away. The mAskStart
 * flag survives recreation, so the offer keeps reappearing until the user answers it once, either
 * way.
 */
package com.velrator.fragmentedtriptracklib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.constants.Direction;
import com.velrator.fragmentedtriptracklib.constants.IntentActions;
import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.helper.UserMarker;

import java.util.Vector;

public class TripBoardActivity extends MainActivity {
    /**
     * Saved-state key for mAskStart.
     */
    private final static String ASK_START = "askStartNow";
    /**
     * Key used both for the intent extra and for the saved-state entry holding the mode name.
     */
    private final static String TRIP_MODE = "mode";
    /**
     * Stays true until either button of the START_REPLAY_NOW dialog is pressed.
     */
    private Boolean mAskStart = true;
    /** Registered while the trip to replay waits for its points. */
    private BroadcastReceiver mTripLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored value overrides the default, so an answered dialog is not reopened after
        // rotation.
        if (savedInstanceState != null) {
            mAskStart = savedInstanceState.getBoolean(ASK_START);
        }

        Bundle b = getIntent().getExtras();

        if (b != null) {
            String mode = b.getString(TRIP_MODE);
            // Enum valueOf throws IllegalArgumentException for a name that is not a Mode constant.
            if (mode != null) mMode = MapActivity.Mode.valueOf(mode);
        }

        // Falls back to NORMAL when no mode has been set by this point.
        if (mMode == null) {
            mMode = Mode.NORMAL;
        }

        if (mMode.equals(Mode.REPLAY)) {
            // Replay needs the "dir" and "tripId" extras, as TripDetailsActivity supplies them. A
            // missing "dir" makes valueOf fail.
            mDir = Direction.valueOf(b.getString("dir"));
            mOriginalTripId = b.getInt("tripId");

            // True when the trip already has points. Otherwise a fetch has just been requested and
            // the setup is deferred to the receiver below.
            boolean dataReady = insureTripLoaded();

            if (dataReady) {
                mShowMapFragment.setReplayParameters(mDir, mOriginalTripId);
                if (mAskStart) askStartNow();
            } else {
                // the replay is set up, and the trip drawn, once the fetch has brought the points
                mTripLoaded = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (mApp.getTripDataFromId(mOriginalTripId).hasPoints()) {
                            unregisterReceiver(this);
                            mTripLoaded = null;
                            mShowMapFragment.setReplayParameters(mDir, mOriginalTripId);
                            // The reference trip is drawn with small markers in the replay
                            // direction.
                            mShowMapFragment.setOriginalTripDataToMap(mApp.getTripDataFromId(mOriginalTripId),
                                                                      UserMarker.Size.SMALL, mDir);
                            if (mAskStart) askStartNow();
                        }
                    }
                };
                registerReceiver(mTripLoaded, new IntentFilter("com.velrator.triptracker.ALL_TRIPS_LOADED"), IntentActions.IA_PERMISSION, null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On each resume while tracking a replay, the reference trip is drawn again so it stays on
        // the map.
        if (mApp.getAppState().equals(TripTrackApp.State.TRACKING) && mMode.equals(Mode.REPLAY)) {
            // During tracking, reference trip shall remain visible
            mShowMapFragment.setOriginalTripDataToMap(mApp.getTripDataFromId(mOriginalTripId),
                                                      UserMarker.Size.SMALL,
                                                      mDir);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Non-null only while the receiver is still waiting for points.
        if (mTripLoaded != null) {
            unregisterReceiver(mTripLoaded);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ASK_START, mAskStart);
        outState.putString(TRIP_MODE, mMode.toString());
    }

    /**
     * Returns true when the trip already has points. Otherwise it broadcasts FETCH_TRIPS and
     * returns false. For trip 42 the "args" extra is {"tripId=42",
     * "fetch=points,followers,messages,status"}. The trip data for mOriginalTripId must exist,
     * since hasPoints is called on it directly.
     */
    private boolean insureTripLoaded() {
        boolean loaded = true;

        if (!mApp.getTripDataFromId(mOriginalTripId).hasPoints()) {
            loaded = false;
            Intent intent = new Intent();
            intent.setAction("com.velrator.triptracker.FETCH_TRIPS");
            Vector<String> arguments = new Vector<String>();
            arguments.add("tripId=" + mOriginalTripId);
            arguments.add("fetch=points,followers,messages,status");
            String[] args = arguments.toArray(new String[arguments.size()]);
            intent.putExtra("args", args);
            sendBroadcast(intent);
        }

        return loaded;
    }

    /**
     * Tags the dialog with START_REPLAY_NOW so that onPositive and onNegative can tell its answer
     * apart from other dialogs.
     */
    private void askStartNow() {
        SimpleDialog.doOpenSimpleDialog(this,
                                        DialogAction.START_REPLAY_NOW,
                                        R.string.triptrack_replay_replaynow_conf_title,
                                        R.string.triptrack_replay_replaynow_conf,
                                        R.string.triptrack_replay_replaynow_yes,
                                        R.string.triptrack_replay_replaynow_later);
    }

    @Override
    public void onPositive(DialogFragment dialog, DialogAction dialogAction) {

        // Yes clears the flag, sets the trip's replay index to -1 and then starts recording via
        // checkStartRecord.
        if(dialogAction.equals(DialogAction.START_REPLAY_NOW)) {
            mAskStart = false;
            mApp.getTripDataFromId(mOriginalTripId).setReplayFromIndex(-1);
            checkStartRecord();
        } else {
            super.onPositive(dialog, dialogAction);
        }
    }

    @Override
    public void onNegative(DialogFragment dialog, DialogAction dialogAction) {

        // No only clears the flag, so the question is not asked again. Answers to other dialogs go
        // to the parent class.
        if(dialogAction.equals(DialogAction.START_REPLAY_NOW)) {
            mAskStart = false;
        } else {
            super.onNegative(dialog, dialogAction);
        }
    }
}
