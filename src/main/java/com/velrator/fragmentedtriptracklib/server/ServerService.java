/*
 * Runs a long-lived Android service that links location fixes, app broadcasts and the app's shared
 * network queue. Broadcast receivers registered in onCreate turn incoming intents (trip fetch,
 * delete and update, follower assignment, user control, inbox posts, weather points, version and
 * stats checks) into NetworkCommand objects. Each command gets an OnRequired gate, an OnPreExecute
 * hook that fills arguments at send time, and an OnResponse handler, and is handed to the
 * NetworkSequencer owned by TripTrackApp. GPS fixes in onLocationChanged become trip points that
 * are stored in the app and uploaded the same way. Results go back out as broadcasts and as writes
 * to the app's trip, user and database caches. A foreground notification mirrors the app state,
 * and onDestroy undoes the receiver, preference and location registrations made here.
 */
package com.velrator.fragmentedtriptracklib.server;

import android.Manifest.permission;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp.State;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp.TrackerName;
import com.velrator.fragmentedtriptracklib.app.settings.UserSettings;
import com.velrator.fragmentedtriptracklib.bitmapuploader.FileDownloadListener;
import com.velrator.fragmentedtriptracklib.bitmapuploader.ImageDownloaderReq;
import com.velrator.fragmentedtriptracklib.bitmapuploader.ImageDownloaderTask;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.constants.IntentActions;
import com.velrator.fragmentedtriptracklib.constants.RecorderControlsButtons;
import com.velrator.fragmentedtriptracklib.db.dao.DbFollowerDAO;
import com.velrator.fragmentedtriptracklib.db.dao.DbTripDAO;
import com.velrator.fragmentedtriptracklib.follower.DbFollower;
import com.velrator.fragmentedtriptracklib.helper.DebugToast;
import com.velrator.fragmentedtriptracklib.helper.JsonHelper;
import com.velrator.fragmentedtriptracklib.parsers.CheckVersionXmlParser;
import com.velrator.fragmentedtriptracklib.server.NetworkCommand.OnPreExecute;
import com.velrator.fragmentedtriptracklib.server.NetworkCommand.OnRequired;
import com.velrator.fragmentedtriptracklib.server.NetworkCommand.OnResponse;
import com.velrator.fragmentedtriptracklib.server.NetworkSequencer.Command;
import com.velrator.fragmentedtriptracklib.trip.ClientInboxMessage;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripMetaData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;
import com.velrator.fragmentedtriptracklib.trip.DbTrip;
import com.velrator.fragmentedtriptracklib.trip.TripStepsBeforeExit;
import com.velrator.fragmentedtriptracklib.triplog.TripLogEvent;
import com.velrator.fragmentedtriptracklib.user.ClientUser;
import com.velrator.fragmentedtriptracklib.weather.ServerWeatherData;
import com.velrator.fragmentedtriptracklib.widgets.MyWidgetProvider;
import com.velrator.fragmentedtriptracklib.widgets.WidgetConf;
import com.velrator.triptrackercommon.common.AddPointResponse;
import com.velrator.triptrackercommon.common.AssignFollowersResponse;
import com.velrator.triptrackercommon.common.AssignedFollower;
import com.velrator.triptrackercommon.common.DeleteTrips;
import com.velrator.triptrackercommon.common.FetchTripsResponse;
import com.velrator.triptrackercommon.common.FollowerUsage;
import com.velrator.triptrackercommon.common.InboxMessage;
import com.velrator.triptrackercommon.common.LoginStats;
import com.velrator.triptrackercommon.common.ParametrizedInboxMessage;
import com.velrator.triptrackercommon.common.PostTripImage;
import com.velrator.triptrackercommon.common.TripData;
import com.velrator.triptrackercommon.common.TripMetaData;
import com.velrator.triptrackercommon.common.TripPointType;
import com.velrator.triptrackercommon.common.User;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements LocationListener so the service itself receives the GPS fixes that needGps requests,
 * and the provider callbacks, which are left empty.
 */
public class ServerService extends Service implements LocationListener {
    private final String TAG = ServerService.class.getSimpleName();
    /**
     * Extra key of the IA_CONNECTIVITY_CHANGED broadcast, holding the boolean connectivity result;
     * it is public so receivers elsewhere can read the extra by the same key.
     */
    public static final String NETWORK_STATUS = "connected";

    /**
     * Endpoint names passed to setBaseUrl; the follower, user and inbox requests use literal
     * endpoint strings inline instead.
     */
    private static final String GET_TRIP_ID = "createTrip";
    private static final String UPDATE_TRIP = "updateTrip";
    private static final String ADD_POINT = "addPoint";
    private static final String FETCH_TRIPS = "fetchTrips";
    private static final String DELETE_TRIPS = "deleteTrips";
    private static final String LOGIN_STATS = "loginStats";
    private static final String CHECK_VERSION = "checkVersion";

    /**
     * Application object that holds all shared state (user, token, current trip, cached trips,
     * settings); onCreate assigns it before registering any receiver, so the receivers can
     * dereference it.
     */
    private TripTrackApp mApp;
    /**
     * The same queue instance as mApp.getNetworkSequencer(); every request built here goes through
     * it via doRequest, and onDestroy clears its stacks.
     */
    private NetworkSequencer mNetworkSequencer;

    /**
     * Used only in onDestroy, to cancel the notification that startForeground posted under
     * NOTIFICATION.
     */
    private NotificationManager mNM;
    /**
     * Stays null when the system service lookup throws; onDestroy checks for null before removing
     * updates.
     */
    private LocationManager mLocationManager;

    /**
     * Single binder returned from onBind for every client; through it, clients in the same process
     * reach this service instance.
     */
    private final IBinder mBinder = new MyBinder();

