/*
 * Abstract base activity for a trip-tracking map screen: it moves an app-wide state (stopped,
 * tracking, paused, exiting and others) held by mApp, writes the matching trip log events, and
 * passes state, new GPS points, weather and geocoded addresses to up to four fragments that
 * subclasses create. Tracking is controlled by broadcasts: START_TRACKING, STOP_TRACKING and a
 * trip id request are sent out, and the receiver built in initReceiver turns incoming point, inbox
 * and trip-list actions into fragment updates. Weather and reverse geocoding run as async tasks,
 * guarded by flags that their callbacks clear. Tracking starts in onActivityResult, once the GPS
 * settings screen returns; it ends in onTripStopped or after the exit confirmation in onPositive.
 */
package com.velrator.fragmentedtriptracklib;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.GeocoderAsyncTask;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.GeocoderReq;
import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherData;
import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherReq;
import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherTask;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.constants.Direction;
import com.velrator.fragmentedtriptracklib.constants.IntentActions;
import com.velrator.fragmentedtriptracklib.customviews.CustomProgressDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.EndOfTripDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.MapMarkerSelectorDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialogListener;
import com.velrator.fragmentedtriptracklib.follower.FollowerGroup;
import com.velrator.fragmentedtriptracklib.fragments.RecorderControlsFragment;
import com.velrator.fragmentedtriptracklib.fragments.ShowMapFragment;
import com.velrator.fragmentedtriptracklib.fragments.TripInfoFragment;
import com.velrator.fragmentedtriptracklib.fragments.TripLogsFragment;
import com.velrator.fragmentedtriptracklib.helper.BluetoothHelper;
import com.velrator.fragmentedtriptracklib.helper.InboxHelper;
import com.velrator.fragmentedtriptracklib.helper.NotifyInboxChanged;
import com.velrator.fragmentedtriptracklib.helper.UserMarker;
import com.velrator.fragmentedtriptracklib.interfaces.CheckBoxDialogListener;
import com.velrator.fragmentedtriptracklib.interfaces.GeocoderResponseListener;
import com.velrator.fragmentedtriptracklib.interfaces.LiveTripInfoListener;
import com.velrator.fragmentedtriptracklib.interfaces.MapControlListener;
import com.velrator.fragmentedtriptracklib.interfaces.MapMarkerSelectionListener;
import com.velrator.fragmentedtriptracklib.interfaces.MsgListener;
import com.velrator.fragmentedtriptracklib.interfaces.OnTripFragmentListener;
import com.velrator.fragmentedtriptracklib.interfaces.OnWeatherResponseListener;
import com.velrator.fragmentedtriptracklib.interfaces.TripDetailsListener;
import com.velrator.fragmentedtriptracklib.interfaces.TripListListener;
import com.velrator.fragmentedtriptracklib.interfaces.TripStatusChangeListener;
import com.velrator.fragmentedtriptracklib.interfaces.WeatherListener;
import com.velrator.fragmentedtriptracklib.permissions.PermissionObject;
import com.velrator.fragmentedtriptracklib.trip.ClientInboxMessage;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripMetaData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;
import com.velrator.fragmentedtriptracklib.trip.TripPointAddress;
import com.velrator.fragmentedtriptracklib.triplog.TripLogEvent;
import com.velrator.fragmentedtriptracklib.utils.CheckPermissions;
import com.velrator.triptrackercommon.common.InboxMessage;
import com.velrator.triptrackercommon.common.TripPointType;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public abstract class MapActivity extends TriptrackActivity
        implements
                MapMarkerSelectionListener,
                WeatherListener,
				OnWeatherResponseListener,
                MsgListener,
                TripListListener,
                TripDetailsListener,
                CheckBoxDialogListener,
                TripStatusChangeListener,
                SimpleDialogListener,
                MapControlListener,
                OnTripFragmentListener,
                GeocoderResponseListener,
                PermissionObject.PermissionListener,
				LiveTripInfoListener{
	
	/**
	 * REPLAY makes onActivityResult draw the trip found by mOriginalTripId in small markers next
	 * to the new one, and makes a confirmed exit go to STOPPED instead of EXITING.
	 */
	public enum Mode{
		NORMAL,
		REPLAY;
	}
	
	/**
	 * Request code given to the location settings screen in onPositive; onActivityResult starts
	 * tracking only for this code and passes every other code to super.
	 */
	private static int GPS_SETTING_RESP = 0xABCD;
	/**
	 * Bundle key under which mThisActivityTrip survives recreation of the activity.
	 */
	private static String MY_TRIP = "tripFollowedByThisActivityFlag";

	protected EndOfTripDialog endOfTripDialog;

    /**
     * Keeps the auto-weather receiver registered at most once and stops unregisterReceiver from
     * being called on a receiver that is not registered, which Android rejects with an exception.
     */
    private boolean mTripRelatedRegistered = false;

    // Fragments initialized in the child
	protected ShowMapFragment mShowMapFragment;
	/**
	 * These fragment fields may stay null; many callers check for that, but screenPolicy,
	 * updateControls, onTripStopped and notifyMapInboxChanged use them directly, so a subclass
	 * must set them before those paths run.
	 */
	protected TripInfoFragment mMapTripInfoFragment;
	protected TripLogsFragment mTripLogsFragment;
	protected RecorderControlsFragment mControllerFragment;

	/**
	 * May be null; onPositive checks for null, and Mode.REPLAY.equals(mMode) in onActivityResult
	 * also accepts null.
	 */
	protected Mode mMode;	
	/**
	 * In replay mode this direction is handed to the map together with the original trip.
	 */
	protected Direction mDir;
	/**
	 * Id used with mApp.getTripDataFromId to fetch the trip that replay mode draws alongside the
	 * live one.
	 */
	protected Integer mOriginalTripId;
	protected Integer mTripId;
	
	/**
	 * removeNotificationStatusBar cancels the notification with this id, so any code that posts
	 * the tracking notification must use the same value.
	 */
	protected final int TT_NOTIFICATION_ID = 1;

	/**
	 * Stays null on layouts without a sliding pane; onBackPressed and centerMapTo check for null
	 * before using it.
	 */
	protected SlidingPaneLayout mSlidingPaneLayout = null;
    
    // used when we need to keep showing a progress bar during exit
    protected CustomProgressDialog mCleaningServer = null;
    
	/**
	 * Set to true when a geocoder task is launched and back to false in onResponse, onTripStopped
	 * and the exit path, so checkGeocoding starts no new task while it is true.
	 */
	protected boolean mGeocodingInProgress = false;

    // the trip is followed by this activity
	protected boolean mThisActivityTrip = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first; initReceiver then adds this activity's actions to the
        // parent's filter and replaces its receiver.
        super.onCreate(savedInstanceState);

        // Init Receiver Class
		initReceiver();
		
		// The flag is only restored when the activity is recreated; on a fresh start it keeps its
		// false default.
		if(null != savedInstanceState){
            mThisActivityTrip = savedInstanceState.getBoolean(MY_TRIP);
        }

		// Registered with IntentActions.IA_PERMISSION, so only senders that hold that permission
		// reach the auto-weather receiver.
		registerTripRelatedReceivers();
        
		// Asks for fine location up front; tracking later also checks isGpsPermissionActivated
		// before it starts.
		doMultiplePermissionCheck(this, true, Manifest.permission.ACCESS_FINE_LOCATION);
	}

    @Override
    protected void onDestroy() {
		super.onDestroy();
		
    	// Matches the registration in onCreate; the mTripRelatedRegistered flag makes a second
    	// call harmless.
    	unregisterTripRelatedReceivers();
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
				
		outState.putBoolean(MY_TRIP, mThisActivityTrip);
	}
	
	/**
	 * There are three outcomes: a closed sliding pane is opened; while tracking or paused, a
	 * yes/no dialog is shown whose yes answer reaches onPositive with EXIT_WHILE_TRACKING_CONF;
	 * otherwise the default back behaviour runs.
	 */
	@Override
	public void onBackPressed() {
		// if tracking, we ask
		if ((null != mSlidingPaneLayout) && !mSlidingPaneLayout.isOpen()) {
			mSlidingPaneLayout.openPane();
		} else {
			TripTrackApp.State state = mApp.getAppState();
			if (state.equals(TripTrackApp.State.TRACKING)
					|| state.equals(TripTrackApp.State.PAUSED)) {
				// yes / no dialog before exit ...
				SimpleDialog.doOpenSimpleDialog(this, DialogAction.EXIT_WHILE_TRACKING_CONF, R.string.triptrack_conf_exit_title, R.string.triptrack_conf_exit, R.string.triptrack_conf_exit_yes, R.string.triptrack_conf_exit_no);
			} else {
				super.onBackPressed();
			}
		}
    }
    
	/**
	 * Only the GPS provider counts; network-based location being on does not make this true.
	 */
	protected boolean isGpsEnabled(){
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	protected void setAppState(TripTrackApp.State targetState){
		setAppState(targetState, null);
	}

	/**
	 * The log event depends on both states, so it is written before mApp changes. EXITING always
	 * logs a stop; TRACKING logs a resume when coming from PAUSED and a start otherwise; PAUSED
	 * logs a pause dated from timeStamp (null or 0 gives a null date); STOPPED logs a stop only
	 * when leaving TRACKING or PAUSED, so stopping twice adds no duplicate. Any other target, such
	 * as UPLOADING, logs nothing.
	 */
	protected void setAppState(TripTrackApp.State targetState, Long timeStamp){
		TripTrackApp.State currentState = mApp.getAppState(); 
		// Log to trip log
		if (targetState.equals(TripTrackApp.State.EXITING)) {
			mApp.getTripData().addTripLogEvents(new TripLogEvent(TripLogEvent.Type.LOG_TRIP_STOPPED, null), this);
		} else if (targetState.equals(TripTrackApp.State.TRACKING)) {
			if (currentState.equals(TripTrackApp.State.PAUSED)) {
				mApp.getTripData().addTripLogEvents(new TripLogEvent(TripLogEvent.Type.LOG_TRIP_RESUMED, null), this);
			} else {
				mApp.getTripData().addTripLogEvents(new TripLogEvent(TripLogEvent.Type.LOG_TRIP_START, null), this);
			}
		} else if (targetState.equals(TripTrackApp.State.PAUSED)) {
			Date date = null;
			if ((null != timeStamp) && (0 != timeStamp)) {
				date = new Date(timeStamp);					
			}
			mApp.getTripData().addTripLogEvents(new TripLogEvent(TripLogEvent.Type.LOG_TRIP_PAUSED, date, null), this);
		} else if (targetState.equals(TripTrackApp.State.STOPPED)) {
			if (currentState.equals(TripTrackApp.State.TRACKING)
					|| currentState.equals(TripTrackApp.State.PAUSED)) {
				mApp.getTripData().addTripLogEvents(new TripLogEvent(TripLogEvent.Type.LOG_TRIP_STOPPED, null), this);
			}
		}
		// mApp is updated before the broadcast, the menu refresh and the screen policy, so
		// anything calling getAppState during them gets the target state.
		mApp.setAppState(targetState);
		notifyAppStateChange(targetState);
        invalidateOptionsMenu();
        // Goes through screenPolicy, which uses mShowMapFragment without a null check.
        screenPolicy();
	}

	protected TripTrackApp.State getAppState(){
		return mApp.getAppState();
	}
	
	protected void removeNotificationStatusBar(){
		// cancel notification panel completely here
		NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    mgr.cancel(TT_NOTIFICATION_ID);
	}

	/**
	 * The reload menu item calls this only when the app is neither tracking nor paused.
	 */
	abstract void reloadLocalTrip();
	
	/**
	 * Sends the trip id request, then calls the subclass hook tripIsBeingCreated; onActivityResult
	 * calls this before the GPS start broadcast.
	 */
	protected void requestTripIdFromServer() {
		// request trip id before any track recording occurs
		Intent i = new Intent();
		// Unlike the other actions, this one has no package prefix, so the receiving side must
		// filter on this exact string.
		i.setAction("TRIPTRACK_TO_SERVICE_REQUEST_TRIP_ID");
		sendBroadcast(i);
		
		tripIsBeingCreated();
	}
	
	abstract void tripIsBeingCreated();
	
	/**
	 * Tracking is started by the START_TRACKING broadcast sent in startGps, not by a direct
	 * service call.
	 */
	protected void requestGpsServiceTrackingStart() {
        startGps();
	}

	/**
	 * Used by both onTripStopped and the confirmed exit, after the app state has already been
	 * changed.
	 */
	protected void requestGpsServiceTrackingStop() {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.STOP_TRACKING");
        sendBroadcast(i);
	}

	/**
	 * A null trip or status is skipped. The status string goes through valueOf, so it must match
	 * an enum name exactly, or an IllegalArgumentException is thrown. A finished trip with no
	 * points is skipped; the boolean passed to the fragment is true while the trip is unfinished.
	 */
	protected void setTripLogs(Context c, ClientTripData ctd) {
		if ((ctd != null) && (null != ctd.getStatus())) {
			ClientTripMetaData.Status ts = ClientTripMetaData.Status.valueOf(ctd.getStatus());
			if (ctd.hasPoints() || !ClientTripMetaData.Status.finished.equals(ts)) {
				ctd.buildTripLog(c);
				mTripLogsFragment.setTripLogData(ctd, !ClientTripMetaData.Status.finished.equals(ts));
			}
		}
	}

	/**
	 * Shows a wait dialog. A positive timeoutValue only decides whether the finish runnable is
	 * scheduled; the delay itself is always Const.SAFETY_EXIT_TIMEOUT.
	 */
	protected void cleaningServerNotif(Long timeoutValue) {
		// shows a wait dialog during exit, then finishes the activity after a safety timeout
        mCleaningServer = new CustomProgressDialog(this);
        mCleaningServer.setTitle(R.string.triptrack_conf_exiting);
        mCleaningServer.show();
		
		if (timeoutValue > 0) {
			Handler h = new Handler();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// The activity may already be gone when the runnable fires; dismiss or finish
					// failing is logged instead of crashing.
					try {
						mCleaningServer.dismiss();
						finish();
					} catch (Exception e) {
						Log.w("triptrack", "Safety timeout went off but could not clear wait notif, surely activity was killed before");
					}
				}
			};
	
			h.postDelayed(runnable, Const.SAFETY_EXIT_TIMEOUT);
		}
	}

	protected void notifyAppStateChange(TripTrackApp.State state){
		Intent i = new Intent();
		i.setAction("com.velrator.triptracker.APP_STATE_UPDATED");
		// The enum is stored as a Serializable extra under the key "state".
		i.putExtra("state", state);
		sendBroadcast(i);
	}

	/**
	 * Adds one log event per address, each carrying the address and its display name from the
	 * follower group; an empty array adds nothing.
	 */
	protected void followerContactedAddLogs(Context c, String[] emails, TripLogEvent.Type type) {
		FollowerGroup fg = mApp.getFollowers();
		for (String email: emails) {
			String dn = fg.getDisplayNameFromAddress(email);
			Map<String,String> map = new HashMap<String,String>();
			map.put(TripLogEvent.EMAIL, email);
			map.put(TripLogEvent.DISPLAYNAME, dn);
			mApp.getTripData().addTripLogEvents(new TripLogEvent(type, map), c);
		}
	}
	
	/**
	 * Empty hook; updateControls calls it with true or false depending on the state, and
	 * subclasses override it to show or hide their log panel.
	 */
	protected void showLogPanel(boolean show) {
	}
	
	protected void buildNewInboxMessageNotification(ClientInboxMessage cim){
		NotifyInboxChanged.buildNewInboxMessageNotification(this, cim);
	}
    
	/**
	 * Redraws the markers from the current selection; mShowMapFragment must be set.
	 */
	@Override
	public void onMapMarkerSelectionChanged() {
		mShowMapFragment.refreshMarkers();
	}


	protected void resetAllMap() {
		if (mShowMapFragment != null){
			mShowMapFragment.resetAllMap();
		}
	}

	protected void resetMapLines() {
		if (mShowMapFragment != null){
			mShowMapFragment.resetMapLines();
		}
	}

	protected void screenPolicy() {
		// No null check here, unlike resetAllMap and resetMapLines.
		mShowMapFragment.screenPolicy();
	}

    protected TripTrackApp getApp(){
        return mApp;
    }
    
    /**
     * Pushes the state to three fragments, none of them null-checked. TRACKING, PAUSED and
     * UPLOADING show the log panel; STOPPED and EXITING hide it and also hide tripInfoContainer
     * when the layout has one. Any other state leaves the panel as it is. The Bluetooth helper is
     * told last.
     */
    protected void updateControls(TripTrackApp.State state){
		mShowMapFragment.updateAppStatus(state);
		mControllerFragment.updateAppStatus(state);
		mMapTripInfoFragment.updateAppStatus(state);
		switch(state){
		case TRACKING:
		case PAUSED:
		case UPLOADING:
			showLogPanel(true);
			break;
		case STOPPED:
		case EXITING:
			showLogPanel(false);
			LinearLayout ll = (LinearLayout) findViewById(R.id.tripInfoContainer);
			if(ll != null){
				ll.setVisibility(View.GONE);
			}

			break;
			default:
		}
		BluetoothHelper.tripStatusChange(this, state);
	}
	
	protected void requestGpsEnabling(){
		gpsNotActivatedDialog();
	}
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The result code is ignored; the GPS setting is read again instead. If GPS is still off,
    	// nothing happens and no dialog is shown again. If GPS is on but permission is missing,
    	// only a toast is shown.
    	if (requestCode == GPS_SETTING_RESP){

    		if(isGpsEnabled()){
    			if(isGpsPermissionActivated()){

					// The trip is reset before setAppState, which writes the start event into
					// mApp.getTripData().
					mApp.resetTrip();
    				// Automatically starts tracking if gps is being activated
    				resetAllMap();

					// Creates possible extra points on the map depending on mode
					if(Mode.REPLAY.equals(mMode)){
						mShowMapFragment.setOriginalTripDataToMap(mApp.getTripDataFromId(mOriginalTripId), UserMarker.Size.SMALL, mDir);
					}

    				// The steps run in this order: the trip is marked as this activity's, the
    				// state moves to TRACKING (logging a start or resume), the UI is updated, the
    				// trip id is requested, and only then is the GPS start broadcast sent.
    				mThisActivityTrip = true;
    				setAppState(TripTrackApp.State.TRACKING);
    		    	updateControls(TripTrackApp.State.TRACKING);
		    		updateWidgetView(TripTrackApp.State.TRACKING, mApp.getTripData());
    		    	notifyLogTip();
		    		notifyStatusBar(true);
    		    	
		    		requestTripIdFromServer();

        			requestGpsServiceTrackingStart();
    			}else{
    				notifyGpsPermissionMissing();
    			}
    		}
    	}else{
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    private void notifyLogTip() {
		// Only phones get the tip. The Runnable runs one second later on this Handler's thread,
		// shows SlideToLogActivity once and then records that it was shown, and only if the user
		// setting allows it.
		if (mApp.getDeviceType().equals(TripTrackApp.DeviceType.PHONE)) {
			final int wait = 1000;
			
			Runnable logTipRunnable = new Runnable() {
				
				@Override
				public void run() {
					if (!mApp.hasShownSlideToLog() && mApp.isShowSlideToLog()){
						Intent intent = new Intent(MapActivity.this, SlideToLogActivity.class);
						startActivity(intent);
						mApp.setHasShownSlideToLog(true);
					}
				}
			};
			
			Handler handler = new Handler();
			handler.postDelayed(logTipRunnable, wait);
		}
		
	}

	private void notifyStatusBar(boolean tracking) {
	}

	protected void setCurrentTripDataToMap(ClientTripData td){
		mShowMapFragment.setCurrentTripDataToMap(td);
	}

	/**
	 * Draws the trip with NORMAL markers and no direction, unlike the replay path in
	 * onActivityResult, which uses SMALL markers and mDir.
	 */
	protected void setOriginalTripDataToMap(ClientTripData td){
		mShowMapFragment.setOriginalTripDataToMap(td, UserMarker.Size.NORMAL, null);
	}

	@Override
	public void uploadWeatherDataSuccess(Context c, WeatherData wd){
		// Sends the weather along with the coordinates of the trip's last point. Nothing is sent
		// without trip data or points, and any exception, for example trip data vanishing in
		// between, is logged and swallowed.
		try{
			ClientTripData ctd = mApp.getTripData();
			
			if((null != ctd) && ctd.hasPoints()){
				ClientTripPoint tp = ctd.getLastLocation();
				Double lat = tp.getLat();
				Double lng = tp.getLng();
				wd.uploadWeatherData(c, lat, lng);
			}
		}catch(Exception e){
			Log.w("triptrack", "Trying to upload weather info, but trip data no longer exists.");
			e.printStackTrace();
		}
	}
	
	@Override
	public void uploadWeatherDataFailure(Context c) {
		Log.e("triptrack", "Could not get weather data");
	}
	
	@Override
	public void sendMsg(String msg){
		// puts it in the inbox
		ClientInboxMessage cim = InboxHelper.sendMessageToInbox(this, InboxMessage.Type.MSG_MOBILE_TO_FOLLOWERS, msg, true, true);

		// puts it in the mobile app inbox, so that when we display the logs
		// we have this one in too
		mApp.getTripData().addInboxMessage(cim);
    	// triggers the building of the logs as the inbox changed
		mApp.getTripData().processInboxMessages(this);
	}

	
	public void openMapMarkerSelectorDialog() {
		FragmentManager fm = getSupportFragmentManager();
		
		MapMarkerSelectorDialog fd = new MapMarkerSelectorDialog();
		// The tag identifies the dialog in the fragment manager.
		fd.show(fm, "mapMarkerSelection");
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Stays true for every item handled here; only items left to super take its answer.
    	boolean handled = true;
    	int itemId = item.getItemId();

		if (itemId == R.id.action_info) {
			showGraphicalStats(null, true);
		} else if (itemId == R.id.action_showlist) {
			openTextListOfTrips();
		} else if (itemId == R.id.action_reload) {
			// Reloading is refused while tracking or paused, because it would replace the trip
			// being recorded.
			TripTrackApp.State st = mApp.getAppState();
			if (st.equals(TripTrackApp.State.TRACKING)
					|| st.equals(TripTrackApp.State.PAUSED)) {
				Toast.makeText(this, R.string.triptrack_not_available_while_tracking, Toast.LENGTH_SHORT).show();
			} else {
				reloadLocalTrip();
			}
		} else if (itemId == R.id.action_search) {
			openSearchTrip();
		} else if (itemId == R.id.action_open_googlemap) {
			// opens the last location in an external map application
			if (mApp.hasPoints()) {
				double lat = mApp.getLastLat();
				double lng = mApp.getLastLng();
				Float zoom = mApp.getLastZoom();
				
				// Builds a geo URI; for example lat 48.85, lng 2.35 and zoom 12.0 give
				// "geo:48.85,2.35?z=12.0", and with a null zoom the "?z=" part is left out.
				StringBuilder sb = new StringBuilder();
				sb.append("geo:");
				sb.append(lat).append(",").append(lng);
				if (null != zoom) {
					sb.append("?z=").append(zoom);
				} 
				
				Uri uri = Uri.parse(sb.toString());
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
				startActivity(intent);		
			} else {
				Toast.makeText(this, R.string.triptrack_trip_has_no_points, Toast.LENGTH_SHORT).show();
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
    	
    	return handled;
    }

	@Override
	public void onTripSelected(ClientTripData td) {
		Toast.makeText(this, getString(R.string.triptrack_trip_selected, td.getTripName()), Toast.LENGTH_SHORT).show();
	}
	
	
	@Override
	public void deleteSelectedTrips(Vector<ClientTripData> trips) {
	}

	@Override
	public void statsSelectedTrips(Vector<ClientTripData> tds) {
	}
	
	@Override
	public TreeMap<Integer, ClientTripData> getTrips(){
		return mApp.getTrips();
	}
	
	@Override
	public void fetchTrips() {
		Intent i = new Intent();
		i.setAction("com.velrator.triptracker.FETCH_TRIPS");
		sendBroadcast(i);
	}

	@Override
	public void showTrip(ClientTripData t) {
		Intent intent = new Intent(this, TripDetailsActivity.class);
		// The trip id goes in the "tripId" extra.
		intent.putExtra("tripId", t.getId());
		startActivity(intent);
	}

	@Override
	public void onYes(boolean checked) {
		// Turns the adapter on only when it is off. A ticked box also stores BT policy 1 (send
		// Bluetooth info when a trip starts) and saves the settings.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean isEnabled = bluetoothAdapter.isEnabled();
		if (!isEnabled){
			bluetoothAdapter.enable();
			Toast.makeText(this, R.string.triptrack_bt_activated, Toast.LENGTH_SHORT).show();
		}
		if (checked){
			// Set preference to automatically send bt info on start trip
			mApp.getUserSettings().setBTPolicy(1);
			mApp.getUserSettings().saveSettings();
			Toast.makeText(this, R.string.triptrack_bt_policy_changed, Toast.LENGTH_SHORT).show();

		}
	}

	@Override
	public void onNo(boolean checked) {
		// A ticked box stores BT policy 0 and saves it; without a tick the stored policy is left
		// as it is.
		if (checked){
			mApp.getUserSettings().setBTPolicy(0);
			mApp.getUserSettings().saveSettings();
			Toast.makeText(this, R.string.triptrack_bt_policy_changed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCancel(boolean checked) {}
	
	@Override
	public void onTripStopped() {
		
		// sends the trip distance to the analytics tracker
		if (mApp.getTripData().getDistance() != null){
			Tracker t = mApp.getTracker(TripTrackApp.TrackerName.APP_TRACKER);
			
			// Events
			Long d =  Math.round(mApp.getTripData().getDistance());
			t.send(new HitBuilders.EventBuilder()
					.setCategory("trip")
					.setAction("stopped")
					.setLabel("Total distance (m)")
					.setValue(d)
					.build());
		}
		
		// Flags are cleared and the state moves to STOPPED before the UI is reset, so setAppState
		// still sees TRACKING or PAUSED and logs the stop. The GPS stop broadcast is sent last.
		mThisActivityTrip = false;
		mApp.setExplicitTrackingRequested(false);
		setAppState(TripTrackApp.State.STOPPED);
		updateControls(TripTrackApp.State.STOPPED);
		
		resetAllMap();
		
		// Cleared so that the next trip can geocode even if a lookup from this trip is still in
		// flight.
		mGeocodingInProgress = false;
		
		updateTripStatus(mApp.getTripId(), ClientTripMetaData.Status.finished);
		
		mTripLogsFragment.logChanged();
		
		mMapTripInfoFragment.resetAll();

		requestGpsServiceTrackingStop();
	}
	
	
	@Override
	public void onResponseSuccess(WeatherData weatherData) {
		// Forwards to the upload method with this activity as the context.
		uploadWeatherDataSuccess(this, weatherData);
	}

	@Override
	public void onResponseFailure() {
		uploadWeatherDataFailure(this);
	}
	
	@Override
	public void onPositive(DialogFragment dialog, DialogAction dialogAction){

		if (dialogAction.equals(DialogAction.ACTIVATE_GPS)){
	        // Uses GPS_SETTING_RESP so that onActivityResult can start tracking once the user
	        // returns.
	        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_SETTING_RESP);
		} else if (dialogAction.equals(DialogAction.EXIT_WHILE_TRACKING_CONF)) {
			
			mApp.setExplicitTrackingRequested(false);
			
			// In replay, STOPPED logs a stop only when leaving TRACKING or PAUSED; otherwise
			// EXITING always logs one. The controls are shown as STOPPED in both cases, and the
			// widget gets null trip data.
			if (null != mMode && mMode.equals(Mode.REPLAY)) {
				setAppState(TripTrackApp.State.STOPPED);
			} else {
				setAppState(TripTrackApp.State.EXITING);	
			}
			

			resetAllMap();
			
			updateControls(TripTrackApp.State.STOPPED);
	    	updateWidgetView(TripTrackApp.State.STOPPED, null);
	
			mGeocodingInProgress = false;
			
			requestGpsServiceTrackingStop();
			
			// The current trip data is handed to deleteTrip after the GPS stop broadcast. The wait
			// dialog then stays up until the safety timeout calls finish.
			deleteTrip(mApp.getTripData());

			// shows a wait dialog until the activity finishes
			cleaningServerNotif(Const.SAFETY_EXIT_TIMEOUT);
		} else {
			super.onPositive(dialog, dialogAction);
		}
    }
	
	@Override
	public void setNbMatches(int nbTrips) {
	}
	
	@Override
	public void tooManyTrips() {
		super.tooManyTripsNotification();
	}
	
	@Override
	public void centerMapTo(Double lat, Double lng) {
		// on phones, open the pane so that the map is visible
        if(mApp.getDeviceType().equals(TripTrackApp.DeviceType.PHONE)){
        	if ((null != mSlidingPaneLayout) && !mSlidingPaneLayout.isOpen()) {
			mSlidingPaneLayout.openPane();
		}
        }
		// mShowMapFragment is used without a null check.
		mShowMapFragment.moveCamera(lat, lng);
	}
    
	@Override
	protected void initReceiver() {

		// super.initReceiver runs before the actions are added to mFilter; mReceiver is then
		// replaced with a receiver that handles each action in onReceiveCustomized.
		super.initReceiver();
		
		// Receiver-specific filter
    	mFilter.addAction("com.velrator.triptracker.NEW_POINT");
    	mFilter.addAction("com.velrator.triptracker.NEW_WEATHER_POINT");
    	mFilter.addAction("com.velrator.triptracker.IA_INBOX_CHANGED");
    	mFilter.addAction("com.velrator.triptracker.VIP_LIST_CHANGED");
    	mFilter.addAction("com.velrator.triptracker.USER_READY");
    	mFilter.addAction("com.velrator.triptracker.IA_TRIP_CHANGED");
    	mFilter.addAction("com.velrator.triptracker.IA_TRIP_ADDED");
    	mFilter.addAction("com.velrator.triptracker.IA_TRIPS_DELETED");
    	mReceiver = new TriptrackerReceiver(){

			@Override
			public void onReceiveCustomized(Context context, Intent intent) {
				String action = intent.getAction();
				Bundle bundle = intent.getExtras();
				
				// The new point is read from the shared trip data rather than from the intent, so
				// the sender must have stored it there first. Fragments are told first, then
				// weather and geocoding are checked against the same point.
				if (action.equals("com.velrator.triptracker.NEW_POINT")){
					
					ClientTripData ctd = mApp.getTripData();
					ClientTripPoint ctp = ctd.getLastLocation();
					
					notifyFragmentsNewPointReceived(ctp);
					// maybe weather too
					checkIfWeather();
					// maybe geocoding too
					checkIfGeocoding(ctd, ctp);
					
				} else if (action.equals("com.velrator.triptracker.NEW_WEATHER_POINT")){
					
					ClientTripData ctd = mApp.getTripData();
					ClientTripPoint ctp = ctd.getLastLocation();
					
					notifyMapWeatherPointReceived(ctp);

				} else if (action.equals("com.velrator.triptracker.IA_INBOX_CHANGED")) {

					notifyMapInboxChanged(bundle);
					

				} else if (action.equals("com.velrator.triptracker.USER_READY")) {
					
					if (mMapTripInfoFragment != null) {
						mMapTripInfoFragment.notifyUserReady();
					}
				} else if (action.equals( "com.velrator.triptracker.IA_TRIP_CHANGED")) {
					if (mTripLogsFragment != null) {
						mTripLogsFragment.tripChanged();
					}
				} else if (action.equals( "com.velrator.triptracker.IA_TRIP_ADDED")) {
					if (mTripLogsFragment != null) {
						mTripLogsFragment.tripChanged();
					}
				} else if (action.equals( "com.velrator.triptracker.IA_TRIPS_DELETED")) {
					if (mTripLogsFragment != null) {
						mTripLogsFragment.tripChanged();
					}
				} else if (action.equals("com.velrator.triptracker.VIP_LIST_CHANGED")){
					if (mControllerFragment != null) {
						mControllerFragment.vipListUpdated();
					}
				}
				
			}
    	};

    }

	protected void notifyFragmentsNewPointReceived(ClientTripPoint ctp) {
		Log.d("triptrack", "in Activity - receiver - onReceive - new point received from service - genuine");
		// The point's type is set to CHECKPOINT_OF_MINE before any fragment sees it; each fragment
		// that is null is skipped.
		ctp.setType(TripPointType.CHECKPOINT_OF_MINE);
		if (mShowMapFragment != null) {
			mShowMapFragment.notifyNewTripPoint(ctp);
		}
		if (mTripLogsFragment != null) {
			mTripLogsFragment.notifyNewTripPoint(ctp);
		}
		if (mMapTripInfoFragment != null) {
			mMapTripInfoFragment.notifyNewTripPoint(ctp);
		}
	}

	protected void notifyMapWeatherPointReceived(ClientTripPoint ctp) {
		// Without a map fragment, the point is neither retyped nor shown.
		if (mShowMapFragment != null) {
			Log.d("triptrack", "in Activity - receiver - onReceive - new weather point received from service");
			ctp.setType(TripPointType.WEATHER_POINT);
			Log.d("triptrack", "in Activity - receiver - onReceive - assigning weather point to the map fragment");
			mShowMapFragment.addTripWeatherPointToMap(ctp);
			
		}
	}

	protected void notifyMapInboxChanged(Bundle bundle) {

		// Bundle.getInt returns an int, which is 0 when the key is missing, so the null check
		// always passes and a missing index reprocesses the whole inbox.
		Integer newMessagesFromIndex = bundle.getInt("newMessagesFromIndex");
		if (newMessagesFromIndex != null) {
			ClientTripData ctd = mApp.getTripData();
			
			ArrayList<ClientInboxMessage> allMsg =  ctd.getInboxMessages();
			int boxSize = allMsg.size();
			// processes the messages received since the given index
			for (int i = newMessagesFromIndex; i < boxSize; i++) {
				if (allMsg.get(i).isMobileNotification()){
					NotifyInboxChanged.buildNewInboxMessageNotification(this, allMsg.get(i));
				}
				mShowMapFragment.positionOneMessageMarker(allMsg.get(i), ctd);
			}			
			// we marked them as processed.
			ctd.setLastProcessedMessageIdx(boxSize);
			if (mTripLogsFragment != null) {
				mTripLogsFragment.inboxChanged();
			}
		}
	}

	protected void checkIfWeather() {
		ClientTripData ctd = mApp.getTripData();
		// A request needs trip data, at least one point, no request pending and the auto-weather
		// interval to have passed; doRequestWeather checks the pending flag and the points again.
		if ((null != ctd) && (ctd.getNbPoints() >= 1) && !ctd.isWeatherDataRequested()) {
			if (ctd.isAutoWeatherTimeoutReached()) {
				doRequestWeather();
			}
		}
	}

	protected void checkIfGeocoding(ClientTripData ctd, ClientTripPoint ctp) {
		if (null != ctd) {
			// The first address is always requested, even in battery saving mode. After that, a
			// lookup runs only with battery saving off and runs on every rr-th point: with rr 5,
			// on points 5, 10, 15. An rr of 0 or less turns refreshing off and avoids a modulo by
			// zero.
			if (null == ctd.getFromAddr()) {
				// We are at the beginning of a trip so we would like an address anyway
				checkGeocoding(ctp);
			} else if (!mApp.getUserSettings().isBatterySaving()) {
				int rr = mApp.getUserSettings().getLocationAddressRefreshRate();
				if (rr > 0) {
					if (ctd.getNbPoints() % rr == 0) {
						checkGeocoding(ctp);
					}
				}
			}
		}
	}

	private void checkGeocoding(ClientTripPoint ctp) {
		if (!mGeocodingInProgress) {
			
			// The flag is set before the task runs, so further points arriving during the lookup
			// start no second task until onResponse clears it.
			mGeocodingInProgress = true;
			GeocoderReq req = new GeocoderReq();
			req.setContext(this);
			req.setTripPoint(ctp);
			req.setGeocoderResponseInterface(this);
			GeocoderAsyncTask task = new GeocoderAsyncTask();
			task.execute(req);

		}
	}

	@Override
	public void assignCategorySelectedTrips(Vector<ClientTripData> tds) {
	}


	/*
	 * 1) ===== MAP FRAGM =======================
	 */

	@Override
	public void onBatterySavingModeChanged(boolean batterySavingOn) {
		// The setting is saved before the screen policy and the fragments are updated.
		mApp.getUserSettings().setBatterySaving(batterySavingOn);
		mApp.saveSettings();

		screenPolicy();
		syncFragmentsBatterySaving(batterySavingOn);
	}

	private void syncFragmentsBatterySaving(boolean batterySavingOn) {
		// Each of the four fragments gets the same flag and is skipped when null; the satellite
		// and address sync methods below follow the same pattern.
		if (null != mShowMapFragment){
			mShowMapFragment.showBatterySaving(batterySavingOn);
		}
		if (null != mTripLogsFragment) {
			mTripLogsFragment.showBatterySaving(batterySavingOn);
		}
		if (null != mMapTripInfoFragment) {
			mMapTripInfoFragment.showBatterySaving(batterySavingOn);
		}
		if (null != mControllerFragment) {
			mControllerFragment.showBatterySaving(batterySavingOn);
		}
	}


	@Override
	public void onSatelliteViewChanged(boolean satelliteView) {
		// The choice is stored in user settings and saved before the fragments switch views.
		mApp.getUserSettings().setMapViewTypeSatellite(satelliteView);
		mApp.saveSettings();
		syncFragmentsSatelliteView(satelliteView);
	}

	@Override
	public void onShowAddressChanged(boolean showAddress) {
		// The choice is stored in user settings and saved before the fragments update.
		mApp.getUserSettings().setShowAddress(showAddress);
		mApp.saveSettings();
		syncFragmentsShowAddress(showAddress);
	}

	private void syncFragmentsSatelliteView(boolean satelliteView) {
		if(mShowMapFragment != null){
			mShowMapFragment.showSatelliteView(satelliteView);
		}
		if (null != mTripLogsFragment) {
			mTripLogsFragment.showSatelliteView(satelliteView);
		}
		if (null != mMapTripInfoFragment) {
			mMapTripInfoFragment.showSatelliteView(satelliteView);
		}
		if (null != mControllerFragment) {
			mControllerFragment.showSatelliteView(satelliteView);
		}
	}

	private void syncFragmentsShowAddress(boolean showAddress) {
		if (null != mShowMapFragment) {
			mShowMapFragment.showAddress(showAddress);
		}
		if (null != mTripLogsFragment) {
			mTripLogsFragment.showAddress(showAddress);
		}
		if (null != mMapTripInfoFragment) {
			mMapTripInfoFragment.showAddress(showAddress);
		}
		if (null != mControllerFragment) {
			mControllerFragment.showAddress(showAddress);
		}
	}

	/**
	 * Called when the geocoding task completes.
	 */
	@Override
	public void onResponse(Boolean success, TripPointAddress tpAddress) {
		// this is our callback for the geocoding service 
		mGeocodingInProgress = false;
		
		// is this trip still alive?
		if (success && (null != mApp.getTripData().getId())) {
			String address = tpAddress.getAddress();
			String city = tpAddress.getCity();

			// The address and city are filled into a formatted string resource.
			String addressString = getResources().getString(R.string.triptrack_addressonly_add_pc, address, city);
		
			// saves from address here
			ClientTripData ctd = mApp.getTripData();
			// The from-address is set only once, by the first successful lookup; the last address
			// and its date are replaced every time.
			if (null == ctd.getFromAddr()) {
				ctd.setFromAddr(addressString);
			}
			ctd.setLastAddress(addressString, tpAddress.getDate());
			
			if (mMapTripInfoFragment != null){
				mMapTripInfoFragment.notifNewPostalAddress(addressString, tpAddress.getDate());
			}
			if (mShowMapFragment != null){
				mShowMapFragment.notifNewPostalAddress(addressString, tpAddress.getDate());
			}
		}
	}

	/*2) ========================== dialogs ============================
	 */

	private void startGps(){
		// Broadcast picked up by whatever component listens for START_TRACKING.
		Intent i = new Intent();
		i.setAction("com.velrator.triptracker.START_TRACKING");
		sendBroadcast(i);
	}

	private void gpsNotActivatedDialog() {

        // The positive button reaches onPositive with ACTIVATE_GPS, which opens the system
        // location settings.
        SimpleDialog.doOpenSimpleDialog(this, DialogAction.ACTIVATE_GPS, R.string.triptrack_activate_gps_question_title, R.string.triptrack_activate_gps_question_message, R.string.triptrack_activate_gps_question_activate_button, R.string.triptrack_activate_gps_question_cancel_button);
    }

    protected boolean isGpsPermissionActivated(){
		return CheckPermissions.canUseGps(this);
	}

	protected void notifyGpsPermissionMissing(){
		Toast.makeText(this, R.string.permission_rational_fine_location, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSpeedometerClick() {
		// The speedometer, duration and distance meters all open the same stats view.
		showGraphicalStats(null, true);
	}

	@Override
	public void onDurationMeterClick() {
		showGraphicalStats(null, true);
	}

	@Override
	public void onDistanceMeterClick() {
		showGraphicalStats(null, true);
	}
	
	/// weather requesting
	
	private void registerTripRelatedReceivers(){
		if(!mTripRelatedRegistered){
			registerReceiver(mReceiverAutoWeatherRequested, new IntentFilter("com.velrator.triptracker.IA_AUTO_WEATHER_REQUESTED"), IntentActions.IA_PERMISSION, null);
			mTripRelatedRegistered = true;
		}
	}

	private void unregisterTripRelatedReceivers(){
		if(mTripRelatedRegistered){
			unregisterReceiver(mReceiverAutoWeatherRequested);
			mTripRelatedRegistered = false;
		}
	}
	
	/**
	 * Created with the activity instance and registered in onCreate. It calls doRequestWeather
	 * directly, so it skips the interval check in checkIfWeather but still needs points and no
	 * pending request.
	 */
	private BroadcastReceiver mReceiverAutoWeatherRequested = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			Log.d("triptrack", "=== In the mReceiverAutoWeather");
			doRequestWeather();
		}
	};

	/**
	 * Returns true only when a request was actually launched. The pending flag is set and the
	 * fragments are told before the task runs. This request uses its own anonymous listener, so
	 * the activity's own onResponseSuccess and onResponseFailure are not called for it.
	 */
	public boolean doRequestWeather(){
		boolean requesting = false;
		ClientTripData ctd = mApp.getTripData();
		if((false == ctd.isWeatherDataRequested()) && ctd.hasPoints()){
			ctd.setWeatherDataRequested(true);
			
			// tells the fragments a request is pending
			if (null != mShowMapFragment){
				mShowMapFragment.weatherBeingRequested();
			}
			if (null != mTripLogsFragment) {
				mTripLogsFragment.weatherBeingRequested();
			}
			if (null != mMapTripInfoFragment) {
				mMapTripInfoFragment.weatherBeingRequested();
			}
			
			requesting = true;
			// The request uses the trip's last location; the hasPoints check above guarantees
			// there is one.
			Double lat = ctd.getLastLocation().getLat();
			Double lng = ctd.getLastLocation().getLng();
			
			Log.d("triptrack", "Weather data request");
	
			WeatherReq wr = new WeatherReq(lat, lng, mApp.getUserSettings().getTempUnit(), new OnWeatherResponseListener() {
	
				@Override
				public void onResponseSuccess(WeatherData weatherData) {
					
					// saving into fragment
					if (null == mMapTripInfoFragment) {
						// The weather is still uploaded and stored in the trip below even when the
						// info fragment is missing.
						Log.d("triptrack", "Weather data request OK, but not assigned to the map fragment that is null for some reasons");
					} else {
						mMapTripInfoFragment.notifyNewWeatherPoint(weatherData);
					}
					// The timestamp updated below resets the interval that
					// checkIfWeather waits for.
					uploadWeatherDataSuccess(MapActivity.this, weatherData);

					// and in ctd object too
					ClientTripData ctd = mApp.getTripData();
					// The trip data is read again because it may have changed or vanished while
					// the request was running. Clearing the flag and updating the timestamp
					// restarts the interval that checkIfWeather waits for.
					if (ctd != null) {
						ctd.setWeatherData(weatherData);
						ctd.setWeatherDataRequested(false);
						// this variable is used to determine the timeout when
						// weather has been fetched
						ctd.updateAutoWeatherLastTimestamp();
					}
				}
	
				@Override
				public void onResponseFailure() {
					// The info fragment gets null, so it can leave its pending state without data.
					if (null != mMapTripInfoFragment) {
						mMapTripInfoFragment.notifyNewWeatherPoint(null);
					}
					uploadWeatherDataFailure(MapActivity.this);

					// and in ctd object too
					ClientTripData ctd = mApp.getTripData();
					if (ctd != null) {
						// allows a new request later
						ctd.setWeatherDataRequested(false);
					}
				}
			});
	
			WeatherTask task = new WeatherTask();
			task.execute(wr);
		}
		
		return requesting;
	}
	
	@Override
	public Integer getTripId() {
		return null;
	}
}
