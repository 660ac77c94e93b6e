/*
 * Shows a trip's statistics panel: speed and distance in two child digital meters, elapsed
 * duration with a countdown to the next proposed break, weather, recorded point count, data
 * connectivity and battery-saving state. onCreateView creates the child meters once and wires
 * clicks, then onActivityCreated fills each section from the trip returned by getTrip. A section
 * is hidden when there is no trip, and speed and duration are also hidden outside live mode. After
 * that, the LiveTripListener callbacks push new points and weather, a minute-tick broadcast
 * refreshes the duration, and a connectivity broadcast swaps the network icon. Preference changes
 * re-read settings and refresh only the affected widget, while clicks are forwarded to the hosting
 * activity, cast to the listener interfaces it must implement.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.MapActivity;
import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.app.settings.UserSettings;
import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherData;
import com.velrator.fragmentedtriptracklib.constants.IntentActions;
import com.velrator.fragmentedtriptracklib.interfaces.LiveTripInfoListener;
import com.velrator.fragmentedtriptracklib.interfaces.LiveTripListener;
import com.velrator.fragmentedtriptracklib.interfaces.OnTripFragmentListener;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;
import com.velrator.fragmentedtriptracklib.util.TimeFormater;

import java.util.Date;

public class  TripInfoFragment extends TripTrackerFragment implements SharedPreferences.OnSharedPreferenceChangeListener, LiveTripListener, OnClickListener {

	/**
	 * Last received speed before conversion by mApp.getSpeedValue; it is reset to 0 when a point
	 * carries no speed.
	 */
	private float mLastSpeed;
	/**
	 * Kept across view recreation because the instance is retained, so onCreateView only adds a
	 * meter when this field is still null.
	 */
	private DigitalMeterFragment mDigitalSpeedoMeter;
	private DigitalMeterFragment mDigitalDistanceMeter;
	private TextView mDurationValue;
	private TextView mStopInLabel;
	private TextView mStopInValue;
	private TextView mNbPoints;
	private ImageView mDataConnectionStatus;

	private ImageView mBatterySaving;

	private Integer mTripId;
	
	/**
	 * Fires on each minute tick and refreshes the duration only while live, always from the app's
	 * current trip rather than the cached one.
	 */
	private BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {			
			if (mApp.isLive()) {
				updateDurationString(mApp.getTripData(), true);
			}			
		}
	};

	/**
	 * Reads the connected extra, defaulting to false when it is absent, so such an intent shows
	 * the offline icon.
	 */
	private BroadcastReceiver mReceiverConnectivity = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.velrator.triptracker.IA_CONNECTIVITY_CHANGED")) {
				boolean connected = intent.getBooleanExtra("connected", false);
				updateNetworkStatus(connected);
			}

		}
	};
	/**
	 * Filled by getTrip; see that method for when it is reused.
	 */
	private ClientTripData mTrip = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.fragment_map_trip_info,
				container, false);

		FragmentActivity activity = this.getActivity();

		// Retaining the instance keeps the meter fragments, the last speed and the cached trip
		// across configuration changes.
		this.setRetainInstance(true);

		activity.registerReceiver(mTimeTickReceiver, new IntentFilter(
				Intent.ACTION_TIME_TICK));

		boolean addSpeedometer = false;
		boolean addDistancemeter = false;

		if (mDigitalSpeedoMeter == null) {
			mDigitalSpeedoMeter = new DigitalMeterFragment();
			addSpeedometer = true;
		}

		if (mDigitalDistanceMeter == null) {
			addDistancemeter = true;
			mDigitalDistanceMeter = new DigitalMeterFragment();
		}

		// One transaction adds whichever meters were newly created; when both survive a
		// recreation, nothing is added.
		if (addSpeedometer || addDistancemeter) {
			FragmentTransaction transaction = getChildFragmentManager()
					.beginTransaction();

			if (addSpeedometer) {
				transaction.add(R.id.container_for_speedometer,
						mDigitalSpeedoMeter);
			}

			if (addDistancemeter) {
				transaction.add(R.id.container_for_distance,
						mDigitalDistanceMeter);
			}

			transaction.commit();
		}

		mDurationValue = (TextView) rootView.findViewById(R.id.duration_value);
		mStopInLabel = (TextView) rootView.findViewById(R.id.next_stop_label);
		mStopInValue = (TextView) rootView.findViewById(R.id.next_stop_value);

		mNbPoints = (TextView) rootView.findViewById(R.id.nb_points);
		mDataConnectionStatus = (ImageView) rootView
				.findViewById(R.id.data_connection_status);
		mBatterySaving = (ImageView) rootView.findViewById(R.id.battery_saving);
		mBatterySaving.setOnClickListener(this);

		// These init calls rely on the meters already existing and on mBatterySaving having been
		// found above.
		initSpeedometer();
		initDistancemeter();
		initBatterySaving();
		
		initDurationmeter(rootView);

		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mApp);
		sp.registerOnSharedPreferenceChangeListener(this);

		bindClicks();
		// The trip is looked up once and the same object is passed to each setter, so all sections
		// reflect one snapshot.
		ClientTripData ctd = getTrip();
		setWeatherData(ctd);
		setSpeed(ctd);
		setDistance(ctd);
		setDuration(ctd);
		setWeather(ctd);
		setNbPoints();

	}

	private void bindClicks() {

		// Uses getView, which only returns the root view after onCreateView has finished; this is
		// why it runs from onActivityCreated.
		LinearLayout weatherContainer = (LinearLayout) getView().findViewById(
				R.id.weatherContainer);
		weatherContainer.setOnClickListener(this);
	}

	private void setWeather(ClientTripData ctd) {
		if (ctd == null) {
			hideWeather();
		}
		else {
			showWeather(ctd.getWeatherData());
		}
	}

	private void setDuration(ClientTripData ctd) {

		RelativeLayout rl = (RelativeLayout) getView().findViewById(
				R.id.duration_container);

		// Duration is hidden both without a trip and outside live mode, even when a stored trip
		// exists.
		if (ctd == null || !isLive()) {
			rl.setVisibility(View.GONE);
		} else {
			rl.setVisibility(View.VISIBLE);
			updateDurationString(ctd, isLive());
		}
	}

	private void setSpeed(ClientTripData ctd) {
		LinearLayout ll = (LinearLayout) getView().findViewById(
				R.id.container_for_speedometer);

		if (ctd == null || !isLive()) {
			ll.setVisibility(View.GONE);
		} else {
			ll.setVisibility(View.VISIBLE);
			updateSpeed(ctd.getLastLocation());
		}
	}

	private void setDistance(ClientTripData ctd) {
		LinearLayout ll = (LinearLayout) getView().findViewById(
				R.id.container_for_distance);

		// Unlike speed and duration, distance is shown for any trip, live or not.
		if (ctd == null) {
			ll.setVisibility(View.GONE);
		} else {
			ll.setVisibility(View.VISIBLE);
			mDigitalDistanceMeter.setValue(mApp
					.getLongDistanceValue(getTripDistance()));
		}
	}

	private void setNbPoints() {
		updatePointCounter();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Receivers registered here are unregistered in onPause, so each resume is paired with a
		// pause.
		getActivity().registerReceiver(mTimeTickReceiver,
				new IntentFilter(Intent.ACTION_TIME_TICK));
		// Only senders holding IntentActions.IA_PERMISSION can deliver this broadcast. The current
		// state is read at once because no broadcast arrives until connectivity changes.
		getActivity().registerReceiver(mReceiverConnectivity,
				new IntentFilter("com.velrator.triptracker.IA_CONNECTIVITY_CHANGED"), IntentActions.IA_PERMISSION, null);
		updateNetworkStatus(mApp.isDataConnectionAvailable());
	}

	@Override
	public void onPause() {
		super.onPause();

		getActivity().unregisterReceiver(mTimeTickReceiver);
		getActivity().unregisterReceiver(mReceiverConnectivity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mApp);
		// Pairs with the registration in onActivityCreated. Because it is done here rather than in
		// onPause, settings changes are still applied while paused.
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void notifyNewTripPoint(ClientTripPoint ctp) {
		// Each new point refreshes speed, distance, duration and the point count; updateSpeed also
		// rewrites the distance meter.
		updateSpeed(ctp);
		updateDistance();
		updateDuration();
		updatePointCounter();

	}

	private void updateDistance() {
		setDistance(getTrip());
	}

	private void updateDuration() {
		// Always reads the app's current trip and treats it as live, whatever getTrip would
		// return.
		updateDurationString(mApp.getTripData(), true);
	}

	private void updatePointCounter() {
		ClientTripData ctd = getTrip();
		if (ctd != null) {
			// The count is formatted into the triptrack_stats_nbpoints string resource.
			mNbPoints.setText(getActivity().getString(
					R.string.triptrack_stats_nbpoints, ctd.getNbPoints()));
			mNbPoints.setVisibility(View.VISIBLE);
		} else {
			mNbPoints.setVisibility(View.GONE);
		}
	}

	@Override
	public void notifyNewWeatherPoint(WeatherData wd) {
		ClientTripData ctd = getTrip();
		// A null weather point falls back to the weather already stored on the trip; if both are
		// null, the section is hidden.
		if (wd != null) {
			setWeatherData(ctd, wd);
		} else {
			setWeatherData(ctd, ctd.getWeatherData());
		}
	}

	private void initSpeedometer() {
		// Sets the unit, then the value from mLastSpeed, so calling it again after a unit change
		// shows the cached speed in the new unit.
		mDigitalSpeedoMeter.setUnit(mApp.getSpeedUnitString());
		mDigitalSpeedoMeter.setValue(mApp.getSpeedValue(mLastSpeed));
				
		mDigitalSpeedoMeter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The hosting activity must implement LiveTripInfoListener, otherwise this cast
				// throws ClassCastException.
				LiveTripInfoListener tlil = (LiveTripInfoListener)getActivity();
				tlil.onSpeedometerClick();
			}
		});
	}

	private void initDistancemeter() {
		mDigitalDistanceMeter.setUnit(mApp.getDistanceUnitString());
		mDigitalDistanceMeter.setValue(mApp
				.getLongDistanceValue(getTripDistance()));
		
		mDigitalDistanceMeter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LiveTripInfoListener tlil = (LiveTripInfoListener)getActivity();
				tlil.onDistanceMeterClick();
			}
		});
		
	}

	private void initDurationmeter(View v) {
		RelativeLayout rl = (RelativeLayout) v.findViewById(
				R.id.duration_container);
		rl.setOnClickListener(this);
		
	}
	
	private void initBatterySaving() {
		mBatterySaving.setImageResource(mApp.getUserSettings().isBatterySaving() ? R.drawable.ic_battery_saving
				: R.drawable.ic_battery_saving_disabled);
	}

	private Double getTripDistance() {
		ClientTripData ctd = getTrip();
		// Gives 0.0 when no trip is available, so the meter shows zero distance.
		return ctd != null ? ctd.getDistance() : Double.valueOf(0.0);
	}

	/**
	 * Writes the elapsed time as hours and minutes and, while tracking, the time until the next
	 * proposed break, which is due getPauseEveryHoursInMs after the last start or resume. For
	 * example, a resume at 10:00 with a 2-hour setting shows 45 minutes at 11:15 and the now
	 * string at 12:05. In paused and stopped states the countdown is hidden, and any other state
	 * leaves it as it was.
	 */
	private void updateDurationString(ClientTripData tripData, boolean isLive) {

		if (tripData != null) {

			long tripDuration = tripData.getCompatibilityTripDuration(isLive);

			mDurationValue.setText(TimeFormater.formatDurationInMs(
					tripDuration, TimeFormater.Precision.H_M));

			RelativeLayout rl = (RelativeLayout) getView().findViewById(
					R.id.duration_container);
			// Unlike setDurationString, this also forces the duration container visible while
			// tracking.
			if (mApp.getAppState().equals(TripTrackApp.State.TRACKING)) {
				rl.setVisibility(View.VISIBLE);
				mStopInLabel.setVisibility(View.VISIBLE);
				mStopInValue.setVisibility(View.VISIBLE);
				
				Date lastStartDate = tripData.getLastStartOrResumeDate();
				long nbHoursBeforeBreakInMs = mApp.getUserSettings()
						.getPauseEveryHoursInMs();

				String when;
				// With no elapsed duration yet, or no start date, the countdown shows the full
				// interval instead.
				if (tripDuration > 0 && lastStartDate != null) {
					long now = (new Date()).getTime();
					long stopPlanned = lastStartDate.getTime()
							+ nbHoursBeforeBreakInMs;

					if (now > stopPlanned) {
						when = mApp.getString(R.string.triptrack_now);
					} else {

						when = TimeFormater.formatDurationInMs(stopPlanned
								- now, TimeFormater.Precision.H_M);
					}
				}

				else {

					when = TimeFormater.formatDurationInMs(
							nbHoursBeforeBreakInMs, TimeFormater.Precision.H_M);
				}
				mStopInValue.setText(when);
				
			} else if (mApp.getAppState().equals(TripTrackApp.State.PAUSED)) {
				mStopInLabel.setVisibility(View.GONE);
				mStopInValue.setVisibility(View.GONE);
			} else if (mApp.getAppState().equals(TripTrackApp.State.STOPPED)) {
				mStopInLabel.setVisibility(View.GONE);
				mStopInValue.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Same computation as updateDurationString, but it leaves the duration container's visibility
	 * unchanged. It is called after the pause-interval preference changes and from
	 * updateAppStatus.
	 */
	private void setDurationString(ClientTripData tripData, boolean isLive) {

		if (tripData != null) {
			long tripDuration = tripData.getCompatibilityTripDuration(isLive);

			mDurationValue.setText(TimeFormater.formatDurationInMs(
					tripDuration, TimeFormater.Precision.H_M));

			if (mApp.getAppState().equals(TripTrackApp.State.TRACKING)) {
				mStopInLabel.setVisibility(View.VISIBLE);
				mStopInValue.setVisibility(View.VISIBLE);
				Date lastStartDate = tripData.getLastStartOrResumeDate();
				long nbHoursBeforeBreakInMs = mApp.getUserSettings()
						.getPauseEveryHoursInMs();

				String when;
				if (tripDuration > 0 && lastStartDate != null) {
					long now = (new Date()).getTime();
					long stopPlanned = lastStartDate.getTime()
							+ nbHoursBeforeBreakInMs;

					if (now > stopPlanned) {
						when = mApp.getString(R.string.triptrack_now);
					} else {

						when = TimeFormater.formatDurationInMs(stopPlanned
								- now, TimeFormater.Precision.H_M);
					}
				}

				else {

					when = TimeFormater.formatDurationInMs(
							nbHoursBeforeBreakInMs, TimeFormater.Precision.H_M);
				}
				mStopInValue.setText(when);
			} else if (mApp.getAppState().equals(TripTrackApp.State.PAUSED)) {
				mStopInLabel.setVisibility(View.GONE);
				mStopInValue.setVisibility(View.GONE);
			} else if (mApp.getAppState().equals(TripTrackApp.State.STOPPED)) {
				mStopInLabel.setVisibility(View.GONE);
				mStopInValue.setVisibility(View.GONE);
			}
		}

	}


	/**
	 * With no trip the weather section is hidden; otherwise the trip's stored weather decides what
	 * is shown.
	 */
	private void setWeatherData(ClientTripData ctd) {
		if (ctd != null) {
			setWeatherData(ctd, ctd.getWeatherData());
		}
		else {
			hideWeather();
		}
	}

	private void setWeatherData(ClientTripData ctd, WeatherData wd) {
		
		if (ctd != null && wd != null) {
			showWeather(wd);
		}
		else {
			hideWeather();
		}
	}

	/**
	 * Shows the speedometer when live, but never hides it; hiding is left to setSpeed.
	 */
	private void updateSpeed(ClientTripPoint ctp) {

		if (isLive()) {
			LinearLayout ll = (LinearLayout) getView().findViewById(
					R.id.container_for_speedometer);
			ll.setVisibility(View.VISIBLE);
		}

		 if ((ctp != null) && (ctp.getSpeed() != null)) {
			 mLastSpeed = ctp.getSpeed();
		 } else {
			 mLastSpeed = 0;
		 }

		mDigitalSpeedoMeter.setValue(mApp.getSpeedValue(mLastSpeed));
		// Distance is refreshed here as well, so every caller of updateSpeed also updates the
		// distance meter.
		mDigitalDistanceMeter.setValue(mApp
				.getLongDistanceValue(getTripDistance()));

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Settings are reloaded before dispatch, so the refresh methods below read the new values.
		mApp.loadSettings();
		if ("unitSystem".equals(key)) {
			// A unit-system change reinitialises both meters, converting the cached speed and the
			// trip distance.
			initSpeedometer();
			initDistancemeter();
		} else if ("tempUnit".equals(key)) {
			updateTemparatureUnit(mApp.getUserSettings().getTempUnit());
		} else if ("proposePauseEvery".equals(key)) {
			setDurationString(getTrip(), isLive());
		} else if ("batterySaving".equals(key)) {
			initBatterySaving();
		}
	}

	private void updateTemparatureUnit(UserSettings.TempUnit tempUnit) {
		ClientTripData ctd = getTrip();
		// Nothing to refresh while no trip or weather is shown
		if (ctd == null || ctd.getWeatherData() == null) {
			// Returning early leaves the displayed temperature untouched.
			return;
		}
		WeatherData wd = ctd.getWeatherData();
		String formatedTemp = wd.getFormatedTemperature(mApp);

		TextView tv = (TextView) getView().findViewById(R.id.weatherTemperature);
		tv.setText(formatedTemp);

	}

	/**
	 * Outside live mode, caches the first non-null trip for the life of the fragment, which
	 * outlives configuration changes because the instance is retained. A null lookup is not
	 * cached, so it is retried on the next call. Live mode always reads the app's current trip;
	 * otherwise the trip is looked up by mTripId.
	 */
	private ClientTripData getTrip() {
		if (mTrip != null && !isLive()) {
			return mTrip;
		}

		if (isLive()) {
			mTrip = mApp.getTripData();
		}

		else {
			mTrip = mApp.getTripDataFromId(mTripId);
		}
		return mTrip;
	}


	public void notifyUserReady() {

	}

	private boolean isLive() {
		return mApp.isLive();
	}

	@Override
	public void notifNewPostalAddress(String addressString, Date dateAtLocationRequest) {
		// Only logs the address; this panel does not display it.
		Log.d("triptrack", "Geoloc received in trip info fragment:"
				+ addressString);
	}

	private void showWeather(WeatherData wd) {

		// A null weather leaves the section in whatever state it already had.
		if (wd != null) {
			View v = getView();
			LinearLayout ll = (LinearLayout) v
					.findViewById(R.id.weatherContainer);
			ll.setVisibility(View.VISIBLE);

			LinearLayout lld = (LinearLayout) v
					.findViewById(R.id.weatherDataContainer);
			lld.setVisibility(View.VISIBLE);

			ProgressBar pg = (ProgressBar) v.findViewById(R.id.loadingWeather);
			// Showing data hides the spinner that weatherInProgress displayed.
			pg.setVisibility(View.GONE);

			ImageView iv = (ImageView) v.findViewById(R.id.weatherIcon);
			iv.setImageBitmap(wd.getWeatherBitmapIcon(mApp));

			String formatedTemp = wd.getFormatedTemperature(getActivity());

			TextView tv = (TextView) v.findViewById(R.id.weatherTemperature);
			tv.setText(formatedTemp);
		}
	}

	private void hideWeather() {
		View v = getView();
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.weatherContainer);
		ll.setVisibility(View.GONE);
	}

	/**
	 * Shows the container with only the spinner and hides the previous values until showWeather or
	 * hideWeather replaces them.
	 */
	private void weatherInProgress() {
		View v = getView();
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.weatherContainer);
		ll.setVisibility(View.VISIBLE);

		LinearLayout lld = (LinearLayout) v
				.findViewById(R.id.weatherDataContainer);
		lld.setVisibility(View.GONE);

		ProgressBar pg = (ProgressBar) v.findViewById(R.id.loadingWeather);
		pg.setVisibility(View.VISIBLE);

	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (v.getId() == R.id.weatherContainer) {
			MapActivity ma = (MapActivity) getActivity();
			// The hosting activity must be a MapActivity, otherwise this cast throws
			// ClassCastException.
			ma.doRequestWeather();
		} else if (viewId == R.id.battery_saving) {
			OnTripFragmentListener otfl = (OnTripFragmentListener)getActivity();
			// Sends the inverse of the current setting but does not change the icon here;
			// initBatterySaving redraws it when the batterySaving preference changes or when
			// showBatterySaving is called.
			otfl.onBatterySavingModeChanged(! mApp.getUserSettings().isBatterySaving());
		} else if (viewId == R.id.duration_container) {
			LiveTripInfoListener tlil = (LiveTripInfoListener)getActivity();
			tlil.onDurationMeterClick();
		}
		
	}

	/**
	 * Passing null to each setter returns the panel to its no-trip state, hiding weather, speed,
	 * distance and duration; the point counter and the icons are left as they are.
	 */
	public void resetAll() {
		setWeatherData(null);
		setSpeed(null);
		setDistance(null);
		setDuration(null);
		setWeather(null);
	}

	/**
	 * Matches the duration background to the state. Tracking shows the driving image and the
	 * speedometer, paused shows the break image and hides the speedometer, and any other state
	 * clears the image without touching the countdown. The fragment's view must exist when this is
	 * called.
	 */
	public void updateAppStatus(TripTrackApp.State state) {
		ImageView durationBackground = (ImageView) getView().findViewById(R.id.duration_background);

		if (state.equals(TripTrackApp.State.TRACKING)) {
			setDurationString(mApp.getTripData(), true);
			durationBackground.setImageResource(R.drawable.driving);
			setSpeed(mApp.getTripData());
		}
		else if (state.equals(TripTrackApp.State.PAUSED)) {
			setDurationString(mApp.getTripData(), true);
			durationBackground.setImageResource(R.drawable.having_a_break);
			setSpeed(null);
		}
		else {
			// Resource id 0 clears the image.
			durationBackground.setImageResource(0);
		}

	}

	@Override
	public void showBatterySaving(boolean batterySavingOn) {
		// Reads the stored setting rather than the argument, so the icon follows whatever the user
		// settings hold.
		initBatterySaving();		
	}

	@Override
	public void showSatelliteView(boolean satelliteView) {
	}

	@Override
	public void showAddress(boolean showAddress) {
	}

	@Override
	public void weatherBeingRequested() {
		weatherInProgress();		
	}

	/**
	 * Called from onResume with the app's current state and from the connectivity broadcast with
	 * its extra.
	 */
	private void updateNetworkStatus(boolean connected) {
		if (connected) {
			mDataConnectionStatus.setImageResource(R.drawable.ic_network_data_on);
		} else {
			mDataConnectionStatus
					.setImageResource(R.drawable.ic_network_data_off);
		}
	}
}
