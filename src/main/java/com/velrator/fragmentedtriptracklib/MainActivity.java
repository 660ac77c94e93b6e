/*
 * Main screen of the trip tracker: it wires the map, trip log, recorder-control and trip-info
 * fragments, then turns broadcast intents into changes of app state, on-screen controls,
 * home-screen widget and GPS service. Shared state lives mostly in the application object mApp
 * (app state, trip data, trip id) and in fields inherited from MapActivity such as mIsPaused and
 * mThisActivityTrip. Trip-related receivers are registered on create and resume and dropped on
 * pause. App-related receivers stay registered from onCreate to onDestroy, so they also react
 * while the screen is paused. Pause, stop and resume requests only act when mThisActivityTrip was
 * set by checkStartRecord.
 */
package com.velrator.fragmentedtriptracklib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp.DeviceType;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp.State;
import com.velrator.fragmentedtriptracklib.constants.IntentActions;
import com.velrator.fragmentedtriptracklib.constants.RecorderControlsButtons;
import com.velrator.fragmentedtriptracklib.dialogfragments.DeleteOrGoProDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.EndOfTripDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.fragments.RecorderControlsFragment;
import com.velrator.fragmentedtriptracklib.fragments.ShowMapFragment;
import com.velrator.fragmentedtriptracklib.fragments.TripInfoFragment;
import com.velrator.fragmentedtriptracklib.fragments.TripLogsFragment;
import com.velrator.fragmentedtriptracklib.interfaces.ActionOnResume;
import com.velrator.fragmentedtriptracklib.interfaces.ActionOnResume.ActionOnResumeCallback;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripMetaData.Status;
import com.velrator.fragmentedtriptracklib.triplog.TripLogEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Date;

/**
 * Fills and reads fragment and dialog fields declared by MapActivity (mShowMapFragment,
 * mTripLogsFragment, mCleaningServer, mTripMetaDataEditorDialog and others) rather than declaring
 * its own.
 */
public class MainActivity extends MapActivity
{
	/**
	 * Trip id whose share is held back until ALL_TRIPS_LOADED arrives; mReceiverTripsLoaded
	 * consumes it and resets it to null so it is shared at most once.
	 */
	private Integer		mWidgetDelayedShareTripId;
	/**
	 * Guard flags that make each register/unregister pair a no-op when repeated;
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean		mTripRelatedRegistered = false;
	private boolean		mAppRelatedRegistered = false;
	
	/**
	 * Last trip restored from storage by reloadLocalTrip; checkStartRecord clears it once a new
	 * recording begins.
	 */
	private ClientTripData		mLocalTrip = null;
	
//-------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
				
		initReceiver();
		
		// The fragments are looked up by id in the layout just set, so these lookups must follow
		// setContentView.
		FragmentManager fm = this.getSupportFragmentManager();
		mShowMapFragment = (ShowMapFragment)fm.findFragmentById(R.id.fragment_show_map);
		mTripLogsFragment = (TripLogsFragment)fm.findFragmentById(R.id.fragment_trip_logs);
		mControllerFragment = (RecorderControlsFragment)fm.findFragmentById(R.id.container_for_controller);
		mMapTripInfoFragment = (TripInfoFragment)fm.findFragmentById(R.id.fragment_trip_info);

		// When not live, the trip info panel starts hidden; tripIsBeingCreated makes it visible
		// again.
		if (!mApp.isLive())
		{
			LinearLayout tripInfo = (LinearLayout) findViewById(R.id.tripInfoContainer);
			tripInfo.setVisibility(View.GONE);
		}
		
		// Also called again in onResume; the flags keep the second call from registering twice.
		registerTripRelatedReceivers();
		registerAppRelatedReceivers();

		Bundle b = this.getIntent().getExtras();
		if (b != null)
		{
			Log.w("triptrack","=========== Main-onCreate, bundle (b.getString):" + b.getString("widgetAction"));
			
			b.getString("widgetAction");
		}
		
		// Only the phone layout contains the sliding pane, so whether this lookup finds it decides
		// the device type.
		mSlidingPaneLayout = (SlidingPaneLayout) findViewById(R.id.slidingpanelayout);
			
