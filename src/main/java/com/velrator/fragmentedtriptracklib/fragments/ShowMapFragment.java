/*
 * Shows trips on an embedded map inside a support fragment. The trip being recorded or viewed is
 * drawn as a polyline with start, end, message, weather and top-speed markers. An optional
 * original trip can be drawn thinner for replay, and a replay dashboard is filled from a
 * background task on each new live point. The map comes from a child MySupportMapFragment, and
 * mMap stays null until its onMapCreated callback runs. That callback calls initMap and then draws
 * any trip data stored earlier through setCurrentTripDataToMap or setOriginalTripDataToMap. Camera
 * zoom and position are saved to the app object in freezeMapProperties and restored by initMap.
 * Accelerometer and magnetometer readings can rotate the camera, and preference changes trigger a
 * full redraw or a marker refresh.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.MapActivity;
import com.velrator.fragmentedtriptracklib.PostMessageActivity;
import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TripImageGalleryActivity;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.app.settings.UserSettings;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.AdvancedStatsAsyncTaskRes;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.GeocoderAsyncTask;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.GeocoderReq;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.GeocoderResp;
import com.velrator.fragmentedtriptracklib.asynctasks.tripreplay.TripReplayUpdateReq;
import com.velrator.fragmentedtriptracklib.asynctasks.tripreplay.TripReplayUpdateRes;
import com.velrator.fragmentedtriptracklib.asynctasks.tripreplay.TripReplayUpdateTask;
import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherData;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.constants.Direction;
import com.velrator.fragmentedtriptracklib.constants.IntentActions;
import com.velrator.fragmentedtriptracklib.customviews.MapInfoWindowAdapter;
import com.velrator.fragmentedtriptracklib.helper.ClientInboxMessageMapHelper;
import com.velrator.fragmentedtriptracklib.helper.DebugToast;
import com.velrator.fragmentedtriptracklib.helper.JsonHelper;
import com.velrator.fragmentedtriptracklib.helper.MapMarkerHelper;
import com.velrator.fragmentedtriptracklib.helper.UserMarker;
import com.velrator.fragmentedtriptracklib.interfaces.AppListener;
import com.velrator.fragmentedtriptracklib.interfaces.GeocoderResponseListener;
import com.velrator.fragmentedtriptracklib.interfaces.LiveTripListener;
import com.velrator.fragmentedtriptracklib.interfaces.MapUpdateListener;
import com.velrator.fragmentedtriptracklib.interfaces.OnTripFragmentListener;
import com.velrator.fragmentedtriptracklib.interfaces.TripMapDetailsListener;
import com.velrator.fragmentedtriptracklib.interfaces.TripReplayUpdateResponse;
import com.velrator.fragmentedtriptracklib.trip.ClientInboxMessage;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripMetaData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;
import com.velrator.fragmentedtriptracklib.trip.TripPointAddress;
import com.velrator.fragmentedtriptracklib.trip.TripPointPosition;
import com.velrator.fragmentedtriptracklib.utils.CheckPermissions;
import com.velrator.fragmentedtriptracklib.utils.DateTimeUtils;
import com.velrator.triptrackercommon.common.InboxMessage;
import com.velrator.triptrackercommon.common.PostTripImage;
import com.velrator.triptrackercommon.common.TripPointType;
import com.velrator.triptrackercommon.common.TripStatusTracking;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * One object receives callbacks from the host activity, the app, the sensors, the checkboxes,
 * shared preferences and the replay task. Several of these callbacks, such as onResume and
 * onSharedPreferenceChanged, use mApp and views set in onCreateView without null checks.
 */
