/*
 * Shows the recorder buttons and makes visible only those that fit the app state passed to
 * updateAppStatus; that state is also read again from the app in onStart and onResume. Start,
 * pause, resume and stop do not act directly: each click broadcasts an action intent carrying a
 * button code for whatever receiver handles recording. Share goes through the trip data object,
 * and post opens PostMessageActivity. The animation callbacks and the trip-point, address,
 * weather, satellite and battery callbacks have empty bodies; onActivityCreated only plays the
 * button_out_down animation on the root view.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.PostMessageActivity;
import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherData;
import com.velrator.fragmentedtriptracklib.constants.RecorderControlsButtons;
import com.velrator.fragmentedtriptracklib.interfaces.AppListener;
import com.velrator.fragmentedtriptracklib.interfaces.LiveTripListener;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;

import java.util.Date;

public class RecorderControlsFragment extends TripTrackerFragment implements
        AppListener, Animation.AnimationListener, View.OnClickListener, LiveTripListener {

    private Button mStartButton;
    private Button mPauseButton;
    private Button mStopButton;
    private Button mResumeButton;
    private Button mShareWithButton;
    private Button mPostMessageButton;

    /**
     * Loaded and started in onActivityCreated; the listener methods it calls back have empty
     * bodies.
     */
    private Animation mAnimButtonOutDown;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView;
        rootView = inflater.inflate(
                R.layout.fragment_recorder_controls, container, false);
        // Binds all six buttons to this fragment's onClick, which dispatches by view id.
        initView(rootView);
        return rootView;
    }

    private void initView(View v) {
        mStartButton = (Button)v.findViewById(R.id.launcher_start_tracking);
        mPauseButton = (Button)v.findViewById(R.id.launcher_pause_tracking);
        mStopButton = (Button)v.findViewById(R.id.launcher_stop_tracking);
        mResumeButton = (Button)v.findViewById(R.id.launcher_resume_tracking);
        mShareWithButton = (Button) v.findViewById(R.id.launcher_share_with);
        mPostMessageButton = (Button) v.findViewById(R.id.launcher_post_message);

        mStartButton.setOnClickListener(this);
        mPauseButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);
        mResumeButton.setOnClickListener(this);
        mShareWithButton.setOnClickListener(this);
        mPostMessageButton.setOnClickListener(this);
    }

    /**
     * Checks before posting: a user without a pseudo is sent to the activity's pseudo flow, a trip
     * with no points gets a toast, and otherwise PostMessageActivity opens.
     */
    protected void selectdMsg() {
        if(!mApp.getUser_2().hasPseudo()) {
            TriptrackActivity tta = (TriptrackActivity)getActivity();
            tta.pseudoRequired();
        } else if(!mApp.getTripData().hasPoints()) {
            Toast.makeText(mApp, R.string.triptrack_inbox_send_no_points_failure, Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(getActivity(), PostMessageActivity.class);
            getActivity().startActivity(i);
        }
    }

    /**
     * Hides all six buttons first, so each state only lists what it shows. STOPPED and EXITING
     * show Start; TRACKING shows Pause, Stop, Share and Post; PAUSED shows Resume, Stop and Share.
     * A state not listed leaves every button hidden.
     */
    public void updateButtonStatus(TripTrackApp.State state) {
        
        mStartButton.setVisibility(View.GONE);
        mPauseButton.setVisibility(View.GONE);
        mResumeButton.setVisibility(View.GONE);
        mStopButton.setVisibility(View.GONE);
        mShareWithButton.setVisibility(View.GONE);
        mPostMessageButton.setVisibility(View.GONE);
        
        switch (state) {
            case STOPPED:
            case EXITING:
                mStartButton.setVisibility(View.VISIBLE);
                break;
            case TRACKING:
                mPauseButton.setVisibility(View.VISIBLE);
                mStopButton.setVisibility(View.VISIBLE);
                mShareWithButton.setVisibility(View.VISIBLE);
                mPostMessageButton.setVisibility(View.VISIBLE);
                break;
            case PAUSED:
                mResumeButton.setVisibility(View.VISIBLE);
                mStopButton.setVisibility(View.VISIBLE);
                mShareWithButton.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Broadcasts the request, so any receiver registered for this action reads the "button" extra.
     * For example, tapping Pause sends ACTION_BUTTON_PAUSE_REQUESTED.
     */
    private void notifyRecorderActionRequest(int buttonId) {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.ACTION_REQUIRED");
        i.putExtra("button", buttonId);

        getActivity().sendBroadcast(i);
    }

    @Override
    public void updateAppStatus(TripTrackApp.State status) {
        updateButtonStatus(status);
    }

    @Override
    public void onStart() {
        super.onStart();
        // make sure we are informed of app status
        if(mApp != null) {
            // Skipped while the app field is null; onResume reads the state again anyway.
            updateAppStatus(mApp.getAppState());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the state again on each resume, so the buttons match any state change made while
        // the fragment was in the background.
        updateAppStatus(mApp.getAppState());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs the button_out_down animation on the whole view once the activity exists.
        mAnimButtonOutDown = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.button_out_down);
        mAnimButtonOutDown.setAnimationListener(this);
        getView().startAnimation(mAnimButtonOutDown);
    }

    private void shareWith() {
    	// Delegates sharing to the trip data, passing the host as a TriptrackActivity.
    	mApp.getTripData().shareBy((TriptrackActivity)getActivity());
    }
    
    public void vipListUpdated() {
    	// Passes a VIP list update on to the trip data, together with the current activity.
    	mApp.getTripData().vipListUpdated(getActivity());
    }

    private void postMessage() {
        // Opens the message composer directly; selectdMsg is the variant that checks pseudo and
        // points first.
        Intent i = new Intent(getActivity(), PostMessageActivity.class);
        startActivity(i);
    }

	@Override
	public void onAnimationEnd(Animation animation) {
		// not used
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// not used
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// not used
	}

	@Override
	public void onClick(View v) {
		// The four recorder buttons become broadcast requests; share and post are handled inside
		// this fragment.
		int viewId = v.getId();
		if(viewId ==R.id.launcher_start_tracking) {
		    notifyRecorderActionRequest(RecorderControlsButtons.ACTION_BUTTON_RECORD_REQUESTED);
		} else if(viewId ==R.id.launcher_pause_tracking) {
		    notifyRecorderActionRequest(RecorderControlsButtons.ACTION_BUTTON_PAUSE_REQUESTED);
		} else if(viewId ==R.id.launcher_resume_tracking) {
		    notifyRecorderActionRequest(RecorderControlsButtons.ACTION_BUTTON_RESUME_REQUESTED);
		} else if(viewId ==R.id.launcher_stop_tracking) {
		    notifyRecorderActionRequest(RecorderControlsButtons.ACTION_BUTTON_STOP_REQUESTED);
		} else if(viewId ==R.id.launcher_share_with) {
			shareWith();
		} else if(viewId ==R.id.launcher_post_message) {
			postMessage();
		}
	}

    /**
     * Trip point updates are not used by this fragment
     */
    @Override
    public void notifyNewTripPoint(ClientTripPoint tp) {
    }

    @Override
    public void notifNewPostalAddress(String postAddress, Date d) {
    }

    @Override
    public void showAddress(boolean show) {
    }

    @Override
    public void notifyNewWeatherPoint(WeatherData wd) {
    }

    @Override
    public void showSatelliteView(boolean satellite) {
    }

    @Override
    public void showBatterySaving(boolean batteryFriendly) {
    }

    @Override
    public void weatherBeingRequested() {
        // not relevant
    }
}
