/*
 * Lets the user edit a trip's name, start and end addresses and category, and returns the result
 * to the host activity through TripMetaDataEditorListener. For a new trip, onCreateDialog takes
 * the app's current trip; when that trip has no end address yet, it starts a weather request and a
 * reverse-geocode lookup for the trip's last point. For an existing trip, it loads the trip by id
 * and, if the trip has no points, asks TriptrackActivity to fetch them. initView fills the
 * inflated layout only when the trip has points, and a trips-loaded broadcast re-runs it. Save
 * copies the fields into the trip and calls the listener; cancel calls it without copying.
 */
package com.velrator.fragmentedtriptracklib.dialogfragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.GeocoderAsyncTask;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.GeocoderReq;
import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherData;
import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherReq;
import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherTask;
import com.velrator.fragmentedtriptracklib.constants.IntentActions;
import com.velrator.fragmentedtriptracklib.customviews.AddressEditor;
import com.velrator.fragmentedtriptracklib.customviews.CategorySelector;
import com.velrator.fragmentedtriptracklib.interfaces.GeocoderResponseListener;
import com.velrator.fragmentedtriptracklib.interfaces.OnWeatherResponseListener;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;
import com.velrator.fragmentedtriptracklib.trip.TripPointAddress;

import java.util.Date;