public class ShowMapFragment extends Fragment implements MapUpdateListener,
		GoogleMap.OnInfoWindowClickListener, AppListener, LiveTripListener,
		SensorEventListener, CompoundButton.OnCheckedChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, TripReplayUpdateResponse {
	/**
	 * Bundle key under which mQuickOptionsDisplay is saved in onSaveInstanceState and read back in
	 * onCreateView.
	 */
	private static final String QUICK_OPTIONS_DISPLAY = "QUICK_OPTIONS_DISPLAY";
	/**
	 * Minimum change in degrees before the camera bearing follows the compass. With a stable
	 * bearing of 90, a reading of 100 is ignored, while a reading of 106 rotates the camera.
	 */
	private static final float mDegreeThreshHoldBeforeUpdate = 15.0f;
	/**
	 * Grey segments that bridge pause-to-resume gaps. doPauseResumeLine rebuilds the list,
	 * doPauseResumeLineNewPoint appends to it, and resetPauseResumeLine empties it and sets it to
	 * null.
	 */
	private ArrayList<PolylineOptions> mPausedSections;
    /**
     * Pause segment drawn for the latest live point; it is removed before the next live pause
     * segment is drawn.
     */
    private Polyline mLastPausePolyline;
    /**
     * Marker shown after a map tap near the current trip; null when no such marker is shown, which
     * isDisplayingTripPositionMarker relies on.
     */
    private Marker mTripPositionMarker;
    private MapInfoWindowAdapter mMapInfoWindowAdapter;

	/**
	 * Null until the child map fragment reports creation, so most drawing methods check it first.
	 */
	protected GoogleMap mMap;
	/**
	 * Stroke width read from app settings by setPolylineOptions and again when the strokeWidth
	 * preference changes.
	 */
	protected int mLineWidthDip;
	protected RelativeLayout mDurations;
	private Polyline mCurrentTripPolyline;
	private Polyline mOriginalTripPolyline;
	protected Button mMarkerSelector;
	/**
	 * Last visible state set by showDashboard (EXPANDED or MINIMIZED). The GONE case does not
	 * change it, so the controller click in onClick toggles between these two states.
	 */
	private DashboardDisplay mCurrentDisplay;
	/**
	 * State of the quick-options panel; it survives recreation through the saved instance state.
	 */
	private DashboardDisplay mQuickOptionsDisplay;

	protected TripTrackApp mApp;
	private AdView mAdView;

	// UI elements
	private Button mConsumeInapp;
	private CheckBox mAutoBearing;
	private CheckBox mHighSampling;
	private CheckBox mSatelliteView;
	private CheckBox mShowAddress;
	private TextView mAddressOrTitleView;
	private TextView mBatterySavingView;
	private Marker mTopSpeedMarker;
	// stats
	private AdvancedStatsAsyncTaskRes mAdvancedStats;

	// orientation sensors
	private SensorManager mSensorManager;
	private Sensor mSensorAccelerometer;
	private Sensor mSensorMagneticField;
	// orientation data
	private float[] mValuesAccelerometer;
	private float[] mValuesMagneticField;
	private float[] mMatrixR;
	private float[] mMatrixI;
	private float[] mMatrixValues;
	/**
	 * Bearing in degrees last applied to the camera. Null means none has been applied yet, so the
	 * next sensor reading is applied at once.
	 */
	private Double mStableBearing;
	/**
	 * True only when both the accelerometer and the magnetic field sensor exist; otherwise auto
	 * bearing is hidden and never registers.
	 */
	private boolean mHasAllRequiredSensors = false;
	/**
	 * Guards registerSensorListeners and unregisterSensorListeners against double registration or
	 * double removal.
	 */
	private boolean mHasSensorListener;

	/**
	 * Used by updateBearing to read the current display rotation.
	 */
	private WindowManager mWindowManager;

	// trip replay direction
	private Direction mDir;

	// trip replay overlay display
	private LinearLayout mContainerForReplayInfo;
	private ImageView mContainerForReplayController;
	/**
	 * Cached destination text for the replay dashboard. Once it is non-null, onSuccess does not
	 * look it up or geocode it again.
	 */
	private String mDestination;
	private ClientTripData mOriginalTripData;
	/**
	 * Non-null while a replay update is running. updateReplayDashboard starts no new request until
	 * onSuccess or onFailure sets it back to null, so at most one request runs at a time.
	 */
	private AsyncTask<TripReplayUpdateReq, Void, TripReplayUpdateRes> mAsyncTask;
	/**
	 * Non-null while a destination geocoding request is running; the response listener sets it
	 * back to null.
	 */
	private AsyncTask<GeocoderReq, Void, GeocoderResp> mGeocodingAsyncTask;
	private ClientTripData mCurrentTripData;
	private MySupportMapFragment mMapFragment;

	// variable for markers
	private Vector<Marker> mOriginalTripMarkers = new Vector<Marker>();
	/**
	 * Links each weather marker to its trip point so snippets can be rebuilt when the temperature
	 * unit changes.
	 */
	private HashMap<Marker, ClientTripPoint> mWeatherMarkers = new HashMap<Marker, ClientTripPoint>();
	/**
	 * Links each message marker to its inbox message. It is passed to the info window adapter and
	 * read in onInfoWindowClick.
	 */
	private HashMap<Marker, ClientInboxMessage> messageMarkerMapper = new HashMap<Marker, ClientInboxMessage>();
	private Marker mMyPosMarker;
	/**
	 * These options objects are reused across redraws; their points accumulate until resetMapLines
	 * clears them.
	 */
	private PolylineOptions mPolylineCurrentTripOptions;
	private PolylineOptions mPolylineOriginalTripOptions;
	/**
	 * Null for the live or current trip; otherwise the id of the past trip being shown. It selects
	 * the trip in setMultiPurposeString and the gallery id in onInfoWindowClick.
	 */
	private Integer mTripId = null;
	private TextView mTvDebugZone;

	/**
	 * Rebuilds the snippet of each stored weather marker from its trip point. The text is
	 * formatted by WeatherData with the app context, which follows the current settings.
	 */
	protected void updateTemparatureUnitMarkers(UserSettings.TempUnit tempUnit) {
		Set<Marker> keys = mWeatherMarkers.keySet();
		for (Marker k : keys) {
			ClientTripPoint tp = mWeatherMarkers.get(k);
			if (tp != null) {
				WeatherData wd = new WeatherData(tp);
				String snippet = wd.getFormatedTemperature(mApp);
				k.setSnippet(snippet);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mApp = (TripTrackApp) getActivity().getApplicationContext();
		// Polyline options must exist before the map callback, because initMap adds polylines
		// built from them.
		setPolylineOptions();

		View rootView;
		// In the ad-free layout mAdView stays null, and the pause, resume and destroy handlers
		// check for that.
		if (mApp.isAdFree()) {
			rootView = inflater.inflate(R.layout.fragment_show_map,
					container, false);
			
		} else {
			rootView = inflater.inflate(R.layout.fragment_show_map_ads, container,
					false);
			
			mAdView = (AdView) rootView.findViewById(R.id.adView);
			// The request is built with the emulator registered as a test device.
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			mAdView.loadAd(adRequest);
		}

		// On a fresh start the quick options begin hidden; after recreation their saved state is
		// restored.
		if (savedInstanceState != null) {
			mQuickOptionsDisplay = (DashboardDisplay) savedInstanceState
					.getSerializable(QUICK_OPTIONS_DISPLAY);
		} else {
			mQuickOptionsDisplay = DashboardDisplay.GONE;
		}

		mContainerForReplayInfo = ((LinearLayout) rootView
				.findViewById(R.id.container_for_replay));
		mContainerForReplayController = (ImageView) rootView
				.findViewById(R.id.container_for_replay_controller);
		mContainerForReplayController.setOnClickListener(this);
		// hide it if in Map Activity only:
		if (mContainerForReplayInfo != null) {
			// The replay dashboard starts hidden; updateAppStatus shows it once original trip data
			// has been set.
			showDashboard(rootView, DashboardDisplay.GONE);
		}

		ImageView quickOptionsController = (ImageView) rootView
				.findViewById(R.id.quickOptionsController);
		quickOptionsController.setOnClickListener(this);

		// address view
		mAddressOrTitleView = (TextView) rootView
				.findViewById(R.id.addressView);
		mAddressOrTitleView.setVisibility(View.GONE);
		mAddressOrTitleView.setOnClickListener(this);

		mBatterySavingView = (TextView) rootView
				.findViewById(R.id.batterySavingView);
		mBatterySavingView.setVisibility(View.GONE);

		mMapFragment = new MySupportMapFragment();
		// Runs only after the child map view exists; this is the first point where mMap can be
		// used. Trip data stored before the map was ready is drawn here.
		mMapFragment.itsMapViewCreatedListener = new MySupportMapFragment.MapViewCreatedListener() {

			@Override
			public void onMapCreated() {
				mMap = mMapFragment.getMap();
				initMap();

				// With a replay direction set, original-trip markers are drawn small so the live
				// trip stands out.
				UserMarker.Size size = UserMarker.Size.NORMAL;
				if (mDir != null) {
					size = UserMarker.Size.SMALL;
				}
				if (mOriginalTripData != null) {
					setOriginalTripDataToMap(mOriginalTripData, size, mDir);
				}

				if (mCurrentTripData != null) {
					setCurrentTripDataToMap(mCurrentTripData);
				}

				if (mMap != null) {
					mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
						
						@Override
						public void onMapClick(LatLng latLng) {
							// A first tap only closes open quick options. Otherwise a tap toggles
							// a marker on the current trip point closest to the tap position.
							if (!hideQuickOptions()) {
								// if not qo displayed, do normal behavior:
								Log.d("triptrack", "Click on map. (Lat,Lng)="+latLng.latitude+","+latLng.longitude);
								if (mCurrentTripData != null) {
									if (isDisplayingTripPositionMarker()) {
										hideTripPositionMarker();
									} else {
										TripPointPosition tripPosition = mCurrentTripData.getTripPointPositionClosestTo(latLng);
										showTripPositionMarker(tripPosition);
									}
								}
							}
							
						}
					});
					mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
						
						@Override
						public boolean onMyLocationButtonClick() {
							 // Returning false keeps the map's default handling of the my-location
							 // button, which moves the camera to the user's position.
							 return false;
						}
					});
				}
			}
		};

		// The child fragment manager ties the map fragment's lifecycle to this fragment.
		FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.container_for_map, mMapFragment);
		transaction.commit();

		mAutoBearing = (CheckBox) rootView.findViewById(R.id.autoBearing);
		mAutoBearing.setChecked(mApp.getUserSettings().isMapAutoBearing());
		mAutoBearing.setOnCheckedChangeListener(this);
		mShowAddress = (CheckBox) rootView.findViewById(R.id.show_address);
		mShowAddress.setChecked(mApp.getUserSettings().isShowAddress());
		mShowAddress.setOnCheckedChangeListener(this);
		mHighSampling = (CheckBox) rootView.findViewById(R.id.highSampling);
		mHighSampling.setChecked(mApp.isHighSampling());
		mHighSampling.setOnCheckedChangeListener(this);
		// The high sampling option is wired up but kept hidden.
		mHighSampling.setVisibility(View.GONE);
		mSatelliteView = (CheckBox) rootView.findViewById(R.id.satelliteView);
		mSatelliteView.setChecked(mApp.getUserSettings().isMapViewTypeSatellite());
		mSatelliteView.setOnCheckedChangeListener(this);
		mConsumeInapp = (Button) rootView.findViewById(R.id.debug_consume);
		//DEBUG:
		mConsumeInapp.setVisibility(View.GONE);
		mConsumeInapp.setOnClickListener(this);
		mMarkerSelector = (Button) rootView
				.findViewById(R.id.marker_selection_button);
		mMarkerSelector.setOnClickListener(this);
		// Applies the restored quick-options state to the new views.
		setQuickOptionsDisplay(rootView, mQuickOptionsDisplay);

		// register listener for preference changes:
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mApp);
		// Registered here and unregistered in onDestroy.
		sp.registerOnSharedPreferenceChangeListener(this);

		mSensorManager = (SensorManager) getActivity().getSystemService(
				Activity.SENSOR_SERVICE);

		mSensorAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorMagneticField = mSensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Auto bearing needs both sensors; without them the checkbox is hidden and
		// registerSensorListeners does nothing.
		mHasAllRequiredSensors = (mSensorAccelerometer != null && mSensorMagneticField != null);
		if (!mHasAllRequiredSensors) {
			mAutoBearing.setVisibility(View.GONE);
		}

		// Buffers allocated once and reused for each sensor event. The two rotation matrices are
		// 3x3 (9 floats), and getOrientation fills 3 angles.
		mValuesAccelerometer = new float[3];
		mValuesMagneticField = new float[3];

		mMatrixR = new float[9];
		mMatrixI = new float[9];
		mMatrixValues = new float[3];

		mWindowManager = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the quick-options state is saved; the trip data is set again by the host.
		outState.putSerializable(QUICK_OPTIONS_DISPLAY, mQuickOptionsDisplay);
	}

	/**
	 * Cycles the panel state: GONE or MINIMIZED becomes EXPANDED, and EXPANDED becomes GONE.
	 * MINIMIZED is never produced here.
	 */
	protected void updateQuickOptionsDisplay() {
		switch (mQuickOptionsDisplay) {
		case GONE:
			mQuickOptionsDisplay = DashboardDisplay.EXPANDED;
			break;
		case MINIMIZED:
			mQuickOptionsDisplay = DashboardDisplay.EXPANDED;
			break;
		case EXPANDED:
		default:
			mQuickOptionsDisplay = DashboardDisplay.GONE;
			break;
		}

		setQuickOptionsDisplay(getView(), mQuickOptionsDisplay);

	}

	/**
	 * Looks up the panel inside the given view, so v must be the fragment root (getView() returns
	 * null before onCreateView has finished).
	 */
	private void setQuickOptionsDisplay(View v, DashboardDisplay mode) {
		LinearLayout options = (LinearLayout) v
				.findViewById(R.id.quickOptionList);

		if (mode == DashboardDisplay.MINIMIZED) {
			options.setVisibility(View.GONE);
		} else if (mode == DashboardDisplay.EXPANDED) {
			options.setVisibility(LinearLayout.VISIBLE);
		} else if (mode == DashboardDisplay.GONE) {
			options.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter receives messageMarkerMapper, the same map that positionMessages and
		// positionOneMessageMarker fill.
		mMapInfoWindowAdapter = new MapInfoWindowAdapter(getActivity(), messageMarkerMapper);

		// register broadcast receiver for VIP list modified:
		getActivity().registerReceiver(mReceiverVipListUpdated,
				new IntentFilter("com.velrator.triptracker.VIP_LIST_CHANGED"), IntentActions.IA_PERMISSION, null);

		// Sets the title, address or battery-saving text once the activity exists.
		syncViewData();
	}

	/**
	 * A live trip shows the address of the trip in progress; otherwise the trip selected by
	 * mTripId is shown.
	 */
	private void syncViewData() {
		if (mApp != null) {
			if (mApp.isLive()) {
				// get live address and date
				setMultiPurposeString(true, mApp.getTripData());
			} else {
				setMultiPurposeString(false, mApp.getTripDataFromId(mTripId));
			}
		}
	}

	public void onStart() {
		super.onStart();

		// Skipped when the fragment is detached or onCreateView has not set mApp yet.
		if (getActivity() != null && mApp != null) {
			updateAppStatus(mApp.getAppState());
		}
	}

	public void onResume() {
		if (mAdView != null) {
			mAdView.resume();
		}
		super.onResume();
		
		// Refreshes the address text and the replay dashboard visibility on each resume.
		updateAppStatus(mApp.getAppState());

        // Restores the auto-bearing checkbox from settings; registering twice is prevented by
        // mHasSensorListener.
        if (mApp.getUserSettings().isMapAutoBearing()) {
			mAutoBearing.setChecked(true);
			registerSensorListeners();
		} else {
			mAutoBearing.setChecked(false);
		}
	}

	public void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
		// Saves the camera before the map goes idle, and stops the sensors while the fragment is
		// not in the foreground.
		freezeMapProperties();
		unregisterSensorListeners();
	}

	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();

		// Matches the registration done in onActivityCreated.
		getActivity().unregisterReceiver(mReceiverVipListUpdated);

		// Releases the trip data's display resources before the map is cleared.
		if (mCurrentTripData != null) {
			mCurrentTripData.freeHeavyDisplayResources();
		}
		if (mOriginalTripData != null) {
			mOriginalTripData.freeHeavyDisplayResources();
		}

		if (mMap != null) {
			// Any exception during map teardown is logged rather than thrown, so the preference
			// listener below is still unregistered.
			try{
				freezeMapProperties();
				if (mCurrentTripPolyline != null) {
					mCurrentTripPolyline.remove();
				}
				mCurrentTripPolyline = null;
				if (mOriginalTripPolyline != null) {
					mOriginalTripPolyline.remove();
				}
				mOriginalTripPolyline = null;

				mMap.clear();
			}
			catch(Exception e){
				Log.w("triptrack",
						"pb try to destroy the map fragment:" + e.getMessage());
			}
		}

		// unregister listener for preference changes:
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mApp);
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Clears cached stats and removes the old polylines. It then configures the map UI and
	 * listeners, adds fresh polylines built from the shared options, and moves the camera to the
	 * last saved position and zoom.
	 */
	protected void initMap() {
		resetInfos();

		if (mMap != null) {
			// important to check erase from VM to avoid delay on screen after
			// screen rotation
			if (mCurrentTripPolyline != null) {
				mCurrentTripPolyline.remove();
				mCurrentTripPolyline = null;
			}
			if (mOriginalTripPolyline != null) {
				mOriginalTripPolyline.remove();
				mOriginalTripPolyline = null;
			}

			try {
				// The my-location layer is enabled only when GPS permission is granted; a
				// SecurityException is logged instead of propagated.
				if (CheckPermissions.canUseGps(getActivity())) {
					mMap.setMyLocationEnabled(true);
				} 
			} catch (SecurityException e) {
				Log.e("triptrack", "Permission issue: " + e.getCause());
			}
			// The my-location button is enabled whether or not the my-location layer above was
			// turned on.
			mMap.getUiSettings().setMyLocationButtonEnabled(true);
			setMapViewTypeSatellite(mApp.getUserSettings().isMapViewTypeSatellite());
			// The compass is turned off; auto bearing rotates the camera itself.
			mMap.getUiSettings().setCompassEnabled(false);
			
			mMap.setOnInfoWindowClickListener(this);
			mMap.setInfoWindowAdapter(mMapInfoWindowAdapter);
			
			// Re-reads colour and width so the new polylines follow the current settings.
			setPolylineOptions();
			mCurrentTripPolyline = mMap.addPolyline(mPolylineCurrentTripOptions);
			mOriginalTripPolyline = mMap
					.addPolyline(mPolylineOriginalTripOptions);

			mMap.setTrafficEnabled(mApp.getShowTraffic());
			Double lat = mApp.getLastMapLat();
			Double lng = mApp.getLastMapLng();
			// moveCamera jumps without animation, unlike centerMap, which animates.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(lat, lng), mApp.getLastZoom()));
		}
	}

	/**
	 * Ignored until the map exists.
	 */
	public void addTripWeatherPointToMap(ClientTripPoint tp) {
		if (mMap != null) {
			updateWeatherMarkers(tp);
		}
	}

	private void updateInfos(ClientTripData ctd) {
	}

	/**
	 * Drops cached advanced stats so they are computed again for the new data.
	 */
	private void resetInfos() {
		mAdvancedStats = null;
	}

	/**
	 * Extends the current trip line by one live point and adds the start and message markers it
	 * needs. It also draws any pause segment, moves the top-speed marker, and removes the
	 * my-position marker. nbPoints is the trip's point count including tp, so 1 means tp is the
	 * first point.
	 */
	private void updateMarkers(ClientTripPoint tp, int nbPoints) {
		// New point transformed in a poly line, overlayed on top of actual map:

		if (mCurrentTripPolyline == null) {
			mCurrentTripPolyline = mMap.addPolyline(mPolylineCurrentTripOptions);
		}
		// The extended list is set back with setPoints so the map redraws the line.
		List<LatLng> list = mCurrentTripPolyline.getPoints();
		list.add(tp.getLatLng());
		mCurrentTripPolyline.setPoints(list);

		// Start marker
		if (nbPoints == 1) {
			// Start marker for the first point, anchored at its bottom centre so the pin tip sits
			// on the position.
			if (mApp.isShowMarker(TripTrackApp.MarkerType.START_END)) {
				Bitmap startMarker = UserMarker.getTripMarker(mApp, UserMarker.Type.START);
				mMap.addMarker(new MarkerOptions()
						.position(tp.getLatLng())
						.icon(BitmapDescriptorFactory.fromBitmap(startMarker))
						.anchor(0.5f, 1.0f)
						.title(mApp.getResources().getString(R.string.triptrack_log_tripstart))
						.snippet(tp.getStringTime(mApp)));
			}
		}

		// Message marker
		if (mApp.isShowMarker(TripTrackApp.MarkerType.MESSAGES)) {
			if (tp.getMsg() != null) {
				if (tp.getType().equals(TripPointType.CHECKPOINT_OF_MINE)) {

					String title = getResources().getString(
							R.string.msg_message_at, tp.getStringTime(mApp));
					Bitmap msgMarker = UserMarker.getTripMarker(mApp,
							UserMarker.Type.MSG_MOBILE_TO_FOLLOWERS);

					mMap.addMarker(new MarkerOptions()
							.position(tp.getLatLng())
							.icon(BitmapDescriptorFactory.fromBitmap(msgMarker))
							.anchor(0.5f, 1.0f).title(title)
							.snippet(tp.getMsg()));
				} else if (tp.getType().equals(TripPointType.WEATHER_POINT)) {
					// no marker.
					Log.w("triptrack",
							"WEATHER_POINT display request, should not happen here...");
				}
			}
		}

		// Falls back to the app's live trip when no trip has been set on the map.
		ClientTripData td = mCurrentTripData;
		if (td == null) {
			// no trip set on the map: use the live trip
			td = mApp.getTripData();
		}
		doPauseResumeLineNewPoint(td);

		// new top speed: move the top speed marker
		if (td != null && td.getFastestSpeed() == tp.getSpeed().floatValue()) {
			// Reached when tp's speed equals the trip's fastest speed, compared as exact floats.
			// tp is then the new top speed: the old marker is removed, a toast is shown, and a new
			// marker is placed if that marker type is enabled.
			if (mTopSpeedMarker != null) {
				mTopSpeedMarker.remove();
			}

			Toast.makeText(getActivity(), R.string.triptrack_top_speed_updated,
					Toast.LENGTH_LONG).show();
			if (mApp.isShowMarker(TripTrackApp.MarkerType.TOP_SPEED)) {
				mTopSpeedMarker = MapMarkerHelper.addTopSpeedMarker(getActivity(), mMap, tp);
			}
		}

		// stop displaying my old pos (if ever existing)
		if (mMyPosMarker != null) {
			// The my-position marker is dropped after each live point.
			mMyPosMarker.remove();
			mMyPosMarker = null;
		}
	}

	/**
	 * Adds a marker only for weather points that carry a message, and only when weather markers
	 * are enabled. The title is "time:description" and the snippet is the formatted temperature.
	 */
	private void updateWeatherMarkers(ClientTripPoint tp) {
		if (tp.getMsg() != null && tp.getType().equals(TripPointType.WEATHER_POINT)
				&& mApp.isShowMarker(TripTrackApp.MarkerType.WEATHER)) {
			WeatherData wd = new WeatherData(tp);
			Bitmap weatherBitmap = UserMarker.getWeatherMarker(mApp, wd);
			float[] anchors = UserMarker.getWeatherAnchor();
			// marker title is set as time and weather description:
			String title = tp.getStringTime(mApp)+":"+wd.getDescription();
			String snippet = wd.getFormatedTemperature(mApp);
			MarkerOptions weatherMarker = new MarkerOptions()
					.position(tp.getLatLng())
					.icon(BitmapDescriptorFactory.fromBitmap(weatherBitmap))
					.anchor(anchors[0], anchors[1])
					.title(title).snippet(snippet);
			Marker m = mMap.addMarker(weatherMarker);

			mWeatherMarkers.put(m, tp);
		}
	}

	/**
	 * Empties the map and the line data, then drops cached stats; initMap must run before anything
	 * is drawn again.
	 */
	public void resetAllMap() {
		resetMapLines();
		resetInfos();
	}

	/**
	 * Updates the address text. Dashboard visibility depends only on whether original trip data is
	 * set, not on appState.
	 */
	public void updateAppStatus(TripTrackApp.State appState) {
		showOrHideAddressView();
		
		// show the replay dashboard only when replaying a trip:
		if (mOriginalTripData != null) {
			showDashboard(getView(), DashboardDisplay.EXPANDED);
		} else {
			showDashboard(getView(), DashboardDisplay.GONE);
		}
	}

	/**
	 * Always stores td and clears cached stats, but draws only when the map exists and td has
	 * points. The drawing covers the start marker, one pass over the points (fastest point,
	 * weather and message markers, line points), the end marker, the polyline, pause segments, the
	 * top-speed marker, message markers and image loading. It ends by centring on the trip's last
	 * point.
	 */
	public void setCurrentTripDataToMap(ClientTripData td) {
		mAdvancedStats = null;
		mCurrentTripData = td;
		if (td != null && mMap != null && td.hasPoints()) {
			LatLngBounds.Builder latLngBoundBuilder = new LatLngBounds.Builder();
			// The fastest point is the first one whose speed is strictly above every earlier
			// speed. With speeds 0, 5, 5, the first point with speed 5 is chosen.
			Float currentHighest = (float) -1;
			ClientTripPoint currentHighestPoint = null;

			// Message positioning starts again from the first message.
			td.setLastProcessedMessageIdx(0);

			// set the position where the trip started:
			if (mApp.isShowMarker(TripTrackApp.MarkerType.START_END)) {
				Bitmap startMarker = UserMarker.getTripMarker(mApp, UserMarker.Type.START);
				ClientTripPoint startP = td.getFirstLocation();
				mMap.addMarker(new MarkerOptions()
						.position(startP.getLatLng())
						.icon(BitmapDescriptorFactory.fromBitmap(startMarker))
						.anchor(0.5f, 1.0f)
						.title(mApp.getResources().getString(R.string.triptrack_log_tripstart))
						.snippet(startP.getStringTime(mApp)));
			}

			Bitmap msgMarker = null;
			for (ClientTripPoint tp : td.getPoints()) {
				LatLng latLng = tp.getLatLng();

				if (tp.getSpeed() > currentHighest) {
					currentHighest = tp.getSpeed();
					currentHighestPoint = tp;
				}
				
				// A point with a non-null type other than CHECKPOINT_OF_MINE gets a weather marker
				// only if it is a weather point and weather markers are enabled. A null type or an
				// own checkpoint falls to the message branch.
				if (tp.getMsg() != null) {

					// Info: both types have a link between the tp and a
					// clientInboxMessage but not same way to display it:

					if (tp.getType() != null
							&& !tp.getType().equals(TripPointType.CHECKPOINT_OF_MINE)) {
						if (tp.getType().equals(TripPointType.WEATHER_POINT) && mApp.isShowMarker(TripTrackApp.MarkerType.WEATHER)) {
								WeatherData wd = new WeatherData(tp);
								Bitmap weatherBitmap = UserMarker.getWeatherMarker(mApp, wd);
								float[] anchors = UserMarker.getWeatherAnchor();
								// marker title is set as weather description:
								String title = wd.getDescription();
								// marker snippet is temperature and time:
								String content = wd.getFormatedTemperature(mApp);
								String time = tp.getStringTime(mApp);
								content += " - " + time;
								MarkerOptions weatherMarker = new MarkerOptions()
										.position(latLng)
										.icon(BitmapDescriptorFactory.fromBitmap(weatherBitmap))
										.anchor(anchors[0], anchors[1])
										.title(title).snippet(content);
								Marker m = mMap.addMarker(weatherMarker);

								mWeatherMarkers.put(m, tp);
						}
					} else {
						String title = getResources().getString(R.string.msg_message_at, tp.getStringTime(mApp));
						// The message bitmap is built once, on first need, and reused for every
						// later message marker in the loop.
						if (msgMarker == null) {
							msgMarker = UserMarker.getTripMarker(mApp, UserMarker.Type.MSG_MOBILE_TO_FOLLOWERS);
						}
						//display the message only if user said so:
						if (mApp.isShowMarker(TripTrackApp.MarkerType.MESSAGES)) {
							mMap.addMarker(new MarkerOptions()
								.position(latLng)
								.icon(BitmapDescriptorFactory.fromBitmap(msgMarker))
								.anchor(0.5f, 1.0f)
								.title(title)
								.snippet(tp.getMsg()));
						}
					}
				}

				// Points go onto the shared options object, so the map must be reset before
				// redrawing; refreshMarkers and the preference handler do this first.
				mPolylineCurrentTripOptions.add(latLng);
				latLngBoundBuilder.include(latLng);
			}

			// set the position of the end:
			ClientTripPoint endP = td.getLastLocation();

			// An end marker is drawn only when recording has stopped; while recording, the end is
			// still moving.
			if (mApp.getAppState().equals(TripTrackApp.State.STOPPED)) {
				// no more my position, display end:
				if (mApp.isShowMarker(TripTrackApp.MarkerType.START_END)) {
					Bitmap endMarker = UserMarker.getTripMarker(mApp, UserMarker.Type.END);
					mMap.addMarker(new MarkerOptions()
							.position(endP.getLatLng())
							.icon(BitmapDescriptorFactory.fromBitmap(endMarker))
							.anchor(0.5f, 1.0f)
							.title(mApp.getResources().getString(R.string.triptrack_log_tripend))
							.snippet(endP.getStringTime(mApp)));
				}
			} else {
				// trip being recorded no need to update my marker (position in
				// future...)
				if (mMyPosMarker != null) {
					mMyPosMarker.remove();
				}
			}

			// The polyline is added once, after all points are on the options.
			mCurrentTripPolyline = mMap
					.addPolyline(mPolylineCurrentTripOptions);
			// Pause segments for the current trip always use the normal width.
			doPauseResumeLine(td, UserMarker.Size.NORMAL);

			if (mTopSpeedMarker != null) {
				mTopSpeedMarker.remove();
			}

			if (mApp.isShowMarker(TripTrackApp.MarkerType.TOP_SPEED)) {
				// currentHighestPoint is never null here, because td has points and any speed
				// above -1 replaces the initial value.
				mTopSpeedMarker = MapMarkerHelper.addTopSpeedMarker(getActivity(), mMap, currentHighestPoint);
			}

            // draw the messages
            positionMessages(td);
            // Loads bitmaps for image messages so the info window can show them.
            loadTripImages(getActivity(), td);

            // center on the end of the trip
            centerMap(endP.getLat().doubleValue(), endP.getLng().doubleValue(), getLastZoom());
        }
	}

	/**
	 * Load the images of the trip image messages that are not loaded yet.
	 * @param c
	 * @param td
	 */
	private void loadTripImages(Context c, ClientTripData td) {
		// Only image messages whose bitmap has not been loaded yet are loaded; a null context or a
		// null message list does nothing.
		if (c != null && td != null && td.getInboxMessages() != null) {
			ArrayList<ClientInboxMessage> messageList = td.getInboxMessages();

			for (ClientInboxMessage cim : messageList) {
				if (cim.getType().equals(InboxMessage.Type.MSG_TRIP_IMAGE)) {
					if (cim.getBitmap() == null) {
						cim.loadBitmap(c);
					}
				}
			}

		}
	}

	/**
	 * The helper places the markers. Its marker-to-message map is merged into messageMarkerMapper
	 * so info window clicks can find each message.
	 */
	private void positionMessages(ClientTripData td) {
		if (mApp.isShowMarker(TripTrackApp.MarkerType.MESSAGES)) {
			HashMap<Marker, ClientInboxMessage> map = ClientInboxMessageMapHelper.positionMessages(mApp, mMap, td);
			if (map != null && map.size() > 0)
				//keep references 
				messageMarkerMapper.putAll(map);
		}
	}

	/**
	 * Same as above, with markers drawn at the given size.
	 */
	private void positionMessages(ClientTripData td, UserMarker.Size size) {
		if (mApp.isShowMarker(TripTrackApp.MarkerType.MESSAGES)) {
			HashMap<Marker, ClientInboxMessage> map = ClientInboxMessageMapHelper.positionMessages(mApp, mMap, td, size);
			if (map != null && map.size() > 0)
				//keep references 
				messageMarkerMapper.putAll(map);
		}
	}

	/**
	 * Stores td and the replay direction even when the map is not ready, so onMapCreated can draw
	 * them later; td itself must be non-null. When the map is ready it draws the start, message,
	 * weather, end and top-speed markers, collecting most of them in mOriginalTripMarkers. It then
	 * draws the thinner line, centres the camera only when no current trip is shown, and adds
	 * pause segments and message markers.
	 */
	public void setOriginalTripDataToMap(ClientTripData td, UserMarker.Size size,	Direction replayDir) {
		mOriginalTripData = td;
		mDir = replayDir;

		if (mMap != null && td.hasPoints()) {
			LatLngBounds.Builder latLngBoundBuilder = new LatLngBounds.Builder();

			// first: reset to 0 the message index to be synced on trip replay
			td.setLastProcessedMessageIdx(0);

			// set the position where the trip started:
			if (mApp.isShowMarker(TripTrackApp.MarkerType.START_END)) {
				// The size argument scales every marker bitmap for the original trip.
				Bitmap startMarker = UserMarker.getTripMarker(mApp, UserMarker.Type.START, size);
				ClientTripPoint startP = td.getPoints().get(0);
				mOriginalTripMarkers.add(mMap.addMarker(new MarkerOptions()
					.position(startP.getLatLng())
					.icon(BitmapDescriptorFactory.fromBitmap(startMarker))
					.anchor(0.5f, 1.0f)
					.title(mApp.getResources().getString(R.string.triptrack_log_tripstart))
					.snippet(startP.getStringTime(mApp))));
			}

			Bitmap msgMarker = null;
			for (ClientTripPoint tp : td.getPoints()) {
				LatLng latLng = new LatLng(tp.getLat(),	tp.getLng());

				if (tp.getMsg() != null) {
					TripPointType tpt = tp.getType();
					// A null type or an own checkpoint becomes a message marker when enabled;
					// weather points become weather markers when enabled.
					if (tpt == null || tpt.equals(TripPointType.CHECKPOINT_OF_MINE)) {
						if (mApp.isShowMarker(TripTrackApp.MarkerType.MESSAGES)) {
							String title = getResources().getString(R.string.msg_message_at, tp.getStringTime(mApp));
							if (msgMarker == null) {
								msgMarker = UserMarker.getTripMarker(mApp, UserMarker.Type.MSG_MOBILE_TO_FOLLOWERS,	size);
							}
							mOriginalTripMarkers.add(mMap.addMarker(new MarkerOptions()
									.position(tp.getLatLng())
									.icon(BitmapDescriptorFactory.fromBitmap(msgMarker))
									.anchor(0.5f, 1.0f).title(title)
									.snippet(tp.getMsg())));
						}
					} else if (tpt.equals(TripPointType.WEATHER_POINT) && mApp.isShowMarker(TripTrackApp.MarkerType.WEATHER)) {
						WeatherData wd = new WeatherData(tp);
						Bitmap weatherBitmap = UserMarker.getWeatherMarker(mApp, wd,	size);
						float[] anchors = UserMarker.getWeatherAnchor();
						String title = wd.getDescription();
						String content = wd.getFormatedTemperature(mApp);

						MarkerOptions weatherMarker = new MarkerOptions()
								.position(tp.getLatLng())
								.icon(BitmapDescriptorFactory.fromBitmap(weatherBitmap))
								.anchor(anchors[0], anchors[1]).title(title)
								.snippet(content);
						Marker m = mMap.addMarker(weatherMarker);
						
						mWeatherMarkers.put(m, tp);
					}
				}

				// Builds the original-trip line on its own shared options, separate from the
				// current trip's.
				mPolylineOriginalTripOptions.add(latLng);
				latLngBoundBuilder.include(latLng);
			}

			if (mApp.isShowMarker(TripTrackApp.MarkerType.START_END)) {
				// set the position of the end:
				ClientTripPoint endP = td.getLastLocation();
				Bitmap endMarker = UserMarker.getTripMarker(mApp, UserMarker.Type.END, size);
				mOriginalTripMarkers.add(mMap.addMarker(new MarkerOptions()
					.position(endP.getLatLng())
					.icon(BitmapDescriptorFactory.fromBitmap(endMarker))
					.anchor(0.5f, 1.0f)
					.title(mApp.getResources().getString(R.string.triptrack_log_tripend))
					.snippet(endP.getStringTime(mApp))));
			}

			// Replaces any earlier original-trip polyline, so only one is on the map.
			if (mOriginalTripPolyline != null) {
				mOriginalTripPolyline.remove();
			}
			mOriginalTripPolyline = mMap.addPolyline(mPolylineOriginalTripOptions);

			// Uses the trip's own fastest point; no marker is drawn when it is null.
			ClientTripPoint tp = td.getFastestPoint();
			if (tp != null) {
				if (mApp.isShowMarker(TripTrackApp.MarkerType.TOP_SPEED)) {
					mOriginalTripMarkers.add(MapMarkerHelper.addTopSpeedMarker(getActivity(), mMap, tp,	size));
				}
			}

			// With a current trip shown, the camera stays where setCurrentTripDataToMap put it.
			// Without one, a null direction (trip details) and FORWARD centre on the start, and
			// REVERSE centres on the end, where a reverse replay begins.
			if (mCurrentTripData == null) {
				// consider we are in Trip Replay mode and need to evaluate what
				// is visible:
				if (mDir == null) {
					// trip details mode, center on start
					centerMap(td.getFirstLocation().getLat().doubleValue(), td.getFirstLocation().getLng().doubleValue(), getLastZoom());
				} else if (mDir.equals(Direction.REVERSE)) {
					centerMap(td.getLastLocation().getLat().doubleValue(),
							td.getLastLocation().getLng().doubleValue(),
							getLastZoom());
				} else if (mDir.equals(Direction.FORWARD)) {
					centerMap(td.getFirstLocation().getLat().doubleValue(),
							td.getFirstLocation().getLng().doubleValue(),
							getLastZoom());
				}
			}
			// Pause segments follow the marker size; SMALL halves the line width.
			doPauseResumeLine(td, size);

            // draw the messages
            positionMessages(td, size);
            loadTripImages(getActivity(), td);
        }
	}

	/**
	 * Returns the zoom saved in the app and logs it.
	 */
	private Float getLastZoom() {
		Float z = mApp.getLastZoom();
		Log.d("triptrack", "============ Last zoom is:" + z);
		return z;
	}

	/**
	 * Animates to the position and keeps the current zoom.
	 */
	private void centerMap(double lat, double lng) {
		if (mMap != null) {
			CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(lat,
					lng));
			mMap.animateCamera(center);
		}
	}

	/**
	 * Animates to the position and sets the given zoom.
	 */
	private void centerMap(double lat, double lng, Float zoom) {
		if (mMap != null) {
			CameraUpdate center = CameraUpdateFactory.newLatLngZoom(
					new LatLng(lat, lng), zoom);
			mMap.animateCamera(center);
		}
	}

	/**
	 * Adds or clears the window flag that keeps the screen on while this window is visible.
	 */
	public void setKeepScreenOn(Activity activity, boolean keepScreenOn) {
		if (keepScreenOn) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * The screen is kept on only when a trip is live, the keep-screen-on setting is enabled and
	 * battery saving is off; any other combination clears the flag. When detached, getActivity()
	 * returns null, and the resulting exception is caught and logged.
	 */
	public void screenPolicy() {
		// keeping screen on policy:
		try {			
			Activity activity = getActivity();
			if (mApp.isLive() && mApp.getUserSettings().isKeepScreenOn() && !mApp.getUserSettings().isBatterySaving()) {
					setKeepScreenOn(activity,true);
			} else {
					setKeepScreenOn(activity,false);
			}
		} catch (Exception e) {
			Log.e("triptrack",
					"Pb setting backlight forced to ON:"+e.getMessage());
		}
	}
	
	/**
	 * The zoom is always stored; latitude and longitude are stored only when the map has a
	 * my-location fix. When mMap is still null, the exception is caught and logged, so an early
	 * onPause does not crash.
	 */
	private void freezeMapProperties() {
		// store last zoom/latest lat/LNg in app so that it can be restore when
		// activity is recreated:
		try {
			Float zoom = mMap.getCameraPosition().zoom;
			Location l = mMap.getMyLocation();
			if (l != null) {
				double lat = mMap.getMyLocation().getLatitude();
				double lng = mMap.getMyLocation().getLongitude();
				mApp.setLastMapLat(lat);
				mApp.setLastMapLng(lng);
			}
			mApp.setLastMapZoom(zoom);			
			mApp.saveSettings();
		} catch (Exception e) {
			Log.w("triptrack", "pb try to freeze the map fragment:"+e.getMessage());
		}
	}

	/**
	 * Starts a replay comparison for the new point, and the result returns through onSuccess or
	 * onFailure. Points arriving while a request is running are skipped.
	 */
	private void updateReplayDashboard(Direction dir, ClientTripPoint tp) {
		if (mAsyncTask == null) {
			TripReplayUpdateReq req = new TripReplayUpdateReq(
					mOriginalTripData, tp.getLat(), tp.getLng(), dir);
			req.setOnTripReplayUpdateResponse(this);
			mAsyncTask = new TripReplayUpdateTask().execute(req);
		}
	}

	/**
	 * EXPANDED shows the status, ETA and destination lines; MINIMIZED keeps only the container and
	 * its controller. v must be non-null for these two cases because child views are looked up in
	 * it.
	 */
	private void showDashboard(View v, DashboardDisplay show) {
		switch (show) {
		case EXPANDED:
			mCurrentDisplay = show;
			mContainerForReplayInfo.setVisibility(View.VISIBLE);
			mContainerForReplayController.setVisibility(View.VISIBLE);
			v.findViewById(R.id.replaystatus).setVisibility(View.VISIBLE);
			v.findViewById(R.id.estimated_eta).setVisibility(View.VISIBLE);
			v.findViewById(R.id.replaydestination).setVisibility(View.VISIBLE);
			break;

		case MINIMIZED:
			mCurrentDisplay = show;
			mContainerForReplayInfo.setVisibility(View.VISIBLE);
			mContainerForReplayController.setVisibility(View.VISIBLE);
			v.findViewById(R.id.replaystatus).setVisibility(View.GONE);
			v.findViewById(R.id.estimated_eta).setVisibility(View.GONE);
			v.findViewById(R.id.replaydestination).setVisibility(View.GONE);
			break;

		case GONE:
			mContainerForReplayInfo.setVisibility(View.GONE);
			mContainerForReplayController.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	/**
	 * Places one message marker and records it for info window clicks; a null marker is returned
	 * unchanged.
	 */
	public Marker positionOneMessageMarker(ClientInboxMessage clientInboxMessage, ClientTripData ctd) {
		Marker m = ClientInboxMessageMapHelper.positionOneMessageMarker(mApp, mMap, clientInboxMessage, ctd);
		//Can be null if message is hidden
		if (m != null) {
			messageMarkerMapper.put(m, clientInboxMessage);
		}
		return m;
	}

	/**
	 * Only markers found in messageMarkerMapper react. Image messages open the gallery at the
	 * image URL, using trip id 0 for the current trip and mTripId for a past trip. Other messages
	 * open PostMessageActivity.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		ClientInboxMessage cim = messageMarkerMapper.get(marker);
		if (cim != null) {
			
			if (cim.getType().equals(InboxMessage.Type.MSG_TRIP_IMAGE)) {
				PostTripImage pti = JsonHelper.fromJson(cim.getMessage(), PostTripImage.class);
			    
				if (mTripId == null) {
			    	//current trip
			        TripImageGalleryActivity.open(getActivity(), 0, pti.getImageUrl());
			    } else {
			    	//past trip
			    	TripImageGalleryActivity.open(getActivity(), mTripId, pti.getImageUrl());
			    }
			} else {
				Intent i = new Intent(getActivity(), PostMessageActivity.class);
				getActivity().startActivity(i);
			}
		}
	}

	/**
	 * The order matters. The camera is saved first, then the map is cleared, then initMap restores
	 * the saved camera, and finally both trips are redrawn.
	 */
	public void refreshMarkers() {
		freezeMapProperties();
		
		//removes everything on the map:
		resetAllMap();
		
		//init again, set previous zoom:
		initMap();
		
		// smaller original trip markers when a current trip is displayed too:
		UserMarker.Size size = UserMarker.Size.NORMAL;
		// Original-trip markers are drawn small when a current trip is also shown.
		if (mCurrentTripData != null) {
			size = UserMarker.Size.SMALL;
		}
		
		if (mCurrentTripData != null) {
			setCurrentTripDataToMap(mCurrentTripData);
		}
		if (mOriginalTripData != null) {
			setOriginalTripDataToMap(mOriginalTripData, size, mDir);
		}
	}

	/**
	 * Each event refreshes one of the two sensor buffers, and the rotation matrix is rebuilt from
	 * the latest pair. The azimuth, in radians, is converted to degrees. The camera rotates on the
	 * first reading or when the reading differs from the stable bearing by at least the threshold.
	 * The difference is taken without wrapping, so going from 179 to -179 counts as 358 degrees
	 * and triggers a rotation.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mHasAllRequiredSensors) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				System.arraycopy(event.values, 0, mValuesAccelerometer, 0, 3);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				System.arraycopy(event.values, 0, mValuesMagneticField, 0, 3);
				break;
			}

			// getRotationMatrix returns false when no rotation can be computed from the readings;
			// the event is then ignored.
			boolean success = SensorManager.getRotationMatrix(mMatrixR,
					mMatrixI, mValuesAccelerometer, mValuesMagneticField);

			if (success) {
				SensorManager.getOrientation(mMatrixR, mMatrixValues);

				double bearing = Math.toDegrees(mMatrixValues[0]);

				boolean rotate = false;

				// first time
				if (mStableBearing == null) {
					mStableBearing = bearing;
					rotate = true;
				}

				if (Math.abs(mStableBearing - bearing) >= mDegreeThreshHoldBeforeUpdate) {
					mStableBearing = bearing;
					rotate = true;
				}

				if (rotate) {
					updateBearing(mStableBearing.floatValue());
				}
			}
		}
	}

	private void updateBearing(float bearing) {
		updateBearing(bearing, true);
	}

	/**
	 * Adds the display rotation to the bearing, so a 30-degree azimuth on a screen at ROTATION_90
	 * becomes 120. Passing considerOrientation false applies the bearing as given; this is used to
	 * reset to 0, north up. The release-string check selects getOrientation on 1.5 and getRotation
	 * otherwise.
	 */
	private void updateBearing(float bearing, boolean considerOrientation) {
		if (mMap != null) {
			CameraPosition oldPos = mMap.getCameraPosition();
			if (oldPos != null) {

				Display display = mWindowManager.getDefaultDisplay();

				// getRotation() does not exist on 1.5
				int orientation;
				if (Build.VERSION.RELEASE.startsWith("1.5")) {
					orientation = display.getOrientation();
				} else {
					orientation = display.getRotation();
				}

				int adjust = 0;
				if (considerOrientation) {
					switch (orientation) {
					case Surface.ROTATION_0:
						adjust = 0;
						break;
					case Surface.ROTATION_90:
						adjust = 90;
						break;
					case Surface.ROTATION_180:
						adjust = 180;
						break;
					case Surface.ROTATION_270:
						adjust = 270;
						break;
					}
				}

				float f = bearing + adjust;
				// Copies the current target, zoom and tilt, changing only the bearing.
				CameraPosition pos = CameraPosition.builder(oldPos).bearing(f).build();
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// DO NOTHING
	}

	/**
	 * Only persists the auto-bearing setting; the caller starts or stops the sensors.
	 */
	private void setBearing(boolean bearing) {
		mApp.getUserSettings().setMapAutoBearing(bearing);
	}

	/**
	 * Both sensors use the normal delay, and the listener receives events for both.
	 */
	private void registerSensorListeners() {
		if (mHasAllRequiredSensors && !mHasSensorListener) {
			mSensorManager.registerListener(this, mSensorAccelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(this, mSensorMagneticField,
					SensorManager.SENSOR_DELAY_NORMAL);

			mHasSensorListener = true;
		}
	}

	private void unregisterSensorListeners() {
		if (mHasAllRequiredSensors && mHasSensorListener) {
			mSensorManager.unregisterListener(this, mSensorAccelerometer);
			mSensorManager.unregisterListener(this, mSensorMagneticField);
			mHasSensorListener = false;
		}
	}

	/**
	 * Satellite view uses the hybrid type, which shows imagery with labels.
	 */
	private void setMapViewTypeSatellite(boolean satellite) {
		if (mMap != null) {
			if (satellite) {
				mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			} else {
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		}
	}
	
	public void updateDebug() {
	}

	/**
	 * Draws a grey segment for a live point only when the last status is "started" at the point
	 * before the newest one and the status before it is "paused". For example, statuses
	 * [started@0, paused@5, started@6] with 8 points give a last index of 7, and 6 equals 7 - 1,
	 * so points 6 and 7 are joined. At least three status entries are needed.
	 */
	private void doPauseResumeLineNewPoint(ClientTripData td) {
		// detect pause and resume from tripStatusChange array.
		// a new line can only be created if a new point (=> new line segment)
		// is after a pause
		if (td == null)
			return;

		int nbPoints = td.getNbPoints();

		if (nbPoints >= 2) {
			ArrayList<TripStatusTracking> tstList = td.getTripStatusChange();
			if (tstList != null) {
				int tstListLastIdx = tstList.size() - 1;
				int lastPointIdx = nbPoints - 1;

				// In case the last point was created after a resume, the last
				// status is "started" at the point before the latest one,
				// preceded by a "paused" status:
				if (tstListLastIdx > 1
						&& tstList.get(tstListLastIdx).getStatus()
								.equals(ClientTripMetaData.Status.started.toString())
						&& tstList.get(tstListLastIdx - 1).getStatus()
								.equals(ClientTripMetaData.Status.paused.toString())
						&& tstList.get(tstListLastIdx).getIdx() == lastPointIdx - 1) {

					PolylineOptions po = new PolylineOptions();
					po.width(mLineWidthDip);
					po.color(Color.LTGRAY);

					// line before point at idx-1, and after point at idx:
					LatLng p1 = td.getPoints().get(lastPointIdx - 1).getLatLng();
					LatLng p2 = td.getPoints().get(lastPointIdx).getLatLng();
					po.add(p1, p2);
					
					if (mPausedSections == null) {
						mPausedSections = new ArrayList<PolylineOptions>();
					}
					
					mPausedSections.add(po);

					// discard previous pause line:
					if (mLastPausePolyline != null) {
						// Only the most recent live pause segment stays on the map, though every
						// one is recorded in mPausedSections.
						mLastPausePolyline.remove();
					}
					
					mLastPausePolyline = mMap.addPolyline(po);

				}
			}
		}
	}

	/**
	 * For each consecutive "paused" then "started" pair, joins the point at the paused index to
	 * the next point. An index of 0, or a paused index on the last point, is skipped. The width is
	 * the pause ratio times the line width, halved for SMALL using integer division, so 5 becomes
	 * 2.
	 */
	private void doPauseResumeLine(ClientTripData td, UserMarker.Size size) {
		if (td == null)
			return;

		ArrayList<TripStatusTracking> tstList = td.getTripStatusChange();
		if (tstList != null && tstList.size() > 1) {
			mPausedSections = new ArrayList<PolylineOptions>();

			float lineWidth = size.equals(UserMarker.Size.NORMAL) ? mLineWidthDip
					: mLineWidthDip / 2;

			for (int i = 0; i < tstList.size() - 1; i++) {
				if (tstList.get(i).getStatus().equals(ClientTripMetaData.Status.paused.toString())
						&& tstList.get(i + 1).getStatus()
								.equals(ClientTripMetaData.Status.started.toString())) {
					PolylineOptions po = new PolylineOptions();
					// set the paused line just antialiased (0.8):
					po.width(Const.PAUSE_LINE_WIDTH_RATIO * lineWidth);
					po.color(Color.LTGRAY);
					int idx = tstList.get(i).getIdx();
					if (idx > 0 && td.getNbPoints() > idx + 1) {
						mMap.addPolyline(po);
						LatLng p1 = td.getPoints().get(idx).getLatLng();
						LatLng p2 = td.getPoints().get(idx + 1).getLatLng();
						po.add(p1, p2);
						mMap.addPolyline(po);
						mPausedSections.add(po);
					}
				}
			}
		}
	}
	
    /**
     * Empties the points of each recorded segment, then drops the list itself.
     */
    private void resetPauseResumeLine() {
        // clear the recorded pause sections:
        if (mPausedSections != null) {
            for (PolylineOptions ps : mPausedSections) {
                ps.getPoints().clear();
            }
            mPausedSections.clear();
            mPausedSections = null;
        }
    }

	@Override
	public void resetMapLines() {
		if (mMap != null) {
			if (mCurrentTripPolyline != null)
				mCurrentTripPolyline.remove();
			mCurrentTripPolyline = null;
			if (mOriginalTripPolyline != null)
				mOriginalTripPolyline.remove();
			mOriginalTripPolyline = null;

			mMap.clear();

			// reset all polyline options:
			mPolylineCurrentTripOptions.getPoints().clear();
			mPolylineOriginalTripOptions.getPoints().clear();

			resetPauseResumeLine();
			
			if (mCurrentTripData != null) {
				mCurrentTripData.setLastProcessedMessageIdx(0);
			}
		}
	}

	/**
	 * Sets the past trip to show and refreshes the title; a null id means the live trip.
	 */
	public void setTripId(Integer tripId) {
		mTripId = tripId;
		setMultiPurposeString(false,mApp.getTripDataFromId(tripId));
	}

	public void syncDistanceMeter(ClientTripData ctd) {
		//DO NOTHING
	}

    /**
     * Jumps without animation and keeps the current zoom; mMap must already exist.
     */
    public void moveCamera(Double lat, Double lng) {
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(lat, lng), mMap.getCameraPosition().zoom));
    }

	/*
	 * Interface LiveTripListener
	 */
	@Override
	public void notifyNewTripPoint(ClientTripPoint ctp) {
		// Live points are ignored until the map exists. Each point recentres the camera, extends
		// the line and markers, and positions messages. It also triggers a replay comparison when
		// an original trip is set.
		if (mMap != null) {
			mAdvancedStats = null;

			// updated totals: update distance, lap time and speed (current)
			ClientTripData td = mApp.getTripData();

			// The count already includes ctp, so updateMarkers sees 1 for the trip's first point.
			int size = td.getNbPoints();

			updateInfos(td);

			// center on the new point
			centerMap(ctp.getLat().doubleValue(), ctp.getLng().doubleValue());

			updateMarkers(ctp, size);

			positionMessages(td);
			
			// trip replay mode: update the replay dashboard
			if (mOriginalTripData != null) {
				updateReplayDashboard(mDir, ctp);
			}
		}
	}

	@Override
	public void notifyNewWeatherPoint(WeatherData wd) {
		// nothing to do
	}

	@Override
	public void showBatterySaving(boolean batterySavingOn) {
		// Refreshes the title area for either the live trip or the selected past trip.
		boolean live = mApp.isLive();
		setMultiPurposeString(live, live ? mApp.getTripData() : mApp.getTripDataFromId(mTripId));
	}

	@Override
	public void showSatelliteView(boolean satelliteView) {
		setMapViewTypeSatellite(satelliteView);
	}

	@Override
	public void showAddress(boolean showAddress) {
		// The argument is not read; setMultiPurposeString checks the show-address setting itself.
		setMultiPurposeString(mApp.isLive(), mApp.getTripData());
	}

	/**
	 * Refresh the string overlay according to the show address user setting.
	 */
	private void showOrHideAddressView() {
		showAddress(mApp.getUserSettings().isShowAddress());		
	}

	@Override
	public void notifNewPostalAddress(String postalAddress, Date dateAtLocationRequest) {
		// Redraws the text with the newly known address of the live trip.
		setMultiPurposeString(true, mApp.getTripData());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int viewId = buttonView.getId();
		if (viewId == R.id.autoBearing) {
			setBearing(isChecked);
			
			if (mApp.getUserSettings().isMapAutoBearing()) {
				registerSensorListeners();
			} else {
				unregisterSensorListeners();
				// Clearing the stable bearing makes the first reading after re-enabling apply at
				// once. The camera is reset to north without the orientation offset.
				mStableBearing = null;
				updateBearing(0, false);
			}

		} else if (viewId == R.id.highSampling) {
			mApp.setHighSampling(isChecked);
			
		} else if(viewId == R.id.satelliteView) {
			// redirect to the main hosting activity via callback:
			OnTripFragmentListener sc = (OnTripFragmentListener)getActivity();
			sc.onSatelliteViewChanged(isChecked);
		
		} else if(viewId == R.id.show_address) {
			OnTripFragmentListener sc = (OnTripFragmentListener)getActivity();
			sc.onShowAddressChanged(isChecked);
		}
	}

	/**
	 * Receives the VIP list broadcast registered in onActivityCreated and only logs it.
	 */
	private BroadcastReceiver mReceiverVipListUpdated = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("triptrack", "Map is notified VIP list has changed");
		}

	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		//
		// reload application preferences in case onSharedPreferenceChanged is called
		// before app itself has registered onSharedPreferenceChanged:
		//
		mApp.loadSettings();
		
		if ("showTraffic".equals(key)) {
			// mMap is used without a null check here.
			mMap.setTrafficEnabled(mApp.getShowTraffic());
		} else if ("strokeWidth".equals(key)) {
			mLineWidthDip = mApp.getLineWidthDip();
			mPolylineCurrentTripOptions.width(mLineWidthDip);
			// The original trip line stays thinner by the same divider that setPolylineOptions
			// uses.
			mPolylineOriginalTripOptions.width(mLineWidthDip / Const.REPLAY_ORIGINAL_TRIP_STROKE_WIDTH_DIVIDER);
			resetAllMap();
			initMap();
			setCurrentTripDataToMap(mTripId != null ? mApp.getTripDataFromId(mTripId) : mApp.getTripData());
		} else if ("strokeColor".equals(key)) {
			mPolylineCurrentTripOptions.color(mApp.getLineColor());
			mPolylineOriginalTripOptions.color(mApp.getLineColor());
			resetAllMap();
			initMap();
			setCurrentTripDataToMap(mTripId != null ? mApp.getTripDataFromId(mTripId) : mApp.getTripData());
		} else if ("keepScreenOn".equals(key)) {
			screenPolicy();
		} else if ("batterySaving".equals(key)) {
			// state may have changed => backlight forced or not:
			boolean live = mApp.isLive();
			setMultiPurposeString(live, live ? mApp.getTripData() : mApp.getTripDataFromId(mTripId));
		} else if ("unitSystem".equals(key)) {
			// nothing to do on the map
		} else if ("tempUnit".equals(key)) {
			updateTemparatureUnitMarkers(mApp.getUserSettings().getTempUnit());
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.quickOptionsController) {
			updateQuickOptionsDisplay();
		} else if (viewId == R.id.debug_consume) {
			TriptrackActivity tta = (TriptrackActivity)getActivity();
			tta.consumeAllInappPurchases();
		} else if (viewId == R.id.marker_selection_button) {
			MapActivity tta = (MapActivity)getActivity();
			tta.openMapMarkerSelectorDialog();
		} else if (viewId == R.id.container_for_replay_controller) {
			// mCurrentDisplay must already be set by showDashboard; the controller is visible only
			// after that has happened.
			if (mCurrentDisplay.equals(DashboardDisplay.MINIMIZED)) {
				// restore
				showDashboard(getView(), DashboardDisplay.EXPANDED);
			} else if (mCurrentDisplay.equals(DashboardDisplay.EXPANDED)) {
				// minimize
				showDashboard(getView(), DashboardDisplay.MINIMIZED);
			}
		} else if (viewId == R.id.addressView) {
			if (getActivity() instanceof TripMapDetailsListener) {
				TripMapDetailsListener tmdl = (TripMapDetailsListener) getActivity();
				tmdl.onAddressClick();
			}
		}
	}

	/*
	 * Interface TripReplayUpdateResponse
	 */
	@Override
	public void onSuccess(TripReplayUpdateRes tripReplayUpdateResp) {
		// Cleared first so the next live point can start a new request, even when nothing below is
		// shown.
		mAsyncTask = null;
		// A null result or a detached fragment leaves the dashboard unchanged.
		if (tripReplayUpdateResp == null || getActivity() == null) {
			// can happen when just leaving the trip replay: nothing to display
		} else {
			Context c = getActivity();
			View v = getView();
			TextView tvStatus = (TextView) v.findViewById(R.id.replaystatus);
			TextView tvEta = (TextView) v.findViewById(R.id.estimated_eta);
			TextView tvDestination = (TextView) v.findViewById(R.id.replaydestination);
			// 250 meter distance threshold ...
			if (tripReplayUpdateResp.getDistanceToClosestTripPoint() <= Const.MINIMUM_DISTANCE_TO_TRIP) {
				// Within the threshold the user is on the track: green background with black text.
				mContainerForReplayInfo.setBackgroundResource(R.drawable.roundedbackground_green);
				tvStatus.setTextColor(Color.BLACK);
				tvEta.setTextColor(Color.BLACK);
				tvDestination.setTextColor(Color.BLACK);

				// Compares the time elapsed since the current trip started with the time taken in
				// the original trip. With an original time of 30 min and a current time of 25 min,
				// it shows faster by 5 min.
				Long otgt = tripReplayUpdateResp.getOriginalTimeToGetThere();
				if (otgt != null) {
					// true trip duration: make it compare with the original
					// trip:
					ClientTripData ctd = mApp.getTripData();
					Long startedAt = ctd.getFromTime();
					Long now = (new Date()).getTime();
					Long currentDuration = now - startedAt;

					if (currentDuration < otgt) {
						// currently running faster than the original trip:
						tvStatus.setText(c.getString(
								R.string.triptrack_faster_by, mApp.getDurationString(otgt
										- currentDuration)));
					} else {
						tvStatus.setText(c.getString(
								R.string.triptrack_slower_by, mApp.getDurationString(currentDuration
										- otgt)));
					}
				}

				/*
				 * Estimated time of arrival.
				 */
				Date d = new Date();
				// ETA is now plus the remaining time in milliseconds; 10:00 plus 1,800,000 ms
				// gives 10:30.
				Long l = d.getTime() + tripReplayUpdateResp.getRemainingTime();
				Date dd = new Date(l);
				String s = DateTimeUtils.getFormattedTime(c, dd);
				tvEta.setText(mApp.getString(R.string.triptrack_replay_eta, s));

				// Reverse replay heads to the original trip's from address; forward replay heads
				// to its to address.
				if (mDestination == null) {
					// work out the destination address (it can be geocoded)
					if (mDir.equals(Direction.REVERSE)) {
						mDestination = mOriginalTripData.getFromAddr();
					} else if (mDir.equals(Direction.FORWARD)) {
						mDestination = mOriginalTripData.getToAddr();
					}
				}

				// A blank destination is hidden, and a single geocoding request is started for the
				// endpoint: the last point for FORWARD, the first point for REVERSE.
				if (mDestination == null
						|| mDestination.trim().length() == 0) {
					tvDestination.setText(getActivity().getString(
							R.string.triptrack_replay_destination, "-"));
					tvDestination.setVisibility(View.GONE);

					if (mGeocodingAsyncTask == null) {
						// get address from geocoding:
						ClientTripPoint tp;
						if (tripReplayUpdateResp.getDirection().equals(
								Direction.FORWARD)) {
							// destination of the trip
							tp = mOriginalTripData.getLastLocation();
						} else {
							// means REVERSE: start of the trip
							tp = mOriginalTripData.getFirstLocation();
						}

						if (tp != null) {
							GeocoderReq req = new GeocoderReq();
							req.setContext(getActivity());
							req.setTripPoint(tp);
							req.setGeocoderResponseInterface(new GeocoderResponseListener() {

								@Override
								public void onResponse(Boolean success,
										TripPointAddress tpAddress) {
									// The result is cached in mDestination so later updates skip
									// geocoding; the view is updated only while attached.
									mGeocodingAsyncTask = null;
									if (success) {
										String address = tpAddress.getAddress();
										String city = tpAddress.getCity();
										mDestination = getResources()
												.getString(
														R.string.triptrack_addressonly_add_pc,
														address, city);
											if (getActivity() != null) {
												// put the destination on the dashboard
												View v = getView();
												TextView tvDestination = (TextView) v.findViewById(R.id.replaydestination);
												tvDestination.setText(getActivity()
																		.getString(R.string.triptrack_replay_destination,mDestination));
												tvDestination.setVisibility(View.VISIBLE);
											}
									}
								}

							});
							mGeocodingAsyncTask = new GeocoderAsyncTask()
									.execute(req);
						}
					}
				} else {
					tvDestination.setText(getActivity().getString(
							R.string.triptrack_replay_destination, mDestination));
				}
			} else {
				// red color since the user is not on the track
				mContainerForReplayInfo
						.setBackgroundResource(R.drawable.roundedbackground_red);
				// Off the track: red background, distance to the track in the status line, and no
				// ETA.
				Double dd = tripReplayUpdateResp
						.getDistanceToClosestTripPoint();
				String ds = mApp.getDistanceString(dd);

				tvStatus.setText(getActivity().getString(
						R.string.triptrack_replay_not_on_track, ds));
				tvEta.setText("");

				tvStatus.setTextColor(Color.WHITE);
				tvEta.setTextColor(Color.WHITE);
				tvDestination.setTextColor(Color.WHITE);
			}
		}
	}

	@Override
	public void onFailure(TripReplayUpdateRes tripReplayUpdateResp) {
		// Clears the pending task so later points can retry, and shows a debug toast with the
		// reason.
		mAsyncTask = null;
		DebugToast.makeAndShow(getActivity(), "onFailure tripReplayUpdateRes:"+tripReplayUpdateResp.getReason(), Toast.LENGTH_SHORT);
		
	}

	/**
	 * Set replay parameters: forward and backward, and identifier for an original trip to replay.
	 * @param dir
	 * @param originalTripId
	 */
	public void setReplayParameters(Direction dir, Integer originalTripId) {
		// Only stores the parameters; drawing happens when the map is created or refreshMarkers
		// runs.
		mDir = dir;
		mOriginalTripData = mApp.getTripDataFromId(originalTripId);
	}

	@Override
	public void weatherBeingRequested() {
	}

	/**
	 * Creates the two options objects once and then only updates their colour and width. The
	 * original trip width uses integer division by the replay divider.
	 */
	private void setPolylineOptions() {
		int color = mApp.getLineColor();
		mLineWidthDip = mApp.getLineWidthDip();

		if (mPolylineCurrentTripOptions == null) {
			mPolylineCurrentTripOptions = new PolylineOptions();
		}
		if (mPolylineOriginalTripOptions == null) {
			mPolylineOriginalTripOptions = new PolylineOptions();
		}
		mPolylineCurrentTripOptions.color(color).width(mLineWidthDip);
		mPolylineOriginalTripOptions.color(color).width(mLineWidthDip / Const.REPLAY_ORIGINAL_TRIP_STROKE_WIDTH_DIVIDER);
	}

	/**
	 * Set the string at the top left position of the map: trip name, current
	 * postal address or battery saving status.
	 * 
	 * @param live
	 * @param ctd
	 */
	private void setMultiPurposeString(boolean live, ClientTripData ctd) {

		// Not live with no trip id: the title is hidden and the battery-saving notice is shown
		// when enabled. Not live with a trip id: the past trip's name from mTripId is shown and
		// ctd is ignored. Live: the battery-saving notice, the address with its time (hidden when
		// show-address is off), or the unknown-address text; this branch needs a non-null ctd.
		if (mApp != null) {
			if (!live && mTripId == null) {
				mAddressOrTitleView.setVisibility(View.GONE);
				
				// maybe displaying battery saving status?
				if (mApp.getUserSettings().isBatterySaving()) {
					mBatterySavingView.setText(R.string.triptrack_battery_saving);
					mBatterySavingView.setVisibility(View.VISIBLE);
				} else {
					mBatterySavingView.setVisibility(View.GONE);
				}
			} else if (!live) {
				// from details => replay mode
				mAddressOrTitleView.setText(mApp.getTripDataFromId(mTripId)
						.getTripName());
				mAddressOrTitleView.setVisibility(View.VISIBLE);
				mBatterySavingView.setVisibility(View.GONE);
			} else {
				// current running trip
				if (mApp.getUserSettings().isBatterySaving()) {
					// battery is being saved

					mAddressOrTitleView.setVisibility(View.GONE);

					mBatterySavingView.setText(R.string.triptrack_battery_saving);
					mBatterySavingView.setVisibility(View.VISIBLE);
				} else if (ctd.getLastAddress() != null
						&& ctd.getLastAddressDate() != null) {
					// Battery not saved, and address is known to be displayed:
					String timeStr = mApp.getFormattedTime(ctd
							.getLastAddressDate().getTime());
					mAddressOrTitleView.setText(mApp.getString(
							R.string.triptrack_date_postal_addr, timeStr,
							ctd.getLastAddress()));
					// Hide on demand:
				mAddressOrTitleView.setVisibility(mApp.getUserSettings().isShowAddress()? View.VISIBLE : View.GONE);
					mBatterySavingView.setVisibility(View.GONE);
				} else {
					// Battery not saved but address is unknown.
					mAddressOrTitleView.setText(R.string.triptrack_unknown_current_address);
					mBatterySavingView.setVisibility(View.GONE);
				}

			}
		}
	}

    /**
     * Returns true only when the panel was visible and has just been hidden, and false when it was
     * already GONE. The map click handler uses this to consume the first tap.
     */
    protected boolean hideQuickOptions() {

        boolean hasBeenHidden = false;

        // hide the quick options if displayed, telling whether they were:
        if (mQuickOptionsDisplay.equals(DashboardDisplay.GONE)) {
            hasBeenHidden = false;
        } else {
            mQuickOptionsDisplay = DashboardDisplay.GONE;
            setQuickOptionsDisplay(getView(), mQuickOptionsDisplay);
            return true;
        }
        return hasBeenHidden;
    }

    private boolean isDisplayingTripPositionMarker() {
        return mTripPositionMarker != null;
    }

    private void hideTripPositionMarker() {
        if (mTripPositionMarker != null) {
            mTripPositionMarker.remove();
            mTripPositionMarker = null;
        }
    }

    /**
     * Replaces any existing position marker. A point at index 0, the trip start, shows nothing, so
     * such a tap only clears the old marker. The info window adapter receives the marker, its
     * position and the live state before the window opens.
     */
    private void showTripPositionMarker(TripPointPosition tripPointPosition) {
        hideTripPositionMarker();
        // do not consider first point:
        if (tripPointPosition.getIdx() > 0) {
            ClientTripPoint clientTripPoint = tripPointPosition.getPoint();
            mTripPositionMarker = mMap.addMarker(new MarkerOptions()
                    .position(clientTripPoint.getLatLng())
                    .title(clientTripPoint.getStringTime(mApp)));
            mMapInfoWindowAdapter.setTripPositionMarker(
                    mTripPositionMarker,
                    tripPointPosition,
                    mApp.isLive());
            mTripPositionMarker.showInfoWindow();
            centerMap(clientTripPoint.lat.doubleValue(), clientTripPoint.lng.doubleValue());
        }
    }

    /**
	 * Display range of the dashboard
	 */
	private enum DashboardDisplay {
		/**
		 * GONE hides a panel completely, MINIMIZED keeps only its controller visible, and EXPANDED
		 * shows every line.
		 */
		GONE, MINIMIZED, EXPANDED
	};
}