    /**
     * getService has package access, so only classes in this package can get the service object
     * from the binder.
     */
    public class MyBinder extends Binder {
        ServerService getService() {
            return ServerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * One notification id is shared by startForeground and mNM.cancel, so each state change
     * replaces the same notification and onDestroy removes that one.
     */
    private int NOTIFICATION = 13483227;

    /**
     * Index into Const.RETRY_DELAYS_SECONDS. retryDelay advances it and resetRetryDelay sets it
     * back to 0. The user-login and trip-id requests share it, so failures on either lengthen the
     * next wait for both.
     */
    private int mRetry;

    @Override
    public void onCreate() {
        // mApp and the sequencer are fetched before registering receivers because every receiver
        // reads them when it fires.
        super.onCreate();

        mApp = (TripTrackApp) getApplicationContext();
        mNetworkSequencer = mApp.getNetworkSequencer();


        Log.d("triptrack", "onCreate");

        // Register Receiver
        if (mTimeTickReceiver != null) {
            // ACTION_TIME_TICK is sent by the system once a minute and can only be received by a
            // receiver registered in code. It drives auto-pause, auto-weather and the periodic
            // queue flush.
            registerReceiver(mTimeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
        if (mConnectionReceiver != null) {
            // Connectivity changes are system broadcasts, so this receiver and the time tick
            // receiver are registered without a sender permission.
            registerReceiver(mConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        if (mFollowerUpdatedReceiver != null) {
            // Passing IntentActions.IA_PERMISSION as the broadcast permission means only senders
            // holding that permission reach this receiver; all the app-defined receivers below are
            // registered the same way.
            registerReceiver(mFollowerUpdatedReceiver, new IntentFilter(
                    "com.velrator.triptracker.FOLLOWERS_SELECTED"), IntentActions.IA_PERMISSION, null);
        }

        IntentFilter intentFilter;
        if (mServiceReceiverRequestTripId != null) {
            intentFilter = new IntentFilter("TRIPTRACK_TO_SERVICE_REQUEST_TRIP_ID");
            registerReceiver (mServiceReceiverRequestTripId, intentFilter, IntentActions.IA_PERMISSION, null);
        }
        if (mServiceReceiverUpdateTripMetaData != null) {
            // One receiver is registered under two actions and its onReceive branches on the
            // action. The single unregisterReceiver call in onDestroy removes both registrations.
            registerReceiver (mServiceReceiverUpdateTripMetaData, new IntentFilter("TRIPTRACK_TO_ACTVITY_UPDATE_METADATA"), IntentActions.IA_PERMISSION, null);
            registerReceiver (mServiceReceiverUpdateTripMetaData, new IntentFilter("com.velrator.triptracker.UPDATE_TRIP_STATUS"), IntentActions.IA_PERMISSION, null);
        }
        if (mServiceReceiverRequestUserId != null) {
            intentFilter = new IntentFilter("TRIPTRACK_TO_SERVICE_USER_ID_REQ");
            registerReceiver (mServiceReceiverRequestUserId, intentFilter, IntentActions.IA_PERMISSION, null);
        }
        if (mServiceReceiverFetchTrips != null) {
            intentFilter = new IntentFilter("com.velrator.triptracker.FETCH_TRIPS");
            registerReceiver(mServiceReceiverFetchTrips, intentFilter, IntentActions.IA_PERMISSION, null);
        }
        if (mServiceReceiverDeleteTrips != null) {
            intentFilter = new IntentFilter("com.velrator.triptracker.TRIPS_TO_DELETE");
            registerReceiver (mServiceReceiverDeleteTrips, intentFilter, IntentActions.IA_PERMISSION, null);
        }
        if (mServiceReceiverSendMsg != null) {
            intentFilter = new IntentFilter("com.velrator.triptracker.SEND_MSG");
            registerReceiver(mServiceReceiverSendMsg, intentFilter, IntentActions.IA_PERMISSION, null);
        }
        if (mServiceUserControl != null) {
            intentFilter = new IntentFilter("com.velrator.triptracker.USER_CONTROL");
            registerReceiver(mServiceUserControl, intentFilter, IntentActions.IA_PERMISSION, null);
        }
        if (mServiceDebug != null) {
            intentFilter = new IntentFilter("com.velrator.triptracker.NUDGE_SERVICE");
            registerReceiver (mServiceDebug, intentFilter, IntentActions.IA_PERMISSION, null);
        }
        if (mCheckVersionReceiver != null) {
            intentFilter = new IntentFilter("com.velrator.triptracker.CHECK_VERSION");
            registerReceiver (mCheckVersionReceiver, intentFilter, IntentActions.IA_PERMISSION, null);
        }
        if (mLoginStatsReceiver != null) {
            intentFilter = new IntentFilter("com.velrator.triptracker.IA_LOGIN_STATS_REQUEST");
            registerReceiver (mLoginStatsReceiver, intentFilter, IntentActions.IA_PERMISSION, null);
        }
        if (mAppStateReceiver != null) {
            intentFilter = new IntentFilter("com.velrator.triptracker.APP_STATE_UPDATED");
            registerReceiver (mAppStateReceiver, intentFilter, IntentActions.IA_PERMISSION, null);
        }
        if (mServiceUploadWeather != null) {
            intentFilter = new IntentFilter("com.velrator.triptracker.APP_WEATHER_UPDATE_UPLOAD");
            registerReceiver (mServiceUploadWeather, intentFilter, IntentActions.IA_PERMISSION, null);
        }
        if (mInboxManagement != null) {
            intentFilter = new IntentFilter("com.velrator.triptracker.IA_INBOX_POST_MESSAGE");
            registerReceiver(mInboxManagement, intentFilter, IntentActions.IA_PERMISSION, null);
        }
        if (mServiceReceiverTracking != null) {
            // Both actions go to one receiver, which turns GPS on for START_TRACKING and off for
            // anything else.
            intentFilter = new IntentFilter("com.velrator.triptracker.START_TRACKING");
            intentFilter.addAction("com.velrator.triptracker.STOP_TRACKING");
            registerReceiver(mServiceReceiverTracking, intentFilter, IntentActions.IA_PERMISSION, null);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only by weak reference; a lambda created inline could be collected and stop firing.
        sp.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        // If the location service lookup throws, the user gets a toast and mLocationManager stays
        // null.
        try {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        } catch (Exception e) {
            Log.w(TAG, "No GPS available");
            Toast.makeText(mApp, R.string.triptrack_no_gps_found, Toast.LENGTH_LONG).show();
            mLocationManager = null;
        }
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Start GPS if refreshGps is true, otherwise stops GPS
     */
    private boolean mGpsOn = false;
    /**
     * Updates are requested only when GPS is off and either fine or coarse location permission is
     * granted; without permission the call does nothing, with no error. The request uses
     * GPS_PROVIDER with the delay and distance values from Const as its minimum time and distance.
     * mGpsOn makes repeated calls idempotent: needGps(true) twice registers once, and
     * needGps(false) only calls removeUpdates when updates are active.
     */
    private void needGps(boolean refreshGps) {
        if (refreshGps) {
            if (!mGpsOn && (ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED)) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        Const.getMinDLayBetweenPosUpdates(mApp), Const.getMaxDistanceBetweenPosUpdates(mApp), this);
                mGpsOn = true;
                DebugToast.makeAndShow(ServerService.this, "GPS is now ON", Toast.LENGTH_SHORT);
            }
        } else {
            if (mGpsOn) {
                // removeUpdates(this) drops this service as a listener, so onLocationChanged stops
                // firing until the next needGps(true).
                mLocationManager.removeUpdates(this);
                mGpsOn = false;
                DebugToast.makeAndShow(ServerService.this, "GPS is now OFF", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Fires every minute. The auto-pause and auto-weather timeouts are checked only while
     * TRACKING. Connectivity is refreshed and the queue flushed in every state, so pending
     * commands get a send attempt at least once a minute even without a connectivity broadcast.
     */
    BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {

            if (mApp.getAppState().equals(State.TRACKING)) {
                if (mApp.isTimeout()) {
                    DebugToast.makeAndShow(mApp, "Timeout reached to auto-set trip to pause", Toast.LENGTH_SHORT);
                    // Pausing is requested by broadcast, not done here; whoever handles
                    // ACTION_REQUIRED changes the state.
                    autoPauseTrip();
                }

                if (mApp.isAutoWeatherTimeoutReached()) {
                    DebugToast.makeAndShow(mApp, "Timeout reached for weather auto-update", Toast.LENGTH_SHORT);
                    // Only broadcasts a weather request; a weather point reaches the server only
                    // when an APP_WEATHER_UPDATE_UPLOAD broadcast arrives at
                    // mServiceUploadWeather.
                    doUpdateWeather();
                }
            }

            mApp.updateConnectivity();
            mApp.getNetworkSequencer().flushPendingCommands();
        }
    };

    /**
     * Reacts to two preference keys and ignores every other key.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
            // Changing autoResume only matters while PAUSED. GPS follows the new value, so with
            // auto-resume on, fixes keep coming and onLocationChanged can resume the trip once
            // speed passes the threshold.
            if ("autoResume".equals(key)) {
                boolean auto = mApp.getUserSettings().isAutoResume();
                if (mApp.getAppState().equals(State.PAUSED)) {
                    needGps(auto);
                }
            } else if ("batterySaving".equals(key)) {
                // needGps(true) alone would do nothing while mGpsOn is true. Forcing it off first
                // makes requestLocationUpdates run again with whatever delay and distance Const
                // returns after the change.
                if (mApp.getAppState().equals(State.TRACKING)) {
                    needGps(false); // force off if it was on
                    needGps(true);  // then, set it on
                }
                // The toast reports the new value of the key, read with false as the default when
                // the key has been removed.
                if (sharedPreferences.getBoolean(key, false)) {
                    Toast.makeText(mApp, R.string.triptrack_settings_battery_saving_notif_on, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mApp, R.string.triptrack_settings_battery_saving_notif_off, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Diagnostic only: a NUDGE_SERVICE broadcast shows a debug toast proving the service and its
     * receivers are alive.
     */
    private BroadcastReceiver mServiceDebug = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals("com.velrator.triptracker.NUDGE_SERVICE")) {
                DebugToast.makeAndShow(mApp, "Service is running OK", Toast.LENGTH_SHORT);
                Log.d("triptrack", "in mServiceDebug - onReceive");
            }
        }
    };

    /**
     * Rebuilds the foreground notification so its icon and text match the app state at the time of
     * the broadcast.
     */
    private BroadcastReceiver mAppStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velrator.triptracker.APP_STATE_UPDATED")) {
                Log.d("triptrack", "in mServiceDebug - onReceive");
                notifyStatusBar();
            }
        }
    };
    /**
     * Sends the app's code version and platform to the version endpoint. The XML reply is parsed
     * into a map, and a negative status triggers a NEWER_VERSION_AVAILABLE broadcast carrying the
     * download URL, the raw status and the mandatory flag. No OnRequired gate is set, because the
     * request needs no user token.
     */
    private BroadcastReceiver mCheckVersionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkCommand nc = new NetworkCommand(Command.REQ_CHECK_VERSION);

            nc.setBaseUrl(CHECK_VERSION);
            nc.putArg("version", mApp.getCodeVersion(false));
            nc.putArg("platform", mApp.getPlatform());
            nc.setOnResponse(new OnResponse(){

                @Override
                public void success(String s) {
                    Log.i("triptrack", s);
                    try {
                        HashMap<String, String> hm = CheckVersionXmlParser.parse(s);
                        String status = hm.get("status");
                        String mandatoryFlag = hm.get("mandatory");
                        Integer iStatus = Integer.valueOf(status);
                        boolean mandatory = false;
                        // Mandatory is true only when the entry is exactly "1"; a missing entry or
                        // any other value leaves the update optional.
                        if ((mandatoryFlag != null) && mandatoryFlag.equals("1")) {
                            mandatory = true;
                        }
                        // For example, status "-1" with mandatory "1" broadcasts a mandatory
                        // update; status "0" or any positive value broadcasts nothing.
                        if (iStatus < 0) {
                            Intent intExternal = new Intent();
                            intExternal.setAction("com.velrator.triptracker.NEWER_VERSION_AVAILABLE");
                            intExternal.putExtra("downloadUrl", hm.get("downloadUrl"));
                            intExternal.putExtra("status", hm.get("status"));
                            intExternal.putExtra("mandatory", mandatory);

                            sendBroadcast(intExternal);
                        }
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(int errorCode, String errorResponse) {
                    Log.e("triptrack", errorResponse == null ? "" : errorResponse);
                    Log.e("triptrack", "Error code=" + errorCode);
                }});

            mNetworkSequencer.doRequest(nc);

        }
    };

    /**
     * Requests the user's trip statistics. The gate holds the command until a user token exists,
     * and OnPreExecute reads the token at send time rather than when the command was queued.
     * Errors are dropped without feedback.
     */
    private BroadcastReceiver mLoginStatsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkCommand nc = new NetworkCommand(Command.REQ_LOGIN_STATS);

            nc.setBaseUrl(LOGIN_STATS);

            nc.setOnRequired(new OnRequired() {

                @Override
                public boolean onRequired(NetworkCommand nc) {
                    return mApp != null && mApp.getUserToken() != null;
                }});

            nc.setOnPreExecute(new OnPreExecute() {

                @Override
                public void onPreExecute(NetworkCommand nc) {
                    nc.putArg("userToken", mApp.getUserToken());
                }});

            nc.setOnResponse(new OnResponse(){

                @Override
                public void success(String s) {
                    Log.i("triptrack", s);
                    LoginStats ls = JsonHelper.fromJson(s, LoginStats.class);

                    // A reply that does not decode into LoginStats is ignored; only a decoded
                    // object is broadcast as IA_LOGIN_STATS_AVAILABLE.
                    if (ls != null) {
                        broadcastLoginStats(ls);
                    }
                }

                @Override
                public void error(int errorCode, String errorResponse) {
                }});

            mNetworkSequencer.doRequest(nc);
        }
    };
    /**
     * Posts an inbox message for the current trip. Message fields come from the intent extras when
     * the command is built, but sender pseudo, share code and point index are set again in
     * OnPreExecute. This way they reflect the user and trip at send time, which may be much later
     * if the gate holds the command.
     */
    private BroadcastReceiver mInboxManagement = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velrator.triptracker.IA_INBOX_POST_MESSAGE")) {
                final NetworkCommand nc = new NetworkCommand(Command.REQ_POST_MESSAGE);
                nc.setBaseUrl("postFollowerMessage");

                Bundle b = intent.getExtras();
                if (b != null) {
                    // With addToLogs, the message is logged locally as sent by "me" right away,
                    // before the server has accepted it; a later failure only shows a toast and
                    // leaves the log entry.
                    boolean addToLogs = b.getBoolean("addToLogs");
                    InboxMessage im = new InboxMessage();
                    im.setType(b.getString("type"));
                    im.setMessage(b.getString("message"));
                    im.setPostTime(b.getLong("postTime"));
                    im.setRead(b.getBoolean("read"));
                    im.setSender(mApp.getUser_2().getPseudo());
                    im.setShareCode(mApp.getTripData().getShareCode());

                    nc.setExtraObject(im);
                    // clientMessageId travels in extraObject2 so OnPreExecute can find the
                    // matching local ClientInboxMessage and give it the same point index as the
                    // posted copy.
                    nc.setExtraObject2(b.getLong("clientMessageId"));
                    if (addToLogs) {
                        HashMap<String, String> msgData = new HashMap<>();
                        msgData.put(TripLogEvent.MSG_SENDER_NAME, "me");
                        msgData.put(TripLogEvent.MSG_POSTTIME, "" + im.getPostTime());
                        msgData.put(TripLogEvent.MSG_MESSAGE, im.getMessage());
                        TripLogEvent tle = new TripLogEvent(TripLogEvent.Type.LOG_INBOX_MESSAGE_SENT, msgData);
                        mApp.getTripData().addTripLogEvents(tle, mApp);
                    }
                }