@SuppressLint("InflateParams")
public class TripMetaDataEditorDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Argument keys; the arguments keep the trip id and the new-trip flag across fragment
	 * recreation.
	 */
	private static final String TRIP_ID = "tripId";
	private static final String IS_NEW_TRIP = "isNewTrip";
	private static final String TAG = TripMetaDataEditorDialog.class.getCanonicalName();
	/**
	 * The trip being edited, set in onCreateDialog and replaced by the broadcast receiver when a
	 * matching trip is loaded.
	 */
	private ClientTripData mTripData;
	/**
	 * Inflated content view, kept so the receiver and onClick can reach the fields; it is nulled
	 * in onDestroy.
	 */
	private View mDialoglayout;
	private TripMetaDataEditorListener tripMetaDataEditorListener;
	private Context mContext;
	private TripTrackApp mApp;
	private AddressEditor mAddressFromEditor;
	private AddressEditor mAddressToEditor;
	private CategorySelector mCategorySelector;
    /**
     * Chooses between the current-trip path and the load-by-id path, and sets the cancel button's
     * label.
     */
    private boolean mIsNewTrip = false;
  	
  	/**
  	 * A BroadcastReceiver called when trips are loaded.
  	 * Refreshes the editor view when the edited trip has been loaded.
  	 */
  	private BroadcastReceiver mFetchTripListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the first id in the broadcast is checked; when it matches the edited trip, the
			// trip is re-read from the app and initView runs again on it.
			if (action.equals("com.velrator.triptracker.ALL_TRIPS_LOADED")) {
				Bundle b = intent.getExtras();
				if (b != null) {
					int[] tripIds = b.getIntArray("tripIds");
					if (tripIds.length > 0) {
						Integer tripId = tripIds[0];
			            // getId returns an Integer, and equals compares it with the boxed tripId
			            // by value.
			            if (mTripData.getId().equals(tripId) ) {
			            	mTripData = mApp.getTripDataFromId(tripId);
			            	initView(context, mDialoglayout, mTripData);
			            }
					}
				}
			}
		}
	};
	
	public static TripMetaDataEditorDialog newInstance(int tripId, boolean isNewTrip) {
		// Create new instance of TripMetaDataEditorDialog object
		TripMetaDataEditorDialog frag = new TripMetaDataEditorDialog();

		Bundle args = new Bundle();
		args.putInt(TRIP_ID, tripId);
		args.putBoolean(IS_NEW_TRIP, isNewTrip);

		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//Retrieve trip ID
		int tripId = getArguments().getInt(TRIP_ID);
		mIsNewTrip = getArguments().getBoolean(IS_NEW_TRIP);
		
		mContext = getActivity();
		// mApp supplies all trip data here; the cast requires the application to be a
		// TripTrackApp.
		mApp = (TripTrackApp) mContext.getApplicationContext();

		//Set the dialog cancelable property
		setCancelable(false);
		
		// The calling activity must implement TripMetaDataEditorListener interface
		tripMetaDataEditorListener = (TripMetaDataEditorListener) getActivity();
		// The unguarded cast above throws ClassCastException if the host does not implement the
		// listener; onEditorOpened is called before any trip is chosen.
		tripMetaDataEditorListener.onEditorOpened(this);

		if (mIsNewTrip ) {
			mTripData = mApp.getTripData();
		    // Weather and an address are requested only when the current trip has no end address,
		    // both for its last recorded point.
		    if (mTripData.getToAddr() == null) {
				ClientTripPoint tp = mTripData.getLastLocation();
				WeatherReq wr = new WeatherReq(tp.getLat(), tp.getLng(), mApp.getUserSettings().getTempUnit(), new OnWeatherResponseListener() {
									@Override public void onResponseSuccess(WeatherData weatherData) {
				                       	// The result arrives later; it is stored only if the app
				                       	// still has a current trip, and on whichever trip is
				                       	// current at that time.
				                       	if (mApp.getTripData() != null ) {
				                       		mApp.getTripData().setWeatherData(weatherData);
				                           }
									}
									@Override public void onResponseFailure() { }
								});
				new WeatherTask().execute(wr);

				
                GeocoderReq req = new GeocoderReq();
                req.setContext(mContext);
                req.setTripPoint(tp);
                req.setGeocoderResponseInterface(new GeocoderResponseListener() {
                    @Override
                    public void onResponse(Boolean success, TripPointAddress tpAddress) {
                        // Needs a successful lookup and a current trip with an id; the address and
                        // city are joined through the triptrack_addressonly_add_pc format string.
                        if (success && mApp.getTripData() != null && mApp.getTripData().getId() != null) {
                            String address = tpAddress.getAddress();
                            String city = tpAddress.getCity();
                            String addressString = mContext.getResources().getString(R.string.triptrack_addressonly_add_pc, address, city);
                            mApp.getTripData().setToAddr(addressString);
                            // mAddressToEditor is bound only once initView has found points, so an
                            // early result updates just the trip.
                            if (mAddressToEditor != null) {
                            	mAddressToEditor.setAddress(addressString);
                            }
                        }
                    }
                });
                new GeocoderAsyncTask().execute(req);				
		    }

			
		} else {
			mTripData = mApp.getTripDataFromId(tripId);
			// Without points, initView leaves the fields unbound; the host, which must be a
			// TriptrackActivity, fetches the full data, and the trips-loaded broadcast then
			// refreshes the view.
			if (mTripData != null && !mTripData.hasPoints()) {
    			TriptrackActivity tta = (TriptrackActivity) mContext;
    			tta.fetchTripFullData(mTripData.getId());
			}
		}
		// Inflated with no parent; the AlertDialog attaches it through setView.
		mDialoglayout = LayoutInflater.from(mContext).inflate(R.layout.tripinfoeditor, null);
		initView(mContext, mDialoglayout, mTripData);
		// Starts in the editing state: buttons and content visible, saving progress hidden.
		editing(mDialoglayout);

		//Register trips loaded BroadcastReceiver
		getActivity().registerReceiver(mFetchTripListener, new IntentFilter("com.velrator.triptracker.ALL_TRIPS_LOADED"), IntentActions.IA_PERMISSION, null);

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// The layout carries its own save and cancel buttons, so the builder adds no dialog
		// buttons.
		builder.setView(mDialoglayout);

		// Create the AlertDialog object and return it
		return builder.create();
		
	}
	
	@Override
	public void onResume() {
		// Only senders holding IA_PERMISSION can deliver the trips-loaded broadcast; a null
		// scheduler runs onReceive on the main thread.
		super.onResume();
		//Register trips loaded listener
		getActivity().registerReceiver(mFetchTripListener, new IntentFilter("com.velrator.triptracker.ALL_TRIPS_LOADED"), IntentActions.IA_PERMISSION, null);		
	}
	
	@Override
	public void onPause() {
		// Unregistering here stops the receiver from updating the view while the fragment is
		// paused.
		super.onPause();
		//Unregister trips loaded listener
		getActivity().unregisterReceiver(mFetchTripListener);		
	}
	
	/**
	 * Pending address lookups are stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The editors exist only after initView has bound a trip with points, hence the null
		// checks.
		if (mAddressFromEditor != null) {
			mAddressFromEditor.killSearch();
		}
		if (mAddressToEditor != null) {
			mAddressToEditor.killSearch();			
		}

	}

	/**
	 * Dropping the layout makes a later save skip reading the fields and stops the saving/editing
	 * toggles.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mDialoglayout = null;
	}

	/**
	 * Binds nothing when td is null or has no points. The fields are read from mTripData, so
	 * callers pass mTripData as td; the start and end dates come from the first and last point
	 * times.
	 */
	private void initView(Context c,View v, ClientTripData td) {
		if (td != null && td.hasPoints()) {
			//Trip start and end dates
			Date startDate = new Date(mTripData.getFirstLocation().getTime().longValue());
			Date endDate = new Date(mTripData.getLastLocation().getTime().longValue());
			
			//Display trip name
			EditText tripNameField = (EditText) v.findViewById(R.id.info_namefield);
			tripNameField.setText(mTripData.getTripName());
			
			//Initialize the address editors
			mAddressFromEditor = (AddressEditor) v.findViewById(R.id.info_fromaddress);
			mAddressToEditor = (AddressEditor) v.findViewById(R.id.info_toaddress);
			mAddressFromEditor.setTripPoint(mTripData.getFirstLocation());
			mAddressToEditor.setTripPoint(mTripData.getLastLocation());
			mAddressFromEditor.setAddress(AddressEditor.AddressType.START, mTripData.getFromAddr(), 
					startDate);
			mAddressToEditor.setAddress(AddressEditor.AddressType.END, mTripData.getToAddr(), 
					endDate);
			
			mCategorySelector  = (CategorySelector) v.findViewById(R.id.category_selector);
			mCategorySelector.setCategory(mTripData.getCategory());

			Button saveButton = (Button) v.findViewById(R.id.info_buttonsave);
			Button cancelButton = (Button) v.findViewById(R.id.info_buttoncancel);
			//If trip is just started, label the cancel button as discarding the trip
			if (mIsNewTrip)	{
				cancelButton.setText(R.string.triptrack_discard_trip);
			} else {
				cancelButton.setText(R.string.triptrack_cancel);
			}
			
			// Both buttons route to onClick, which tells them apart by view id.
			saveButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}
		
	}

	/**
	 * A null v, as after onDestroy, does nothing; saving below is the exact inverse.
	 */
	private void editing(View v) {	
		if (v != null) {
			//Get layout for progress bar visibility
			LinearLayout llSaving = (LinearLayout) v.findViewById(R.id.layoutSaving);
			//Get save/cancel buttons visibility
			LinearLayout llButtons = (LinearLayout) v.findViewById(R.id.buttons);
			//Get view scroll anchor visibility
			ScrollView sv = (ScrollView) v.findViewById(R.id.content);
			llSaving.setVisibility(View.GONE);
			llButtons.setVisibility(View.VISIBLE);
			sv.setVisibility(View.VISIBLE);
		}		
	}
	
	/**
	 * Hides the buttons and fields behind the progress layout, so save cannot be tapped a second
	 * time.
	 */
	private void saving(View v) {	
		if (v != null) {
			LinearLayout llSaving = (LinearLayout) v.findViewById(R.id.layoutSaving);
			//Get save/cancel buttons visibility
			LinearLayout llButtons = (LinearLayout) v.findViewById(R.id.buttons);
			//Get view scroll anchor visibility
			ScrollView sv = (ScrollView) v.findViewById(R.id.content);
			llSaving.setVisibility(View.VISIBLE);
			llButtons.setVisibility(View.GONE);
			sv.setVisibility(View.GONE);
		}	
	}
	
	/**
	 * Valid only once onCreateDialog has set mTripData.
	 */
	public Integer getTripId() {
		return mTripData.getId();
	}
	
	//Static method to create an instance of the dialog and to display it
	public static TripMetaDataEditorDialog openTripMetaDataEditorDialog(Context c, int tripId, boolean isNewTrip) {
		//Retrieve support fragment manager from the calling activity context
		FragmentActivity fa = (FragmentActivity) c;
		// c must be a FragmentActivity; the dialog is shown under TAG.
		FragmentManager fm = fa.getSupportFragmentManager();
		
		//Create new instance of TripMetaDataEditorDialog object
		TripMetaDataEditorDialog tpded = TripMetaDataEditorDialog.newInstance(tripId, isNewTrip);

		//Display the dialog using the TAG
		tpded.show(fm, TAG);		
		return tpded;
	}

	/**
	 * Starts a new lookup in the start-address editor; initView must have bound it first.
	 */
	public void overrideFromAddress() {
		mAddressFromEditor.doSearch();
	}

	/**
	 * Same for the end-address editor.
	 */
	public void overrideToAddress() {
		mAddressToEditor.doSearch();
	}
	
	@Override
	public void onClick(View v) {
		// Dispatcher vers le listener
		int viewId = v.getId();
		if (viewId == R.id.info_buttonsave) {
			// mDialoglayout is null after onDestroy; the listener then still gets the trip, but
			// without the field values copied in.
			if (mDialoglayout != null) {
				//Display saving layout progress
				saving(mDialoglayout);

				//Retrieve all data from Views layout
				EditText tripNameField = (EditText) mDialoglayout.findViewById(R.id.info_namefield);
				AddressEditor addressFromEditor = (AddressEditor) mDialoglayout.findViewById(R.id.info_fromaddress);
				AddressEditor addressToEditor = (AddressEditor) mDialoglayout.findViewById(R.id.info_toaddress);

				//Kill async tasks for address update
				addressFromEditor.killSearch();
				// Stops pending lookups before the addresses are read below.
				addressToEditor.killSearch();

				Editable tn = tripNameField.getText();
				String s = null;
				// An empty name is stored as null, not as an empty string.
				if (tn != null && tn.toString().length() > 0) {
					s = tripNameField.getText().toString();
				}

				String fromAddr = addressFromEditor.getAddress();
                String toAddr = addressToEditor.getAddress();
                // The category is stored in its string form.
                String category = mCategorySelector.getCategory().toString();
                
				//Set the trip meta data
				mTripData.setTripName(s);
				mTripData.setFromAddr(fromAddr);
				mTripData.setToAddr(toAddr);
				mTripData.setCategory(category);
			}
			// Neither branch dismisses the dialog; with setCancelable(false), closing it is left
			// to the listener.
			tripMetaDataEditorListener.onTripMetaDataSave(this, mTripData, mIsNewTrip);
		} else if (viewId == R.id.info_buttoncancel) {
			tripMetaDataEditorListener.onTripMetaDataCancel(this, mTripData, mIsNewTrip);
		}
	}

	/**
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. Each method
	 * passes the DialogFragment in case the host needs to query it.
	 */
	public interface TripMetaDataEditorListener {
		/**
		 * Called from onCreateDialog before the trip is chosen.
		 */
		public void onEditorOpened(TripMetaDataEditorDialog dialog);
		/**
		 * td already holds the edited name, addresses and category if the layout still existed.
		 */
		public void onTripMetaDataSave(TripMetaDataEditorDialog dialog, ClientTripData td, boolean isNewTrip);
		/**
		 * td is passed as loaded, with no field values copied in.
		 */
		public void onTripMetaDataCancel(TripMetaDataEditorDialog dialog, ClientTripData td, boolean isNewTrip);
	}

}