		if (mSlidingPaneLayout != null)
		{
			mApp.setDeviceType(DeviceType.PHONE);
			
			mSlidingPaneLayout.openPane();
			// Open and close events are forwarded to the log fragment so it can react to its own
			// visibility.
			mSlidingPaneLayout.setPanelSlideListener(new  SlidingPaneLayout.PanelSlideListener() {
			
				@Override
				public void onPanelSlide(View panel, float slideOffset)
				{
				}
			
				@Override
				public void onPanelOpened(View panel)
				{
					mTripLogsFragment.panelOpened();
				}
			
				@Override
				public void onPanelClosed(View panel)
				{
					mTripLogsFragment.panelClosed();
				}
			});
			
			// The log panel is shown when a trip is tracking or paused and hidden when stopped.
			if (mApp.getAppState().equals(State.STOPPED))
			{
				showLogPanel(false);
			} else
			{
				showLogPanel(true);
			}
		} else
		{
			mApp.setDeviceType(DeviceType.TABLET);
		}
				
		if (!mApp.getLoginStatCache().isValid())
		{
			requestLoginStats(false, true);
		}
	}
	
	/**
	 * On phones only, after a one-second delay, opens SlideToLogActivity, and only if the tip is
	 * enabled and was not shown before; the flag is then set so later trips skip it.
	 */
	private void notifyLogTip()
	{
		// If Phone (not already shown, not disabled) then display Log Slider
		//
		if (mApp.getDeviceType().equals(DeviceType.PHONE))
		{
			Runnable runnable = new Runnable() {
				@Override
				public void run()
				{
					if (!mApp.hasShownSlideToLog() && mApp.isShowSlideToLog())
					{
						Intent intent = new Intent(MainActivity.this, SlideToLogActivity.class);
						MainActivity.this.startActivity(intent);
						mApp.setHasShownSlideToLog(true);
					}
				}
			};
			
			// A Handler created here binds to the calling thread's looper, so the runnable runs on
			// the UI thread that called notifyLogTip.
			Handler handler = new Handler();
			handler.postDelayed(runnable, 1000);
		}
		
	}
	
	/**
	 * Reached through mReceiverPasswordRequired; the dialog carries DialogAction.PASSWORD_REQUIRED
	 * to identify the request.
	 */
	private void passwordRequired()
	{
    	SimpleDialog.doOpenSimpleDialog(this, DialogAction.PASSWORD_REQUIRED, R.string.triptrack_passwordrequired_title,
    			R.string.triptrack_passwordrequired_content,
    			R.string.triptrack_yes,
    			R.string.triptrack_no);
	}
	
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Trip-related receivers may already be unregistered by onPause; the flag makes this call
		// harmless.
		unregisterTripRelatedReceivers();
		unregisterAppRelatedReceivers();
						
		// remove remaining notification in status bar
		//
		removeNotificationStatusBar();
	}
	
	@Override
	public void onPostResume() {
	    super.onPostResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Read by mReceiverTripsLoaded to decide whether a dialog can be dismissed now or must
		// wait for resume.
		mIsPaused = true;
		
		// Only trip-related receivers are dropped here; app-related ones keep listening while the
		// screen is paused.
		unregisterTripRelatedReceivers();		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();		
		mIsPaused = false;

		// The Play Services result is only logged; the rest of onResume runs whatever the status.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		if (status == ConnectionResult.SUCCESS) {
		      // Google Play Services is available
			Log.d("triptrack","GooglePlayServiceUtil is SUCCESS");
		   } else {
			Log.w("triptrack","GooglePlayServiceUtil is "+status);
		}
		
		registerTripRelatedReceivers();
		
		State currentState = mApp.getAppState();
		// While a trip is tracking or paused, the map lines are cleared and redrawn from mApp's
		// current trip data before being shown.
		if (currentState.equals(State.TRACKING) || currentState.equals(State.PAUSED))
		{
			resetMapLines();
			setCurrentTripDataToMap(mApp.getTripData());
		}
		
		screenPolicy();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		
		if (mApp.isLive())
		{
			getMenuInflater().inflate(R.menu.main_live, menu);
		} else
		{
			getMenuInflater().inflate(R.menu.main, menu);
		}

		return true;
	}
	