                nc.setOnPreExecute(new OnPreExecute() {

                    @Override
                    public void onPreExecute(NetworkCommand nc) {
                        InboxMessage im = (InboxMessage) nc.getExtraObject();
                        im.setSender(mApp.getUser_2().getPseudo());
                        // The message is attached to the trip's latest point at send time: with 5
                        // points the index is 4. The OnRequired gate demands hasPoints, so the
                        // index is at least 0 when this runs.
                        im.setTripPointIdx(mApp.getTripData().getNbPoints()-1);
                        im.setShareCode(mApp.getTripData().getShareCode());
                        nc.setPostBody(JsonHelper.toJson(im));

                        Long clientMessageId = (Long) nc.getExtraObject2();
                        ClientInboxMessage cim = mApp.getTripData().getInboxMessageFromClientMessageId(clientMessageId);
                        cim.setTripPointIdx(mApp.getTripData().getNbPoints()-1);
                        // After the local copy gets its point index, processInboxMessages is run
                        // again so the trip's message ordering reflects the new position.
                        mApp.getTripData().processInboxMessages(mApp);
                    }});

                nc.setOnRequired(new OnRequired() {

                    // Sends only when a trip id is known (from the args or the app), the user has
                    // a pseudo, and the trip has at least one point.
                    @Override
                    public boolean onRequired(NetworkCommand nc) {
                        String tId = nc.getArg("tripId");
                        return (tId != null || mApp.getTripId() != null) &&
                                mApp.getUser_2().hasPseudo() &&
                                mApp.getTripData().hasPoints();
                    }});

                nc.setOnResponse(new OnResponse(){

                    @Override
                    public void success(String s) {
                        Toast.makeText(ServerService.this, R.string.triptrack_inbox_msg_posted_success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void error(int errorCode, String errorResponse) {
                        Log.e("triptrack", "Error code=" + errorCode);
                        Toast.makeText(ServerService.this, R.string.triptrack_inbox_msg_posted_failure, Toast.LENGTH_SHORT).show();
                    }});

                mNetworkSequencer.doRequest(nc);
            }
        }
    };

    /**
     * Asks the server to assign followers by email to a trip. The reply reports, per email,
     * whether an invitation was sent, had already been sent or failed.
     */
    private BroadcastReceiver mFollowerUpdatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkCommand nc = new NetworkCommand(Command.REQ_ASSIGN_FOLLOWERS);
            nc.setBaseUrl("assignFollowers");

            StringBuilder sb = new StringBuilder();
            Bundle b = intent.getExtras();
            if (b != null) {
                Integer tripId = b.getInt("tripId");
                // getInt returns 0 for a missing key, so 0 counts as no trip id, and OnPreExecute
                // falls back to the current trip id at send time.
                if (tripId != null && tripId != 0) {
                    nc.putArg("tripId", tripId);
                }

                ArrayList<String> emails = b.getStringArrayList("emails");
                for (String email : emails) {
                    sb.append(email + ",");
                }

                nc.putArg("emails", sb.toString());
            }

            // Fills the arguments that depend on state at send time: fallback trip id, user token,
            // the device language, "metric" or "imperial" distance units, and the temperature unit
            // name.
            nc.setOnPreExecute(new OnPreExecute() {

                @Override
                public void onPreExecute(NetworkCommand nc) {
                    if (nc.getArg("tripId") == null) {
                        Integer tId = mApp.getTripId();
                        nc.putArg("tripId", tId);
                    }
                    nc.putArg("userToken", mApp.getUserToken());
                    nc.putArg("locale", Locale.getDefault().getLanguage());
                    nc.putArg("ds", (mApp.getUserSettings().getUnitSystem().equals(UserSettings.UnitSystem.METRIC)) ? "metric" : "imperial");
                    nc.putArg("ts", mApp.getUserSettings().getTempUnit().toString());
                }});

            // Sends only when a trip id is known and the user's pseudo is non-null and non-empty.
            nc.setOnRequired(new OnRequired() {

                @Override
                public boolean onRequired(NetworkCommand nc) {
                    String tId = nc.getArg("tripId");
                    return (tId != null || mApp.getTripId() != null) &&
                            mApp.getUser_2().getPseudo() != null && mApp.getUser_2().getPseudo().length() != 0;
                }});

            nc.setOnResponse(new OnResponse(){

                @Override
                public void success(String s) {
                    Log.i("triptrack", s);
                    AssignFollowersResponse assignFollowerResponse = JsonHelper.fromJson(s, AssignFollowersResponse.class);
                    // OK broadcasts the per-follower results, and ERROR_NO_PSEUDO broadcasts
                    // PSEUDO_REQUIRED. Any other status, or a reply that fails to decode, is
                    // ignored.
                    if (assignFollowerResponse != null) {
                        if (assignFollowerResponse.getStatus().equals(AssignFollowersResponse.Status.OK)) {
                            notifyFollowersEmailSent(assignFollowerResponse);
                        } else if (assignFollowerResponse.getStatus().equals(AssignFollowersResponse.Status.ERROR_NO_PSEUDO)) {
                            pseudoRequired();
                        }
                    }
                }

                @Override
                public void error(int errorCode, String errorResponse) {
                    Log.e("triptrack", "Error code=" + errorCode);
                }});