//-------------------------------------------------------------------
	
	private void registerTripRelatedReceivers()
	{
		if (!mTripRelatedRegistered)
		{					
			// Passing IntentActions.IA_PERMISSION delivers only broadcasts from senders holding
			// that permission; the null scheduler runs onReceive on the main thread.
			registerReceiver(mReceiverFollowersEmailsSent, new IntentFilter("com.velrator.triptracker.IA_FOLLOWERS_EMAIL_SENT"), IntentActions.IA_PERMISSION, null);
			registerReceiver(mReceiverLogAdded, new IntentFilter("com.velrator.triptracker.TRIP_LOG_ADDED"), IntentActions.IA_PERMISSION, null);
			
			mTripRelatedRegistered = true;
		}
	}
	
	private void unregisterTripRelatedReceivers()
	{
		if (mTripRelatedRegistered)
		{
			unregisterReceiver(mReceiverFollowersEmailsSent);
			unregisterReceiver(mReceiverLogAdded);
			
			mTripRelatedRegistered = false;
		}
	}
	
	private void registerAppRelatedReceivers()
	{
		if (!mAppRelatedRegistered)
		{
			// Seven receivers are registered as one group and must be unregistered as one group in
			// unregisterAppRelatedReceivers.
			registerReceiver(mReceiverActionRequired, new IntentFilter("com.velrator.triptracker.ACTION_REQUIRED"), IntentActions.IA_PERMISSION, null);
			registerReceiver(mReceiverTripsLoaded, new IntentFilter("com.velrator.triptracker.ALL_TRIPS_LOADED"), IntentActions.IA_PERMISSION, null);
			registerReceiver(mReceiverNewVersionAvailable, new IntentFilter("com.velrator.triptracker.NEWER_VERSION_AVAILABLE"), IntentActions.IA_PERMISSION, null);
			registerReceiver(mReceiverPseudoRequired, new IntentFilter("com.velrator.triptracker.PSEUDO_REQUIRED"), IntentActions.IA_PERMISSION, null);
			registerReceiver(mReceiverPasswordRequired, new IntentFilter("com.velrator.triptracker.IA_PASSWORD_REQUIRED"), IntentActions.IA_PERMISSION, null);
			registerReceiver(mReceiverWidgetEvent, new IntentFilter("com.velrator.triptracker.IA_WIDGET_EVENT"), IntentActions.IA_PERMISSION, null);
			registerReceiver(mReceiverNtSequencerDebug, new IntentFilter("com.velrator.triptracker.IA_NT_SEQUENCER_DEBUG"), IntentActions.IA_PERMISSION, null);
			
			mAppRelatedRegistered = true;
		}		
	}
	
	private void unregisterAppRelatedReceivers()
	{
		if (mAppRelatedRegistered)
		{
			unregisterReceiver(mReceiverActionRequired);
			unregisterReceiver(mReceiverTripsLoaded);
			unregisterReceiver(mReceiverNewVersionAvailable);
			unregisterReceiver(mReceiverPseudoRequired);
			unregisterReceiver(mReceiverPasswordRequired);
			unregisterReceiver(mReceiverWidgetEvent);
			unregisterReceiver(mReceiverNtSequencerDebug);
			mAppRelatedRegistered = false;
		}		
	}
	
	/**
	 * Stops any trip state first, resets the app's trip and the map, then loads the last stored
	 * trip, so lines from the previous trip are not mixed with the loaded one. When nothing can be
	 * loaded, only a warning is logged and the screen stays reset and stopped.
	 */
	@Override
	public void reloadLocalTrip()
	{
		setAppState(State.STOPPED);
		updateControls(State.STOPPED);
		
		mApp.resetTrip();
		
		resetAllMap();
		
		mLocalTrip = ClientTripData.loadLastTrip(mApp);
		
		if (mLocalTrip != null)
		{
			// The trip log is built before the trip is put into mApp and shown, so the shown trip
			// carries its log.
			mLocalTrip.buildTripLog(mApp);
									
	    	Log.d("triptrack","Found trip name=" + mLocalTrip.getTripName());
			Toast.makeText(this, getString(R.string.triptrack_trip_loaded,mLocalTrip.getTripName()), Toast.LENGTH_SHORT).show();
			
			mApp.putTrip(mLocalTrip);
			
			updateWidgetView(State.STOPPED, mLocalTrip);
				                        
			showTrip(mLocalTrip);
		} else
		{
			Log.w("triptrack", "Last trip coud not be loaded");
		}		
	}
	
	/**
	 * Sent without a receiver permission, so any receiver for that action gets it; triggered by
	 * ACTION_BUTTON_NUDGE_SERVICE.
	 */
	private void nudgeService()
	{
		Intent i = new Intent(); 
		i.setAction("com.velrator.triptracker.NUDGE_SERVICE");
		sendBroadcast(i);		
	}
	
	/**
	 * Undoes the hiding done in onCreate for non-live mode and pushes the new trip's data to the
	 * map.
	 */
	@Override
	void tripIsBeingCreated()
	{
		LinearLayout tripInfo = (LinearLayout) findViewById(R.id.tripInfoContainer);
		tripInfo.setVisibility(View.VISIBLE);
		setCurrentTripDataToMap(mApp.getTripData());
	}

	/**
	 * Decides in this order: trip limit reached (limited app gets the delete-or-upgrade dialog,
	 * others tooManyTrips), GPS off (ask to enable), GPS permission missing (notify), otherwise
	 * start recording. It is called again by ACTION_BUTTON_RECORD_REQUESTED after the user says
	 * GPS is on, so each refusal path can be retried.
	 */
	protected void checkStartRecord()
	{
		mLocalTrip = null;	// Menu - Load last trip is not valid anymore
		
		// Max trips reached
		//
		if (mApp.isNbMaxTripsReached())
		{
			if (mApp.isLimitedApp())
			{
				DeleteOrGoProDialog.doOpenDeleteOrGoProDialog(this);
			} else
			{
				tooManyTrips();
			}
		} else
		{
			
			if (isGpsEnabled())
			{
				if (isGpsPermissionActivated())
				{
					// Now reset the mApp counters...
					//
					mApp.resetTrip();
					// Counters are reset before the state switches to TRACKING so controls and
					// widget show the new trip's zeroed data.
					mApp.setExplicitTrackingRequested(true);
					setAppState(State.TRACKING);
					
					// Propagate the start event so controller can update itself
					//
					updateControls(State.TRACKING);
					updateWidgetView(State.TRACKING, mApp.getTripData());
					
					notifyLogTip();	// Notify log tips (if enabled and not already notified)
					
					// Request trip id from server and start gps tracking
					//
					requestTripIdFromServer();
					requestGpsServiceTrackingStart();
					
					// Set last; from here pause, stop and resume requests in
					// mReceiverActionRequired are honoured for this trip.
					mThisActivityTrip = true;
				} else
				{
					notifyGpsPermissionMissing();
				}
			} else
			{
				requestGpsEnabling();
			}			
		}		
	}
	
	
//-------------------------------------------------------------------
//	RECEIVERS
//-------------------------------------------------------------------
	private BroadcastReceiver mReceiverWidgetEvent = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d("triptrack","=== i am in the mReceiverWidgetEvent !!!");
		}
			
	};
		
	private BroadcastReceiver mReceiverNtSequencerDebug = new BroadcastReceiver()
	{
	
		// The map fragment may be absent, so the debug refresh is skipped when it is null.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Refresh debug info on the map
			if (mShowMapFragment != null)
			{
			mShowMapFragment.updateDebug();
			}
			
		}
	};
	
	/**
	 * Dispatches on the int extra "button"; being app-related, it also acts while the activity is
	 * paused.
	 */
	private BroadcastReceiver mReceiverActionRequired = new BroadcastReceiver()
	{
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.velrator.triptracker.ACTION_REQUIRED"))
			{
				Bundle b = intent.getExtras();
				
				int	buttonId = b.getInt("button");
				
				switch (buttonId)
				{
					case RecorderControlsButtons.ACTION_BUTTON_RECORD_REQUESTED:			// GPS enabled
								
							checkStartRecord();						// Since the user has asserted that it has enabled the GPS,
																// TripTrack will re-try and re-check.
							break;
							
					case RecorderControlsButtons.ACTION_BUTTON_PAUSE_REQUESTED:			// pause tracking
						if (mThisActivityTrip)
						{
							requestGpsServiceTrackingStop();
							// Bundle.getLong returns 0 when "ts" is missing, so 0 means use the
							// current time; a broadcast with ts=0 is stamped now, otherwise its
							// own time is kept for the state and the server status.
							Long timeStamp = b.getLong("ts");
							if (timeStamp == 0)
							{
								timeStamp = new Date().getTime();
							}
							
							setAppState(State.PAUSED, timeStamp);
							updateControls(State.PAUSED);
						
							// Notify widget that we have now paused...
							//
							updateWidgetView(State.PAUSED, mApp.getTripData());
							
							updateTripStatus(mApp.getTripId(),Status.paused, timeStamp);
						}
						break;

					case RecorderControlsButtons.ACTION_BUTTON_STOP_REQUESTED:			// stop tracking
						
						if (mThisActivityTrip)
						{
							// Without a trip id the end-of-trip dialog is not opened and a toast
							// explains why; the trip stays running.
							if (mApp == null || mApp.getTripId() == null)
							{
								Log.w("triptrack","Either mApp or mApp.getTripId() is null... Cannot stop trip");
								
								Toast.makeText(MainActivity.this, "Can not stop trip now, no network found during trip", Toast.LENGTH_SHORT).show();
							} else
							{
								endOfTripDialog = EndOfTripDialog.openEndOfTripSequence(MainActivity.this, mApp.getTripId());
							}
						}
						
						break;
						
					case RecorderControlsButtons.ACTION_BUTTON_RELOAD_LAST_REQUESTED:			// trip not available
						reloadLocalTrip();
						break;
					
					case RecorderControlsButtons.ACTION_BUTTON_NUDGE_SERVICE:			// nudge the service
						nudgeService();
						break;
						
					// Mirror of pause: restarts GPS tracking, sets TRACKING, reports the started
					// status (without a timestamp), then refreshes controls and widget.
					case RecorderControlsButtons.ACTION_BUTTON_RESUME_REQUESTED:			// restart tracking
						
						if (mThisActivityTrip)
						{
							requestGpsServiceTrackingStart();
							
							setAppState(State.TRACKING); 
							updateTripStatus(mApp.getTripId(),Status.started);
							updateControls(State.TRACKING);
						
							// Notify widget that tracking has restarted
							//
							updateWidgetView(State.TRACKING, mApp.getTripData());
						}
						break;
				}
				
			}
		}
	};
	
	/**
	 * Runs up to four independent steps once all trips are loaded: the delayed widget share,
	 * dismissing the cleaning progress dialog, closing the metadata editor, and finishing an exit
	 * in progress.
	 */
	private BroadcastReceiver mReceiverTripsLoaded = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
    		if (intent.getAction().equals("com.velrator.triptracker.ALL_TRIPS_LOADED"))
    		{	    			
    			if (mWidgetDelayedShareTripId!=null)
    			{
    				
    				// An id with no matching trip shows a toast instead of sharing; either way the
    				// pending id is cleared.
    				ClientTripData td = mApp.getTripDataFromId(mWidgetDelayedShareTripId);
    				if (td!=null)
    				{
    					td.shareBy(MainActivity.this);
    				} else
    				{
    					Toast.makeText(MainActivity.this, R.string.triptrack_widget_no_trip_found, Toast.LENGTH_SHORT).show();
    				}
    				mWidgetDelayedShareTripId = null;
    			}
    			
    			if (mCleaningServer != null)
    			{
    				mCleaningServer.dismiss();
    				mCleaningServer=null;
    			}
    			
    			if (mTripMetaDataEditorDialog != null)
    			{
    				// The context given to this receiver is cast to TriptrackActivity to read its
    				// paused flag and queue work for resume.
    				TriptrackActivity tta = (TriptrackActivity)context;
    				if (!tta.mIsPaused)
    				{
    					mTripMetaDataEditorDialog.dismiss();
    					mTripMetaDataEditorDialog = null;
    					if (MainActivity.this instanceof MapActivity)
    					{
    						finish();
    					}
    				} else
    				{
    					// Dismiss once the activity is resumed
    					tta.addActionOnResume(new ActionOnResume(context, new ActionOnResumeCallback()
    					{
							@Override
							public boolean doAction(Object object)
							{
								boolean done = false;
								if ((MainActivity.this != null) && (!MainActivity.this.mIsPaused))
								{
									if (mTripMetaDataEditorDialog != null)
				    				{
				    					mTripMetaDataEditorDialog.dismiss();
				    					mTripMetaDataEditorDialog = null;
				    					if (MainActivity.this instanceof MapActivity)
				    					{
				    						finish();
				    					}
				    				}
									done = true;
								}
								return done;
							}
    					}));
    				}
    			}
    			
    			// EXITING waits for this broadcast: state goes to STOPPED, the widget is cleared
    			// with no trip data, and the activity finishes.
    			if (mApp.getAppState().equals(State.EXITING))
    			{
    				mApp.setAppState(State.STOPPED);		// For exiting...
    				updateWidgetView(State.STOPPED, null);
					finish();
    			}
    		}
    	}
		
	};
	
	
	/**
	 * Shows one toast, then writes one batch of log entries for reached addresses and another for
	 * failed ones; a null or empty array adds nothing.
	 */
	private BroadcastReceiver mReceiverFollowersEmailsSent = new BroadcastReceiver()
	{
    	
    	@Override
		public void onReceive(Context context, Intent intent)
		{
    		Bundle b = intent.getExtras();
    		
    		if (intent.getAction().equals("com.velrator.triptracker.IA_FOLLOWERS_EMAIL_SENT"))
        	{
        		Toast.makeText(MainActivity.this, R.string.triptrack_followers_contacted, Toast.LENGTH_SHORT).show();
        		
        		String sent[] = b.getStringArray("sent");
        		String error[] = b.getStringArray("error");
        		
        		Context c = MainActivity.this;
        		
        		if (sent != null && sent.length > 0)
        		{
        			followerContactedAddLogs(c, sent, TripLogEvent.Type.LOG_FOLLOWER_CONTACTED_OK);
        		}
        		if (error != null && error.length > 0)
        		{
        			followerContactedAddLogs(c, error, TripLogEvent.Type.LOG_FOLLOWER_CONTACTED_ERROR);
        		}
        	}		
		}    
	};
	
	private BroadcastReceiver mReceiverNewVersionAvailable = new BroadcastReceiver()
	{    	
    	@Override
		public void onReceive(Context context, Intent intent)
		{
    		Bundle b = intent.getExtras();
    		
    		if (intent.getAction().equals("com.velrator.triptracker.NEWER_VERSION_AVAILABLE"))
        	{
    			// The "mandatory" extra defaults to false when absent.
    			MainActivity.this.newerVersionAvailable(b.getString("downloadUrl"), b.getBoolean("mandatory",false));
        	}		
		}    
	};
	
	private BroadcastReceiver mReceiverPseudoRequired = new BroadcastReceiver()
	{    	
    	@Override
		public void onReceive(Context context, Intent intent)
		{
    		if (intent.getAction().equals("com.velrator.triptracker.PSEUDO_REQUIRED"))
        	{
    			MainActivity.this.pseudoRequired();
        	}		
		}    
	};
	
	private BroadcastReceiver mReceiverPasswordRequired = new BroadcastReceiver()
	{    	
    	@Override
		public void onReceive(Context context, Intent intent)
		{
    		if (intent.getAction().equals("com.velrator.triptracker.IA_PASSWORD_REQUIRED"))
        	{
    			MainActivity.this.passwordRequired();
        	}		
		}    
	};
	
	private BroadcastReceiver mReceiverLogAdded = new BroadcastReceiver()
	{
    	@Override
		public void onReceive(Context context, Intent intent)
		{
    		// Refresh fragment to resync with database
    		//
    		FragmentManager fm = MainActivity.this.getSupportFragmentManager();
    		// The fragment is looked up again on each broadcast instead of relying on the field,
    		// then told to reload its entries.
    		mTripLogsFragment = (TripLogsFragment)fm.findFragmentById(R.id.fragment_trip_logs);
    		mTripLogsFragment.logChanged();
		}  
	};
	
}