            mNetworkSequencer.doRequest(nc);
        }
    };
    /**
     * All account actions go to the one "createUser" endpoint, told apart by the action argument.
     * Each optional string is added only when non-null, URL-encoded as UTF-8; the merge login is
     * lowercased with Locale.US before encoding. The reply's action values choose the handler,
     * checked in a fixed order: checklogin, removeavatar, setpass, changepass, mergeaccounts, and
     * otherwise a plain profile refresh. Only the first one present is handled.
     */
    protected void userControl(String action, String userId, String userLogin, String userPseudo, String userEmail,
                               String oldPass, String newPass, String mergeAccountLogin, String mergeAccountPassword) {
        Log.d("triptrack", "requesting user update...");
        final NetworkCommand nc = new NetworkCommand(Command.REQ_USER_UPDATE);
        String locale = Locale.getDefault().getLanguage();

        nc.setBaseUrl("createUser");
        nc.putArg("action", action);
        // The userId parameter is sent under the userToken argument name.
        nc.putArg("userToken", userId);
        nc.putArg("locale", locale);

        // Any exception while reading the application type is logged and the "lite" argument is
        // left out; the request still goes ahead.
        try {
            if (mApp.getApplicationType() != null) {
                nc.putArg("lite", mApp.getApplicationType().toString());
            }
        } catch (Exception e) {
            Log.e(ServerService.class.getSimpleName(), "Exception:" + e.getMessage());
        }

        // UTF-8 is always supported on Java platforms, so the catch is not expected to run; if it
        // did, the arguments after the failing one would be skipped.
        try {
            if (userLogin != null)
                nc.putArg("login", URLEncoder.encode(userLogin, "utf-8"));
            if (userPseudo != null)
                nc.putArg("pseudo", URLEncoder.encode(userPseudo, "utf-8"));
            if (userEmail != null)
                nc.putArg("email", URLEncoder.encode(userEmail, "utf-8"));
            if (oldPass != null)
                nc.putArg("oldpass", URLEncoder.encode(oldPass, "utf-8"));
            if (newPass != null)
                nc.putArg("newpass", URLEncoder.encode(newPass, "utf-8"));
            if (mergeAccountLogin != null)
                nc.putArg("mergeaccountslogin", URLEncoder.encode(mergeAccountLogin.toLowerCase(Locale.US), "utf-8"));
            if (mergeAccountPassword != null)
                nc.putArg("mergeaccountspass", mergeAccountPassword);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        nc.setOnResponse(new OnResponse(){
            @Override
            public void success (String s){
                ClientUser user = JsonHelper.fromJson(s, ClientUser.class);
                if (user != null) {
                    // Availability is true only when the action value equals Boolean.TRUE; any
                    // other non-null value reports the proposed login as taken.
                    if (user.getActionValue("checklogin") != null) {
                        notifyLoginAvailability(user.getActionValue("checklogin").equals(Boolean.TRUE), user.getLogin());
                    } else if (user.getActionValue("removeavatar") != null) {
                        mApp.getUser_2().setAvatarUrl(user.getAvatarUrl());
                        user.setBitmap(null);
                        downloadAvatar(mApp, user.getAvatarUrl());
                    } else if (user.getActionValue("setpass") != null) {
                        if (user.getActionValue("setpass").equals(Boolean.TRUE)) {
                            mApp.getUser_2().setHasPassword(true);
                            notifyUserReady(mApp.getUser_2(), null);
                            Toast.makeText(mApp, R.string.triptrack_passwordchanged_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mApp, R.string.triptrack_passwordchanged_ko, Toast.LENGTH_SHORT).show();
                        }
                    } else if (user.getActionValue("changepass") != null) {
                        if (user.getActionValue("changepass").equals(Boolean.TRUE)) {
                            mApp.getUser_2().setHasPassword(true);
                            notifyUserReady(mApp.getUser_2(), null);
                            Toast.makeText(mApp, R.string.triptrack_passwordchanged_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mApp, R.string.triptrack_passwordchanged_ko, Toast.LENGTH_SHORT).show();
                        }
                    } else if (user.getActionValue("mergeaccounts") != null) {
                        // On a successful merge the server's account replaces the local one. Its
                        // profile is copied, its follower usage is merged into the database, the
                        // new token is saved, cached stats are invalidated, the user is logged in
                        // again, and the trip list is rebuilt from the server.
                        if (user.getActionValue("mergeaccounts").equals(Boolean.TRUE)) {

                            notifyMergeAccount(true);

                            ClientUser user2 = mApp.getUser_2();

                            user2.setToken(user.getToken());
                            user2.setLogin(user.getLogin());
                            user2.setPseudo(user.getPseudo());
                            user2.setEmail(user.getEmail());
                            user2.setAvatarUrl(user.getAvatarUrl());
                            user2.setHasPassword(user.isHasPassword());
                            user2.setUnlocked(user.isUnlocked());

                            if (user.getFollowerUsage() != null) {
                                List<DbFollower> list = new ArrayList<>();
                                for (FollowerUsage fu : user.getFollowerUsage()) {
                                    DbFollower dbFollower;
                                    // Followers are matched by email. A known follower gets the
                                    // server usage added to its own; an unknown one is created
                                    // with a lowercased email and the server order and usage.
                                    DbFollower existingFollower = DbFollowerDAO.getByEmail(fu.getEmail());
                                    if (existingFollower != null) {
                                        dbFollower = existingFollower;
                                        dbFollower.incrementUsage(fu.getUsage());
                                    } else {
                                        dbFollower = new DbFollower();
                                        dbFollower.setEmail(fu.getEmail().toLowerCase(Locale.US));
                                        dbFollower.setOrder(fu.getOrder());
                                        dbFollower.setUsage(fu.getUsage());
                                    }
                                    list.add(dbFollower);
                                }
                                DbFollowerDAO.insertOrUpdate(list);

                                // Follower groups and contact pictures are reloaded from the
                                // updated table before VIP_LIST_CHANGED is broadcast, so listeners
                                // read the merged list.
                                mApp.getFollowers().loadFollowerGroup();
                                mApp.getFollowers().loadContactBitmaps(mApp);
                                Intent intExternal = new Intent();
                                intExternal.setAction("com.velrator.triptracker.VIP_LIST_CHANGED");
                                sendBroadcast(intExternal);
                            }

                            // The merged token is saved before setOrRequestUserId, so the login
                            // request carries it.
                            mApp.setUserToken(user.getToken());
                            mApp.saveSettings();
                            mApp.getLoginStatCache().setValid(false);

                            setOrRequestUserId();
                            // Trips are cleared synchronously, while the fetch only starts when
                            // the FETCH_TRIPS broadcast arrives. The fetch then finds no cached
                            // trips and also broadcasts IA_INIT_DB_CACHE with the fetched ids.
                            mApp.removeAllTrips();
                            fetchAllTrips();
                        } else {
                            notifyMergeAccount(false);
                        }
                    } else {
                        // Default reply: profile fields are copied onto the local user. The
                        // last-login date is updated only when the server sent one.
                        ClientUser user2 = mApp.getUser_2();
                        if (user.getLastTime() != null) {
                            Date d = new Date(user.getLastTime());
                            user2.setLastLoginDate(d);
                        }
                        user2.setLogin(user.getLogin());
                        user2.setPseudo(user.getPseudo());
                        user2.setEmail(user.getEmail());
                        user2.setUnlocked(user.isUnlocked());

                        // The server status is passed on so USER_READY listeners get it in the
                        // "status" extra.
                        notifyUserReady(mApp.getUser_2(), user.getStatus());
                        mApp.saveSettings();
                    }
                }
            }

            @Override
            public void error(int errorCode, String errorResponse) {
                Log.e("triptrack", "Error code=" + errorCode);
                DebugToast.makeAndShow(mApp, "Unable to delete trips. Code 1", Toast.LENGTH_SHORT);
            }});

        mNetworkSequencer.doRequest(nc);

    }

    /**
     * Maps extras one-to-one onto userControl parameters; a missing key yields null, which
     * userControl treats as argument not sent.
     */
    private BroadcastReceiver mServiceUserControl = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            String action = bundle.getString("action");

            String userToken = bundle.getString("userToken");
            String login = bundle.getString("login");
            String pseudo = bundle.getString("pseudo");
            String email = bundle.getString("email");
            String oldPass = bundle.getString("oldpass");
            String newPass = bundle.getString("newpass");
            String mergeAccountLogin = bundle.getString("mergeaccountslogin");
            String mergeAccountPassword = bundle.getString("mergeaccountspass");

            userControl(action, userToken, login, pseudo, email, oldPass, newPass, mergeAccountLogin, mergeAccountPassword);
        }
    };

    /**
     * Handles two actions for one trip. UPDATE_TRIP_STATUS sends a status change and adjusts GPS;
     * UPDATE_METADATA sends the name, addresses and category. Both use the updateTrip endpoint.
     */
    private BroadcastReceiver mServiceReceiverUpdateTripMetaData = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            Integer tripId = null;
            if (bundle != null) {
                // A bundle without a tripId yields 0 from getInt, which skips the whole request.
                // Only a missing bundle leaves tripId null, in which case the current trip's id is
                // used when it is non-zero.
                tripId = bundle.getInt("tripId");
            }
            if (tripId == null || tripId != 0) {
                String action = intent.getAction();
                final NetworkCommand nc = new NetworkCommand(Command.REQ_TRIP_UPDATE);
                nc.setBaseUrl(UPDATE_TRIP);

                nc.putArg("userToken", mApp.getUserToken());
                if (tripId != null) {
                    nc.putArg("tripId", tripId);
                } else {
                    if (mApp.getTripData() != null && mApp.getTripData().getId() != null) {
                        Integer tId = mApp.getTripData().getId();
                        if (tId != null && tId != 0) {
                            nc.putArg("tripId", tId);
                        }
                    }
                }

                // With no trip id argument the gate stays false, so an update without an id is
                // never sent.
                nc.setOnRequired(new OnRequired() {
                    @Override
                    public boolean onRequired (NetworkCommand nc) {
                        // tripId cannot be null for an update request
                        return (nc.getArg("tripId") != null);
                    }});

                if (action.equals("com.velrator.triptracker.UPDATE_TRIP_STATUS")) {
                    // The status string must be an exact Status constant name; valueOf throws
                    // IllegalArgumentException for anything else.
                    String stringStatus = bundle.getString("status");

                    nc.putArg("status", stringStatus);
                    nc.putArg("idx", bundle.getInt("idx"));
                    nc.putArg("ts", bundle.getLong("ts"));
                    /* perform battery consumption impact if any */
                    switch (ClientTripMetaData.Status.valueOf(stringStatus)) {

                        // Starting a trip turns GPS on and invalidates cached login stats, since
                        // the user's trip totals will change.
                        case started:
                            needGps(true);
                            mApp.getLoginStatCache().setValid(false);
                            break;

                        // A paused trip keeps GPS on only with auto-resume enabled, so movement
                        // can be detected and the trip resumed; otherwise GPS is released.
                        case paused:
                            boolean gpsOn = true;
                            if (mApp.getUserSettings().isAutoResume()) {
                                gpsOn = true;
                            } else {
                                gpsOn = false;
                            }
                            needGps(gpsOn);
                            break;

                        case finished:
                            // Turn GPS off
                            needGps(false);
                            break;

                        default:
                            break;

                    }

                    nc.setOnResponse(new OnResponse(){

                        // If the trip already has a database row, its distance and average speed
                        // are refreshed from the cached trip and IA_TRIP_CHANGED is broadcast.
                        // Otherwise a row is built from the current trip and IA_TRIP_ADDED is
                        // broadcast. The row is written only if one was found or built.
                        @Override
                        public void success(String s) {
                            Toast.makeText(ServerService.this, R.string.triptrack_trip_updated_ok, Toast.LENGTH_SHORT).show();
                            ClientTripData td = JsonHelper.fromJson(s, ClientTripData.class);

                            DbTrip dbTrip = DbTripDAO.getByTripId(td.getId());
                            if (dbTrip != null) {
                                ClientTripData ctd = mApp.getTripDataFromId(td.getId());
                                if (ctd != null) {
                                    dbTrip.setDistance(ctd.getDistance());
                                    dbTrip.setAvSpeed(ctd.getAverageSpeed());
                                }
                                notifyTripChanged(td.getId());
                            } else {
                                ClientTripData ctd = mApp.getTripData();
                                if (ctd != null && ctd.getId() != null) {
                                    dbTrip = new DbTrip(ctd);
                                    notifyTripAdded(td.getId());
                                }
                            }
                            if (dbTrip != null) {
                                DbTripDAO.insertOrUpdate(dbTrip);
                            }
                        }

                        @Override
                        public void error(int errorCode, String errorResponse) {
                            Log.e("triptrack", "Error code=" + errorCode);
                            Toast.makeText(ServerService.this, R.string.triptrack_trip_updated_ko, Toast.LENGTH_SHORT).show();
                        }});

                    mNetworkSequencer.doRequest(nc);

                } else if (action.equals("TRIPTRACK_TO_ACTVITY_UPDATE_METADATA")) {
                    // The trip named by tripId is looked up in the cache first; if it is missing
                    // or no id was given, the current trip is used.
                    ClientTripData td = null;
                    if (tripId != null) {
                        td = mApp.getTripDataFromId(tripId);
                    }
                    if (td == null) {
                        td = mApp.getTripData();
                    }
                    // Name, addresses and the ts argument go out only for a trip with at least one
                    // point. Category goes out whenever the trip has one. Each value is
                    // URL-encoded as UTF-8.
                    if (td != null && td.hasPoints()) {
                        nc.putArg("ts", new Date().getTime());
                        try {
                            if (td.getTripName() != null) {
                                nc.putArg("tripName", URLEncoder.encode(td.getTripName(), "utf-8"));
                            }
                            if (td.getFromAddr() != null) {
                                nc.putArg("fromAddr", URLEncoder.encode(td.getFromAddr(), "utf-8"));
                            }
                            if (td.getToAddr() != null) {
                                nc.putArg("toAddr", URLEncoder.encode(td.getToAddr(), "utf-8"));
                            }
                        } catch (Exception e) {
                            DebugToast.makeAndShow(mApp, "Unable to format data for trip meta update-1", Toast.LENGTH_SHORT);
                            e.printStackTrace();
                        }
                    }

                    if (td != null && td.getCategory() != null) {
                        try {
                            nc.putArg("category", URLEncoder.encode(td.getCategory(), "utf-8"));
                        } catch (Exception e) {
                            DebugToast.makeAndShow(mApp, "Unable to format data for trip meta update-2", Toast.LENGTH_SHORT);
                            e.printStackTrace();
                        }
                    }

                    nc.setOnResponse(new OnResponse() {

                        @Override
                        public void success(String s) {
                            /*
                             * success only mean callback has ended successfully,
                             * it needs to be decoded
                             */
                            ClientTripData td = JsonHelper.fromJson(s, ClientTripData.class);
                            // The reply's trip id decides the path. A trip already in the cache
                            // gets its non-null fields updated and its database row refreshed.
                            // Otherwise the reply is applied to the current trip, which is then
                            // put into the cache.
                            if (td != null) {
                                String newName = td.getTripName();
                                String newFromAddr = td.getFromAddr();
                                String newToAddr = td.getToAddr();
                                String newCategory = td.getCategory();

                                ClientTripData cachedTrip = mApp.getTripDataFromId(td.getId());
                                if (cachedTrip != null) {
                                    if (newName != null) {
                                        cachedTrip.setTripName(newName);
                                    }
                                    if (newFromAddr != null) {
                                        cachedTrip.setFromAddr(newFromAddr);
                                    }

                                    if (newToAddr != null) {
                                        cachedTrip.setToAddr(newToAddr);
                                    }

                                    if (newCategory != null) {
                                        cachedTrip.setCategory(newCategory);
                                    }
                                    // A single-element id list, so ALL_TRIPS_LOADED names just the
                                    // trip that changed.
                                    int[] list = {cachedTrip.getId()};

                                    DbTrip dbTrip = DbTripDAO.getByTripId(cachedTrip.getId());
                                    if (dbTrip == null) {
                                        dbTrip = new DbTrip(cachedTrip);
                                    } else {
                                        dbTrip.setName(newName);
                                        dbTrip.setToAddr(newToAddr);
                                        dbTrip.setFromAddr(newFromAddr);
                                        dbTrip.setCategory(newCategory);
                                    }
                                    DbTripDAO.insertOrUpdate(dbTrip);

                                    Toast.makeText(ServerService.this,
                                            getString (R.string.triptrack_trip_metadat_updated, cachedTrip.getTripName()), Toast.LENGTH_SHORT).show();
                                    notifyTripsDataReady(list);
                                } else {
                                    // local trip
                                    ClientTripData ctd = mApp.getTripData();
                                    // Fields are applied only when the reply carries them, so a
                                    // null in the reply keeps the local value.
                                    if (ctd != null) {
                                        if (newName != null) {
                                            ctd.setTripName(newName);
                                        }
                                        if (newFromAddr != null) {
                                            ctd.setFromAddr(newFromAddr);
                                        }

                                        if (newToAddr != null) {
                                            ctd.setToAddr(newToAddr);
                                        }

                                        if (newCategory != null) {
                                            ctd.setCategory(newCategory);
                                        }

                                        // register the images posted through the trip's inbox messages
                                        if (ctd.getInboxMessages() != null) {
                                            // Inbox messages that contain "imageUrl" are decoded
                                            // as PostTripImage and registered as images of the
                                            // trip, under the id from the server reply and the
                                            // message's post time.
                                            for (ClientInboxMessage cim : ctd.getInboxMessages()) {
                                                String message = cim.getMessage();
                                                if (message != null && message.contains("imageUrl")) {
                                                    PostTripImage pim = JsonHelper.fromJson(message, PostTripImage.class);
                                                    if (pim != null && pim.getImageUrl() != null) {
                                                        Log.d("triptrack", "New trip added with image URL=" + pim.getImageUrl());
                                                        mApp.addTripImage(td.getId(), pim.getImageUrl(), cim.getPostTime());
                                                    }
                                                }
                                            }
                                        }
                                        // putTrip adds the current trip to the cached trips, so
                                        // later lookups by id, such as getTripDataFromId, find it.
                                        mApp.putTrip(ctd);
                                        DbTrip dbTrip = DbTripDAO.getByTripId(ctd.getId());
                                        if (dbTrip == null) {
                                            dbTrip = new DbTrip(ctd);
                                        } else {
                                            if (newName != null) {
                                                dbTrip.setName(newName);
                                            }
                                            if (newCategory != null) {
                                                dbTrip.setCategory(newCategory);
                                            }
                                            if (newFromAddr != null) {
                                                dbTrip.setFromAddr(newFromAddr);
                                            }
                                            if (newToAddr != null) {
                                                dbTrip.setToAddr(newToAddr);
                                            }
                                            dbTrip.setDistance(ctd.getDistance());
                                            dbTrip.setAvSpeed(ctd.getAverageSpeed());
                                        }
                                        DbTripDAO.insertOrUpdate(dbTrip);
                                    }

                                    // A trip can be waiting on several steps before it is reset.
                                    // This reply completes the SAVE_REMOTE step; when it was the
                                    // last one, the current trip is replaced by a fresh reset
                                    // trip. If SAVE_REMOTE was not pending, the error is only
                                    // logged and nothing is reset.
                                    if (mApp.getTripStepsBeforeReset() != null) {
                                        Log.d("triptrack", "In trip update response OK. remaining steps so far="
                                                + mApp.getTripStepsBeforeReset().size());
                                        if (mApp.getTripStepsBeforeReset().remove(TripStepsBeforeExit.SAVE_REMOTE)) {
                                            if (!mApp.getTripStepsBeforeReset().hasMoreSteps()) {
                                                Log.d("triptrack", "Trip reset can occur now, all pending actions performed ok");
                                                mApp.setTripStepsBeforeReset(null);
                                                ClientTripData nextTimeTrip = new ClientTripData(mApp);
                                                nextTimeTrip.resetTrip();
                                                mApp.setTripData(nextTimeTrip);
                                            } else {
                                                Log.d("triptrack", "SaveRemote performed ok, more action(s) pending");
                                            }
                                        } else {
                                            // not good
                                            Log.e("triptrack", "Expected to find a TripStepsBeforeExit.SAVE_REMOTE, but was not set");
                                        }
                                    }
                                    // Sent with no id list, so listeners get no tripIds extra.
                                    notifyTripsDataReady(null);
                                }
                            } else {
                                DebugToast.makeAndShow(mApp, "Unable to decode updated trip meta data. Code 1", Toast.LENGTH_SHORT);
                            }
                        }

                        @Override
                        public void error(int errorCode, String errorResponse) {
                            Log.e("triptrack", "Error code=" + errorCode);
                            DebugToast.makeAndShow(mApp, "Unable to update trip id. Code 2", Toast.LENGTH_SHORT);
                        }});

                    mNetworkSequencer.doRequest(nc);
                }
            }
        }
    };

    private BroadcastReceiver mServiceReceiverRequestUserId = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs the user in, or registers a new user, through setOrRequestUserId.
            setOrRequestUserId();
        }
    };

    /**
     * Fetches the user's trips and rebuilds the cached copies. Extra query arguments arrive as
     * "key=value" strings: "fetch=messages" becomes key fetch, value messages. Any text after a
     * second '=' is dropped.
     */
    private BroadcastReceiver mServiceReceiverFetchTrips = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("triptrack", "requesting trips...");
            final NetworkCommand nc = new NetworkCommand(Command.REQ_TRIP_LIST);

            nc.setBaseUrl(FETCH_TRIPS);

            Bundle b = intent.getExtras();
            if (b != null) {
                String[] args = b.getStringArray("args");
                if (args != null) {
                    for (String s : args) {
                        String[] keyValue = s.split("=");
                        nc.putArg(keyValue[0], keyValue[1]);
                    }
                }
            }

            // Sends only once a user token exists; OnPreExecute then adds that token at send time.
            nc.setOnRequired(new OnRequired() {

                @Override
                public boolean onRequired(NetworkCommand nc) {
                    if (mApp == null) {
                        Log.e("triptrack", "mApp is null !!");
                    }
                    return (mApp.getUserToken() != null);
                }});

            nc.setOnPreExecute(new OnPreExecute() {

                @Override
                public void onPreExecute(NetworkCommand nc) {
                    nc.putArg("userToken", mApp.getUserToken());
                }
            });

            nc.setOnResponse(new OnResponse() {

                @Override
                public void success(String s) {
                    FetchTripsResponse trips = JsonHelper.fromJson(s, FetchTripsResponse.class);
                    // A reply that fails to decode, or one with no trips, still broadcasts
                    // ALL_TRIPS_LOADED without ids, so listeners waiting for the load are
                    // released.
                    if (trips == null || trips.getTrips() == null || trips.getTrips().size() <= 0) {
                        DebugToast.makeAndShow(getApplicationContext(), "No trip found. Code 1", Toast.LENGTH_SHORT);
                        notifyTripsDataReady(null);
                    } else {
                        int nbNewTrips = trips.getTrips().size();
                        int i = 0;
                        int[] list = new int[nbNewTrips];
                        boolean synCacheRequired = false;
                        // Decided before the loop, because putTrip fills the cache during it. If
                        // the app had no trips beforehand, IA_INIT_DB_CACHE is broadcast with
                        // every fetched id afterwards.
                        if (!mApp.hasTrips()) {
                            synCacheRequired = true;
                        }
                        for (TripData td : trips.getTrips()) {
                            ClientTripData ctd = new ClientTripData(mApp.getApplicationContext());
                            // The end time from the server metadata is read before setTrip and
                            // written back after, so the trip keeps that value whatever setTrip
                            // does to it.
                            Long toTimeBackup = td.getTripMetaData().getToTime();
                            ctd.setTrip(td);
                            ctd.setToTime(toTimeBackup);

                            ClientTripData currentCtd = mApp.getTripDataFromId(td.getId());
                            if (currentCtd != null) {
                                // Selection state and the posted-image count carry over from the
                                // cached copy being replaced.
                                ctd.setSelected(currentCtd.isSelected());
                                ctd.setNbPostedImages(currentCtd.getNbPostedImages());
                            }
                            if (Const.HAS_THUMBNAIL_FEATURE) {
                                // Image URLs are parsed from a trip's messages only when there is
                                // no cached copy, or the cached copy has not been parsed yet. The
                                // count grows only when addTripImage returns true. An
                                // IllegalStateException while decoding means the message is
                                // treated as not holding an image.
                                if (currentCtd == null ||
                                        !currentCtd.isUrlParseDone()) {
                                    ctd.setUrlParseDone(true);
                                    if (td.getInboxMessages() != null) {
                                        for (InboxMessage im : td.getInboxMessages()) {
                                            try {
                                                if (im.getMessage().contains("imageUrl")) {
                                                    PostTripImage pim = JsonHelper.fromJson(im.getMessage(), PostTripImage.class);
                                                    if (pim != null && pim.getImageUrl() != null) {
                                                        Log.d("triptrack", "URL=" + pim.getImageUrl());
                                                        if (mApp.addTripImage(td.getId(), pim.getImageUrl(), im.getPostTime())) {
                                                            ctd.incrementNbPostedImages();
                                                        }
                                                    }
                                                }
                                            } catch (IllegalStateException e) {
                                                // Nothing, considered a Non-Image related inbox message
                                            }
                                        }
                                    }
                                }
                            }
                            // Trips with points are forced to a finished state; every trip gets
                            // its average speed computed before being cached.
                            if (ctd.hasPoints()) {
                                ctd.ensureFinished();
                            }
                            ctd.calculateAverageSpeed();
                            mApp.putTrip(ctd);

                            // list holds trip ids in the order of the reply, with i as the write
                            // position.
                            list[i] = td.getTripMetaData().getId();
                            i++;
                        }
                        if (synCacheRequired) {
                            resetTripCacheRequested(list);
                        }
                        notifyTripsDataReady(list);
                        DebugToast.makeAndShow(ServerService.this, nbNewTrips + " trip(s) fetched with success", Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void error(int errorCode, String errorResponse) {
                    Log.e("triptrack", "Error code=" + errorCode);
                    DebugToast.makeAndShow(getApplicationContext(), "Unable to get a valid trip id. Code 2", Toast.LENGTH_SHORT);
                }});

            mNetworkSequencer.doRequest(nc);
        }
    };

    /**
     * Asks the server to delete trips by id and returns JSON. Locally, only the ids the server
     * reports as deleted are removed, then broadcast in IA_TRIPS_DELETED.
     */
    private BroadcastReceiver mServiceReceiverDeleteTrips = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("triptrack", "requesting trip deletion...");

            Bundle b = intent.getExtras();

            final NetworkCommand nc = new NetworkCommand(Command.REQ_DELETE_TRIPS);
            nc.setBaseUrl(DELETE_TRIPS);

            int[] args = b.getIntArray("tripIds");
            if (args != null) {
                String s = "";
                for (int i : args) {
                    // Each id is followed by a comma: {3, 7} becomes "3,7,".
                    s += i + ",";
                }
                nc.putArg("tripIds", s);
            }

            nc.putArg("json", "true"); // return JSON

            nc.setOnResponse(new OnResponse() {

                @Override
                public void success(String s) {
                    // The removal toast is shown as soon as any reply arrives, before it is
                    // decoded or checked for success.
                    Toast.makeText(mApp, R.string.triptrack_trip_removed_from_server, Toast.LENGTH_SHORT).show();
                    DeleteTrips deleteTrips = JsonHelper.fromJson(s, DeleteTrips.class);
                    if (deleteTrips != null && deleteTrips.isSuccess()) {
                        ArrayList<Integer> deleted = deleteTrips.getDeleted();
                        if (deleted != null) {
                            if (deleted.size() > 0) {
                                int i = 0;
                                int[] list = new int[deleted.size()];
                                for (Integer id : deleted) {
                                    mApp.fullRemoveTripId(id);
                                    list[i] = id;
                                    i++;
                                }
                                notifyTripsDeleted(list);
                                // Invalidate login stat as well (refresh needed)
                                mApp.getLoginStatCache().setValid(false);
                            }
                        }
                    }
                }

                @Override
                public void error(int errorCode, String errorResponse) {
                    Log.e("triptrack", "Error code=" + errorCode);
                    DebugToast.makeAndShow(mApp, "Unable to delete trips. Code 1", Toast.LENGTH_SHORT);
                }});

            mNetworkSequencer.doRequest(nc);
        }
    };

    /** The map asks for the GPS when a trip starts or resumes, and gives it up when it stops. */
    private BroadcastReceiver mServiceReceiverTracking = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than START_TRACKING, meaning STOP_TRACKING here, turns GPS off.
            needGps(intent.getAction().equals("com.velrator.triptracker.START_TRACKING"));
        }
    };

    private BroadcastReceiver mServiceReceiverSendMsg = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String msg = intent.getStringExtra("msg");
            // The stored message is attached to the next tracked point in onLocationChanged and
            // then cleared.
            mApp.setLastMsg(msg);
        }
    };

    /**
     * Turns a weather report into a WEATHER_POINT at the given position with speed 0. The point is
     * added to the trip, broadcast as NEW_WEATHER_POINT, logged as a weather event, and queued for
     * upload with the weather JSON as its URL-encoded message.
     */
    private BroadcastReceiver mServiceUploadWeather = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final NetworkCommand nc = new NetworkCommand(Command.REQ_POINT_UPLOAD);

            nc.setBaseUrl(ADD_POINT);
            Bundle b = intent.getExtras();

            Date d = new Date();

            // getDouble returns 0.0 for a missing key, so a report without a position is placed at
            // 0,0.
            Double lat = b.getDouble("lat");
            Double lng = b.getDouble("lng");
            ServerWeatherData swd = new ServerWeatherData();

            swd.description = b.getString("description");
            swd.iconid = b.getString("iconid");
            swd.temp = b.getDouble("temp");

            String weatherJson = JsonHelper.toJson(swd);

            ClientTripPoint tp = new ClientTripPoint();
            tp.setLat(lat);
            tp.setLng(lng);
            tp.setSpeed(0f);
            tp.setType(TripPointType.WEATHER_POINT);
            tp.setMsg(weatherJson);
            // The trip id can still be null here if the trip has not been created on the server.
            // The upload gate waits for it, and OnPreExecute adds the id current at send time.
            tp.setTripId(mApp.getTripId());

            mApp.addTripPoint(tp);

            Intent i = new Intent();
            i.setAction("com.velrator.triptracker.NEW_WEATHER_POINT");
            i.putExtra("lat", lat);
            i.putExtra("lng", lng);
            i.putExtra("speed", 0.0F);
            i.putExtra("time", d.getTime());
            i.putExtra("msg", weatherJson);

            sendBroadcast(i);


            Map<String, String> map = new HashMap<String, String>();
            map.put(TripLogEvent.WEATHER, weatherJson);
            mApp.getTripData().addTripLogEvents(new TripLogEvent(TripLogEvent.Type.LOG_WEATHER, map), ServerService.this);

            nc.putArg("lat", lat);
            nc.putArg("lng", lng);
            nc.putArg("time", d.getTime());
            nc.putArg("type", TripPointType.WEATHER_POINT.toString());
            nc.putArg("speed", 0);
            try {
                nc.putArg("msg", URLEncoder.encode(weatherJson, "utf-8"));
                Log.d("triptrack", "weatherData=" + weatherJson);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // mIsUploadReady is shared with the point upload gate. The toast appears only on a
            // change from ready to not ready: previous true with a null token shows it, previous
            // false stays silent.
            nc.setOnRequired(new OnRequired() {

                @Override
                public boolean onRequired(NetworkCommand nc) {
                    boolean ready = (mApp != null && mApp.getTripId() != null && mApp.getUserToken() != null);
                    if (!ready && mIsUploadReady) {
                        // not good to be here
                        Toast.makeText(mApp, "Unexpected problem, can't upload weather point (id,token)=(" + mApp.getTripId() + ", " + mApp.getUserToken() + ")", Toast.LENGTH_SHORT).show();
                    }
                    mIsUploadReady = ready;
                    return ready;
                }});

            nc.setOnPreExecute(new OnPreExecute() {

                @Override
                public void onPreExecute(NetworkCommand nc) {
                    nc.putArg("tripId", mApp.getTripId());
                    nc.putArg("userToken", mApp.getUserToken());
                }});

            nc.setOnResponse(new OnResponse(){

                @Override
                public void success(String s) {
                }

                @Override
                public void error(int errorCode, String errorResponse) {
                    Log.e("triptrack", "Error code=" + errorCode);
                    Toast.makeText(mApp, R.string.triptrack_trip_error_uploading_point, Toast.LENGTH_SHORT).show();
                }});

            mNetworkSequencer.doRequest(nc);

        }

    };
    /**
     * Last result of a weather or point upload gate. requestTripId clears it, so waiting for a new
     * trip id does not trigger the warning toast.
     */
    private boolean mIsUploadReady = false;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command refreshes the foreground notification. START_STICKY asks the system
        // to recreate the service after it is killed, and the intent is not used.
        notifyStatusBar();
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Sends the "loguser" action, with the stored token when one exists. A status of null, NEW or
     * UNKNOWN_USER is handled as a first login, which stores the returned token, sets a default
     * avatar and sends a "new user" analytics event. Any other status is a returning user, whose
     * last login and unlock flag are also copied. Both paths then mark the user connected,
     * broadcast USER_READY, download the avatar and reset the retry delay.
     */
    private void setOrRequestUserId() {
        Log.d("triptrack", "Received request to fetch user");

        String locale = Locale.getDefault().getLanguage();

        final NetworkCommand nc = new NetworkCommand(Command.REQ_USER_ID);

        nc.setBaseUrl("createUser");
        nc.putArg("action", "loguser");
        nc.putArg("locale", locale);

        try {
            if (mApp.getApplicationType() != null) {
                nc.putArg("lite", mApp.getApplicationType().toString());
            }
        } catch (Exception e) {
            Log.e(ServerService.class.getSimpleName(), "Exception:" + e.getMessage());
        }
        String userToken = mApp.getUserToken();
        if (userToken != null) {
            nc.putArg("userToken", userToken);
        }

        nc.setOnResponse(new OnResponse(){

            @Override
            public void success (String s){

                User user = JsonHelper.fromJson(s, User.class);
                if (user == null) {
                    Toast.makeText(mApp, R.string.triptrack_token_error, Toast.LENGTH_SHORT).show();
                } else {
                    boolean firstLogin = false;
                    ClientUser user2 = mApp.getUser_2();
                    String sAvatUrl;
                    boolean hasPass;
                    String status = user.getStatus();
                    if (status == null || status.equals("NEW") || status.equals("UNKNOWN_USER")) {
                        sAvatUrl = user.getAvatarUrl();
                        hasPass = user.isHasPassword();
                        firstLogin = true;

                        user2.setToken(user.getToken());
                        user2.setLogin(user.getLogin());
                        user2.setPseudo(user.getPseudo());
                        user2.setEmail(user.getEmail());
                        user2.setAvatarUrl(user.getAvatarUrl());
                        user2.setHasPassword(user.isHasPassword());

                        // A new user starts with the default picture; downloadAvatar below
                        // replaces it if the avatar URL loads.
                        user2.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_unknownuser));

                        mApp.setUserToken(user.getToken());
                        mApp.saveSettings();
                        Toast.makeText(mApp, R.string.triptrack_new_user, Toast.LENGTH_SHORT).show();
                        Tracker t = mApp.getTracker(TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("user")
                                .setAction("new")
                                .setLabel("new user")
                                .setValue(1)
                                .build());

                    } else {
                        Toast.makeText(mApp, R.string.triptrack_existing_user, Toast.LENGTH_SHORT).show();

                        sAvatUrl = user.getAvatarUrl();
                        hasPass = user.isHasPassword();

                        // update internal structure
                        user2.setToken(user.getToken());
                        user2.setLogin(user.getLogin());
                        user2.setPseudo(user.getPseudo());
                        user2.setEmail(user.getEmail());
                        user2.setAvatarUrl(user.getAvatarUrl());
                        user2.setHasPassword(user.isHasPassword());

                        user2.setLastLoginDate(new Date(user.getLastTime()));

                        user2.setUnlocked(user.isUnlocked());
                        // Because of short-circuit evaluation, setForceUnlock(true) is only called
                        // when the server says the account is unlocked.
                        if (user2.isUnlocked() && mApp.setForceUnlock(true)) { // first time unlocked
                            Toast.makeText(mApp, R.string.triptrack_unlock_title, Toast.LENGTH_SHORT).show();
                        }

                        Tracker t = mApp.getTracker(TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("user")
                                .setAction("loging in")
                                .setLabel("user loging in")
                                .setValue(1)
                                .build());
                    }

                    mApp.setUserConnected(true);
                    notifyUserReady(user2, status);
                    downloadAvatar(mApp, sAvatUrl);

                    // The pseudo prompt is broadcast only when a follower assignment is waiting in
                    // the queue, because that command's gate needs a non-empty pseudo.
                    if ((user.getPseudo() == null || user.getPseudo().length() == 0) &&
                            mNetworkSequencer.hasCommand(Command.REQ_ASSIGN_FOLLOWERS)) {
                        pseudoRequired();
                    }

                    // Only returning users without a password are asked to set one; a first login
                    // is never prompted here.
                    if (!firstLogin && (!hasPass)) {
                        passwordRequired();
                    }
                    resetRetryDelay();

                }
            }

            @Override
            public void error(int errorCode, String s) {
                Log.e("triptrack", "Error code=" + errorCode);

                Toast.makeText(mApp, R.string.triptrack_token_error, Toast.LENGTH_SHORT).show();

                if (s != null) {
                    Log.e("triptrack", "FAILURE response for request user:" + s);
                }

                // After a failed login, a runnable is posted on a Handler for the current backoff
                // delay. It flushes the queue only if there is still no token, giving pending
                // commands another send attempt.
                Handler mSetOrRequestRetryHandler = new Handler();
                Runnable mSetOrRequestRetryRunnable = new Runnable() {
                    public void run() {

                        String userToken = mApp.getUserToken();
                        if (userToken == null) {
                            mNetworkSequencer.flushPendingCommands();
                        }
                    }
                };

                mSetOrRequestRetryHandler.postDelayed(mSetOrRequestRetryRunnable, retryDelay());

            }
        });
        mNetworkSequencer.doRequest(nc);
    }

    /**
     * Creates the trip on the server. The "started" status change is recorded locally at the same
     * instant sent as ts and userTime, before any reply. The gate needs a token and a connected
     * user, and the token itself is added at send time.
     */
    private void requestTripId() {

        // Cleared so the upload gates do not warn while points wait for the new trip id.
        mIsUploadReady = false;

        Date d = new Date();

        final NetworkCommand nc = new NetworkCommand(Command.REQ_TRIP_ID);

        nc.setBaseUrl(GET_TRIP_ID);
        nc.putArg("ts", d.getTime());
        nc.putArg("userTime", d.getTime());

        mApp.getTripData().addTripStatusChange(ClientTripMetaData.Status.started, d);

        nc.setOnResponse(new OnResponse(){

            @Override
            public void success (String s){
                Tracker t = mApp.getTracker(TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("trip")
                        .setAction("start")
                        .setLabel("start")
                        .setValue(1)
                        .build());
                // A reply of any content resets the shared backoff index, even one that then fails
                // to decode.
                resetRetryDelay();
                try {
                    TripData td = JsonHelper.fromJson(s, TripData.class);
                    TripMetaData tmd  = td.getTripMetaData();

                    Integer id = tmd.getId();
                    if (td == null || id == null) {
                        DebugToast.makeAndShow(mApp, "---Unable to get a valid trip id. Code 1", Toast.LENGTH_SHORT);
                    } else {
                        // The new id is stored on both the app and the current trip. Share code,
                        // name, started status and start time also come from the reply.
                        ClientTripData ctd = mApp.getTripData();
                        mApp.setTripId(id);
                        ctd.setId(id);
                        ctd.setShareCode(tmd.getShareCode());
                        ctd.setTripName(tmd.getTripName());
                        ctd.setStatus(ClientTripMetaData.Status.started.toString());
                        Long startTime = tmd.getFromTime();
                        ctd.setFromTime(startTime);
                        ctd.setTripStatusChange(ctd.getTripStatusChange());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(int errorCode, String s) {
                Log.e("triptrack", "Error code=" + errorCode);

                DebugToast.makeAndShow(mApp, "Unable to get a valid trip id. Code 2 -- trying again", Toast.LENGTH_SHORT);

                Handler mSetOrRequestRetryHandler = new Handler();
                Runnable mSetOrRequestRetryRunnable = new Runnable() {
                    public void run() {
                    }
                };

                // retryDelay advances the shared backoff index even here, so a later user-login
                // retry waits longer.
                mSetOrRequestRetryHandler.postDelayed(mSetOrRequestRetryRunnable, retryDelay());
            }
        });

        nc.setOnPreExecute(new OnPreExecute() {

            @Override
            public void onPreExecute(NetworkCommand nc) {
                nc.putArg("userToken", mApp.getUserToken());
            }
        });
        nc.setOnRequired(new OnRequired() {

            @Override
            public boolean onRequired(NetworkCommand nc) {
                return (mApp.getUserToken() != null && mApp.isUserConnected());
            }});
        mNetworkSequencer.doRequest(nc);
    }

    /**
     * Refreshes connectivity, flushes the queue, and broadcasts the result under NETWORK_STATUS;
     * the flush's return value only appears in a debug toast.
     */
    private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent arg1) {
            boolean connected = mApp.updateConnectivity();
            int error = mNetworkSequencer.flushPendingCommands();

            Intent i = new Intent();
            i.setAction("com.velrator.triptracker.IA_CONNECTIVITY_CHANGED");
            i.putExtra(ServerService.NETWORK_STATUS, connected);
            sendBroadcast(i);
            DebugToast.makeAndShow(mApp, "Conectivity update, error=" + error, Toast.LENGTH_SHORT);
        }
    };
    private BroadcastReceiver mServiceReceiverRequestTripId = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // GPS is started before the id request so fixes flow while it is pending. Points
            // uploaded meanwhile are held by their gate until getTripId is non-null.
            needGps(true);
            requestTripId();
        }
    };

    @Override
    public void onDestroy() {
        // Every receiver registered in onCreate is unregistered here. The receiver registered for
        // two actions needs only one call, and unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        super.onDestroy();
        Log.d("triptrack", "Service - onDestroy");

        // Unregister all receivers
        unregisterReceiver(mServiceReceiverUpdateTripMetaData);
        unregisterReceiver(mServiceReceiverRequestTripId);
        unregisterReceiver(mServiceReceiverRequestUserId);
        unregisterReceiver(mServiceReceiverFetchTrips);
        unregisterReceiver(mServiceReceiverDeleteTrips);
        unregisterReceiver(mServiceReceiverSendMsg);
        unregisterReceiver(mServiceUserControl);
        unregisterReceiver(mConnectionReceiver);
        unregisterReceiver(mTimeTickReceiver);
        unregisterReceiver(mFollowerUpdatedReceiver);
        unregisterReceiver(mServiceDebug);
        unregisterReceiver(mCheckVersionReceiver);
        unregisterReceiver(mLoginStatsReceiver);
        unregisterReceiver(mAppStateReceiver);
        unregisterReceiver(mServiceUploadWeather);
        unregisterReceiver(mInboxManagement);
        unregisterReceiver(mServiceReceiverTracking);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
        sp.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);

        // Cancelling NOTIFICATION removes the foreground notification posted by notifyStatusBar.
        mNM.cancel(NOTIFICATION);

        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        // Queued commands are discarded, so requests still waiting on their gate are lost when the
        // service stops.
        mNetworkSequencer.clearAllStacks();
    }

    /**
     * While TRACKING, each fix that is not too close in time becomes a CHECKPOINT_OF_MINE point.
     * It is broadcast as NEW_POINT, added to the trip, shown on the widget and queued for upload.
     * While PAUSED, a fix at or above the auto-resume speed asks for the trip to resume. In any
     * other state the fix is ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.i("triptrack", "in onLocationChanged - appState=" + mApp.getAppState().toString());

        if (mApp.getAppState().equals(State.TRACKING)) {
            long t = new Date().getTime();

            // Fixes closer than a tenth of the minimum update delay to the last kept point are
            // dropped. With a 10000 ms delay, a fix 800 ms after the last one is ignored and one
            // 1200 ms after is kept.
            if ((t-mApp.getLastPointTimestamp()) < Const.getMinDLayBetweenPosUpdates(mApp)/10) {
                Log.i("triptrack", "Very close points, ignore this one");
                // This point is not enough relevant to be added
                return;
            }

            // Last position and time are recorded only for kept fixes, so the spacing test always
            // measures from the last point actually added.
            mApp.setLastLat(location.getLatitude());
            mApp.setLastLng(location.getLongitude());
            mApp.setLastPointTimestamp(t);

            Intent i = new Intent();
            i.setAction("com.velrator.triptracker.NEW_POINT");
            i.putExtra("lat", location.getLatitude());
            i.putExtra("lng", location.getLongitude());
            i.putExtra("speed", location.getSpeed());
            i.putExtra("time", t);
            i.putExtra("msg", mApp.getLastMsg());

            sendBroadcast(i);

            final ClientTripPoint tp = new ClientTripPoint(location);
            tp.setType(TripPointType.CHECKPOINT_OF_MINE);
            tp.setTripId(mApp.getTripId());
            tp.setMsg(mApp.getLastMsg());

            // When addTripPoint returns true, the point's speed is logged as a LOG_TOP_SPEED
            // event.
            if (mApp.addTripPoint(tp)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(TripLogEvent.TOP_SPEED, tp.getSpeed().toString());
                mApp.getTripData().addTripLogEvents(new TripLogEvent(TripLogEvent.Type.LOG_TOP_SPEED, map), mApp);
            }

            // The pending message is attached to this point and then cleared, so it goes out with
            // one point only.
            tp.setMsg(mApp.getLastMsg());
            mApp.setLastMsg(null);

            // Rebuild & update Widget
            WidgetConf wc = new WidgetConf(this, mApp.getAppState(), mApp.getUserSettings(), mApp.getTripData());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            MyWidgetProvider.updateWidgetContent(this, appWidgetManager, wc, mApp.getLauncherClass());

            // The upload takes position, speed and time from the point object, not from the
            // timestamp t used in the broadcast above.
            final NetworkCommand nc = new NetworkCommand(Command.REQ_POINT_UPLOAD);

            nc.setBaseUrl(ADD_POINT);

            nc.putArg("lat", tp.getLat());
            nc.putArg("lng", tp.getLng());
            nc.putArg("speed", tp.getSpeed());
            nc.putArg("time", tp.getTime());
            if (tp.getMsg() != null) {
                try {
                    nc.putArg("msg", URLEncoder.encode(tp.getMsg(), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            nc.setOnRequired(new OnRequired() {

                @Override
                public boolean onRequired(NetworkCommand nc) {
                    boolean ready = (mApp != null && mApp.getTripId() != null && mApp.getUserToken() != null);
                    if (!ready && mIsUploadReady) {
                        // not good to be here
                        Toast.makeText(mApp, "Big problem, can't upload point (id,token)=(" + mApp.getTripId() + ", " + mApp.getUserToken() + ")", Toast.LENGTH_SHORT).show();
                    }
                    mIsUploadReady = ready;
                    return ready;
                }});

            nc.setOnPreExecute(new OnPreExecute() {

                @Override
                public void onPreExecute(NetworkCommand nc) {
                    // The gate has already required getTripId to be non-null; it is sent as a
                    // string.
                    nc.putArg("tripId", "" + mApp.getTripId());
                    nc.putArg("userToken", mApp.getUserToken());
                    // A message set after the point was built but before sending is attached to
                    // this upload and then cleared.
                    if (mApp.getLastMsg() != null) {
                        try {
                            nc.putArg("msg", URLEncoder.encode(mApp.getLastMsg(), "utf-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        mApp.setLastMsg(null);
                    }
                }});

            nc.setOnResponse(new OnResponse(){

                @Override
                public void success(String s) {
                    // Messages that arrive with the point upload reply are added to the trip and
                    // logged. FOLLOWER_NOW_FOLLOWING messages carry JSON whose type names a string
                    // resource; that resource is formatted with the follower's display name, and
                    // the text replaces the message on both copies.
                    AddPointResponse addPointResponse = JsonHelper.fromJson(s, AddPointResponse.class);
                    if (addPointResponse != null && addPointResponse.getSuccess() &&
                            addPointResponse.getNewMessages() != null) {

                        ArrayList<InboxMessage> inboxMessages = addPointResponse.getNewMessages();
                        ArrayList<ClientInboxMessage> clientInboxMessages = new ArrayList<ClientInboxMessage>();

                        for (InboxMessage m : inboxMessages) {

                            ClientInboxMessage cim = new ClientInboxMessage(m, mApp);
                            clientInboxMessages.add(cim);

                            mApp.getTripData().addInboxMessage(cim);

                            HashMap<String, String> msgData = new HashMap<>();
                            msgData.put(TripLogEvent.MSG_SENDER_EMAIL, m.getSender());
                            msgData.put(TripLogEvent.MSG_SENDER_NAME, m.getSender());
                            msgData.put(TripLogEvent.MSG_POSTTIME, "" + m.getPostTime());

                            if (cim.getType().equals(InboxMessage.Type.FOLLOWER_NOW_FOLLOWING)) {
                                ParametrizedInboxMessage parametrizedInboxMessage = JsonHelper.fromJson(m.getMessage(), ParametrizedInboxMessage.class);
                                if (parametrizedInboxMessage != null) {
                                    // getIdentifier returns 0 for an unknown name, and
                                    // getString(0) then throws Resources.NotFoundException.
                                    int res = getStringResourceByName(parametrizedInboxMessage.getType());
                                    String msgText = getString(res, mApp.getPersonDisplayName(parametrizedInboxMessage.getValue0()));
                                    cim.setMessage(msgText);
                                    m.setMessage(msgText);
                                    msgData.put(TripLogEvent.MSG_MESSAGE, msgText);
                                    TripLogEvent tle = new TripLogEvent(TripLogEvent.Type.LOG_INBOX_FOLLOWER_FOLLOWING, msgData);
                                    tle.setObject(m);
                                    mApp.getTripData().addTripLogEvents(tle, mApp);
                                }
                            } else {
                                msgData.put(TripLogEvent.MSG_MESSAGE, m.getMessage());
                                TripLogEvent tle = new TripLogEvent(TripLogEvent.Type.LOG_INBOX_MESSAGE_RECEIVED, msgData);
                                tle.setObject(m);
                                mApp.getTripData().addTripLogEvents(tle, mApp);
                            }
                        }

                        // timeline ordered inbox messages
                        mApp.getTripData().processInboxMessages(mApp);
                    }
                }

                @Override
                public void error(int errorCode, String errorResponse) {
                    Log.e("triptrack", "Error code=" + errorCode);
                    Toast.makeText(mApp, R.string.triptrack_trip_error_uploading_point, Toast.LENGTH_SHORT).show();
                }});

            mNetworkSequencer.doRequest(nc);
        } else if (mApp.getAppState().equals(State.PAUSED)) {
            // Location.getSpeed returns 0 when the fix has no speed. For example, with a 2.0 m/s
            // threshold, a 2.5 m/s fix asks for a resume and a fix without speed never does.
            if (mApp.getUserSettings().isAutoResume() &&
                    ((location.getSpeed() >= mApp.getUserSettings().getAutoResumeMinSpeedMperS()))) {
                // auto resume
                autoResumePausedTrip();
            }
        }
    }

    /**
     * Sends a resume-button request instead of changing state, so the same path as a user tap
     * handles it.
     */
    private void autoResumePausedTrip() {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.ACTION_REQUIRED");
        i.putExtra("button", RecorderControlsButtons.ACTION_BUTTON_RESUME_REQUESTED);
        sendBroadcast(i);
    }

    private void autoPauseTrip() {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.ACTION_REQUIRED");
        i.putExtra("button", RecorderControlsButtons.ACTION_BUTTON_PAUSE_REQUESTED);
        long timeoutValue = mApp.getUserSettings().getAutoPauseTimeout();
        // The pause is backdated by the timeout: with now at 1,000,000 ms and a 300,000 ms
        // timeout, ts is 700,000, the start of the timeout window.
        long lastTime = (new Date().getTime() - timeoutValue);
        i.putExtra("ts", lastTime);

        sendBroadcast(i);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * With a null list the broadcast has no tripIds extra.
     */
    private void notifyTripsDataReady(int[] list) {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.ALL_TRIPS_LOADED");
        if (list != null)
            i.putExtra("tripIds", list);
        sendBroadcast(i);
    }

    private void notifyTripChanged(Integer tripId) {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.IA_TRIP_CHANGED");
        i.putExtra("tripId", tripId);
        sendBroadcast(i);
    }

    private void notifyTripAdded(int id) {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.IA_TRIP_ADDED");
        i.putExtra("tripId", id);
        sendBroadcast(i);
    }

    private void notifyTripsDeleted(int[] list) {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.IA_TRIPS_DELETED");
        if (list != null) {
            i.putExtra("tripIds", list);
        }
        sendBroadcast(i);
    }

    /**
     * Skipped for null or empty lists, so IA_INIT_DB_CACHE always carries at least one id.
     */
    private void resetTripCacheRequested(int[] trips) {
        if (trips != null && trips.length > 0) {
            Intent i = new Intent();
            i.setAction("com.velrator.triptracker.IA_INIT_DB_CACHE");
            i.putExtra("lst", trips);
            sendBroadcast(i);
        }
    }

    /**
     * The status extra is present only when a status was given; unlocked is always sent.
     */
    private void notifyUserReady(ClientUser user, String status) {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.USER_READY");
        if (status != null)
            i.putExtra("status", status);
        i.putExtra("unlocked", user.isUnlocked());
        sendBroadcast(i);
    }

    private void notifyLoginAvailability(boolean available, String proposedLogin) {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.USER_LOGIN_AVAILABILITY");
        i.putExtra("availability", available);
        i.putExtra("login", proposedLogin);
        sendBroadcast(i);
    }

    /**
     * The fetch goes through the FETCH_TRIPS broadcast handled by mServiceReceiverFetchTrips. With
     * the thumbnail feature on, "fetch=messages" is added so the reply includes inbox messages for
     * image parsing.
     */
    protected void fetchAllTrips() {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.FETCH_TRIPS");
        if (Const.HAS_THUMBNAIL_FEATURE) {
            Vector<String> arguments = new Vector<>();
            arguments.add("fetch=messages");
            String[] args = arguments.toArray(new String[arguments.size()]);
            i.putExtra("args", args);
        }
        sendBroadcast(i);
    }

    protected void notifyMergeAccount(boolean success) {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.IA_MERGE_ACCOUNT_STATUS");
        i.putExtra("success", success);
        sendBroadcast(i);
    }

    /**
     * Followers are grouped by status into sent, alreadySent and error arrays. A group with no
     * entries is left out of the broadcast, and other statuses are dropped.
     */
    private void notifyFollowersEmailSent(AssignFollowersResponse resp) {
        Vector<String> alreadySent = new Vector<>();
        Vector<String> sent = new Vector<>();
        Vector<String> error = new Vector<>();

        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.IA_FOLLOWERS_EMAIL_SENT");
        ArrayList<AssignedFollower> fs = resp.getFollowers();
        for (AssignedFollower f : fs) {
            if (f.getStatus().equals(AssignedFollower.Status.ALREADY_SENT)) {
                alreadySent.add(f.getEmail());
            } else if (f.getStatus().equals(AssignedFollower.Status.SENT)) {
                sent.add(f.getEmail());
            } else if (f.getStatus().equals(AssignedFollower.Status.ERROR)) {
                error.add(f.getEmail());
            }
        }
        String[] s;
        if (sent.size() != 0) {
            s = sent.toArray(new String[sent.size()]);
            i.putExtra("sent", s);
        }
        if (alreadySent.size() != 0) {
            s = alreadySent.toArray(new String[alreadySent.size()]);
            i.putExtra("alreadySent", s);
        }
        if (error.size() != 0) {
            s = error.toArray(new String[error.size()]);
            i.putExtra("error", s);
        }

        sendBroadcast(i);
    }

    private void pseudoRequired() {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.PSEUDO_REQUIRED");
        sendBroadcast(i);
    }

    private void passwordRequired() {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.IA_PASSWORD_REQUIRED");
        sendBroadcast(i);
    }

    protected void resetRetryDelay() {
        mRetry = 0;
    }
    /**
     * The index is advanced before it is read, so the first retry uses the second entry and later
     * ones stop at the last. With delays {2, 5, 30}, successive calls return 5000, 30000, 30000 ms
     * until resetRetryDelay.
     */
    protected long retryDelay() {
        if (mRetry < Const.RETRY_DELAYS_SECONDS.length-1) {
            mRetry++;
        }
        return Const.RETRY_DELAYS_SECONDS[mRetry]*1000;
    }

    /**
     * The three overloads resolve mApp, then its state, then an icon and text, before posting the
     * notification.
     */
    private void notifyStatusBar() {
        if (mApp == null) {
            Log.e(TAG, "mApp is null - 1");
        }
        notifyStatusBar(mApp);
    }

    private void notifyStatusBar(TripTrackApp app) {
        notifyStatusBar(app, app.getAppState());
    }

    public void notifyStatusBar(Context c, State state) {
        int iconId;
        int stringId;
        // STOPPED and any unlisted state share the tracking-off icon and text.
        switch (state) {
            case STOPPED:
                iconId = R.drawable.notif_tracking_off;
                stringId = R.string.triptrack_tracking_off;
                break;
            case TRACKING:
                iconId = R.drawable.notif_tracking_on;
                stringId = R.string.triptrack_tracking_on;
                break;
            case PAUSED:
                iconId = R.drawable.notif_tracking_paused;
                stringId = R.string.triptrack_tracking_paused;
                break;
            default:
                iconId = R.drawable.notif_tracking_off;
                stringId = R.string.triptrack_tracking_off;
        }
        notifyStatusBar(iconId, c.getString(stringId));
    }

    /**
     * The notification opens the launcher activity as a MAIN/LAUNCHER intent. If the launcher
     * class is unknown, startForeground is not called and only an error toast is shown.
     */
    private void notifyStatusBar(int icon, String text) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.app_name));

        if (mApp == null) {
            Log.e(TAG, "mApp is null - 2");
        } else if (mApp.getLauncherClass() == null) {
            Log.e(TAG, "mApp.getLauncherClass() is null");
            Toast.makeText(mApp, R.string.triptrack_error_fatal, Toast.LENGTH_SHORT).show();
        } else {
            Intent notificationIntent = new Intent(this, mApp.getLauncherClass());

            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its
            // extras on each state change.
            PendingIntent contentIntent = PendingIntent.getActivity (this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(icon);
            builder.setContentText(text);

            // startForeground with the same id replaces the earlier notification instead of adding
            // another.
            startForeground(NOTIFICATION, builder.build());
        }
    }


    /**
     * Downloads the avatar on an ImageDownloaderTask. On failure the default picture is used; both
     * outcomes set the user's bitmap and broadcast USER_READY.
     */
    private void downloadAvatar(Context c, String avatarUrl) {
        ImageDownloaderReq imageDownloaderReq = new ImageDownloaderReq();
        imageDownloaderReq.setContext(c);
        imageDownloaderReq.setUrl(avatarUrl);
        imageDownloaderReq.setFileDownloaderListener(new FileDownloadListener() {

            @Override
            public void onSuccess(Context c, Bitmap bitmap, Object tag) {
                mApp.getUser_2().setBitmap(bitmap);
                notifyUserReady(mApp.getUser_2(), null);
            }

            @Override
            public void onFailure(Context c, Object tag) {
                Bitmap noAvatarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_unknownuser);
                mApp.getUser_2().setBitmap(noAvatarBitmap);
                notifyUserReady(mApp.getUser_2(), null);
            }
        });

        new ImageDownloaderTask().execute(imageDownloaderReq);
    }

    /**
     * Copies trip count, user distance, overall distance and user duration into
     * IA_LOGIN_STATS_AVAILABLE extras.
     */
    private void broadcastLoginStats(LoginStats loginStats) {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.IA_LOGIN_STATS_AVAILABLE");
        i.putExtra("userNbTrips", loginStats.getNbTrips());
        i.putExtra("userTotalDistance", loginStats.getUserDistance());
        i.putExtra("allTotalDistance", loginStats.getTotalDistance());
        i.putExtra("userTotalDuration", loginStats.getUserDuration());
        sendBroadcast(i);
    }

    protected void doUpdateWeather() {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.IA_AUTO_WEATHER_REQUESTED");
        sendBroadcast(i);
    }

    /**
     * Looks up a string resource id by name in this package; it returns 0 when no resource has
     * that name.
     */
    private int getStringResourceByName(String aString) {
        String packageName = getPackageName();
        return getResources().getIdentifier(aString, "string", packageName);
    }
}
