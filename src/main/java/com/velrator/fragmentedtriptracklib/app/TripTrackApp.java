/*
 * Acts as the process-wide application object and holds the app's shared runtime state: the live
 * trip, the loaded trip history, followers, user settings, the database handle, caches and network
 * helpers. onCreate builds most of this state in a fixed order, and other components reach it
 * through getInstance. The static user settings object is not created in onCreate, so loadSettings
 * or getUserSettings must run before the many methods that read mUserSettings directly. Trip
 * history lives in a TreeMap keyed by trip id with a descending comparator, so iteration yields
 * the newest ids first. Trip images are tracked per trip id in a SparseArray, and decoded bitmaps
 * go into a size-bounded LruCache.
 */
package com.velrator.fragmentedtriptracklib.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.batch.android.Batch;
import com.batch.android.Config;
import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.settings.UserSettings;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.db.DatabaseHelper;
import com.velrator.fragmentedtriptracklib.db.dao.DbMessageDAO;
import com.velrator.fragmentedtriptracklib.db.dao.DbTripDAO;
import com.velrator.fragmentedtriptracklib.follower.FollowerGroup;
import com.velrator.fragmentedtriptracklib.fragments.TripTextListFragment;
import com.velrator.fragmentedtriptracklib.server.NetworkSequencer;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripMetaData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;
import com.velrator.fragmentedtriptracklib.trip.DbTrip;
import com.velrator.fragmentedtriptracklib.trip.ImageUrlDate;
import com.velrator.fragmentedtriptracklib.trip.TripStepsBeforeReset;
import com.velrator.fragmentedtriptracklib.user.ClientUser;
import com.velrator.fragmentedtriptracklib.util.TriptrackConnectivity;
import com.velrator.fragmentedtriptracklib.utils.CheckPermissions;
import com.velrator.fragmentedtriptracklib.utils.DateTimeUtils;
import com.velrator.fragmentedtriptracklib.utils.PurchasableItem;
import com.velrator.triptrackercommon.common.TripPointType;
import com.velrator.triptrackercommon.common.TripStatusTracking;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ACRAConfigurationException;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Application class for the whole process; crash reporting is configured at runtime in onCreate
 * rather than through this annotation's form key.
 */
@ReportsCrashes(formKey = "")
public class TripTrackApp extends MultiDexApplication {

	/**
	 * Reverses natural Integer order so the trips TreeMap iterates from the highest trip id down;
	 * for example, keys 3, 9 and 5 iterate as 9, 5, 3.
	 */
	private class DescendingComparator implements Comparator<Integer> {
		@Override
		public int compare(Integer i0, Integer i1) {
			// A positive result means i0 sorts after i1, so larger values come first.
			return (i1 - i0);
		}
	}

	/**
	 * Pairs a runtime permission name with the string resource that explains why it is needed;
	 * getPermissionDescriptor looks these up by permission name.
	 */
	public class PermissionDescriptor {
		public String mPermission;
		/**
		 * String resource id of the rationale text, not the text itself.
		 */
		public int mRational;

		PermissionDescriptor(String permission, int rational) {
			mPermission = permission;
			mRational = rational;
		}
	}

	public enum TrackerName {
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
	}

	public enum ApplicationType {
		LITE, PRO
	}

	public enum State {
		STOPPED, TRACKING, PAUSED, UPLOADING, EXITING
	}

	public enum DeviceType {
		PHONE, TABLET
	}

	/**
	 * Each constant's ordinal indexes mMapMarkerSelection in isShowMarker, so the order here must
	 * match the entries of the markerSelection string array.
	 */
	public enum MarkerType {
		// order by on display marker
		START_END, TOP_SPEED, MESSAGES, WEATHER
	}

	// list of permission descriptor
	final PermissionDescriptor mPermissions[] = { //
	new PermissionDescriptor(Manifest.permission.READ_CONTACTS, R.string.permission_rational_contacts), //
			new PermissionDescriptor(Manifest.permission.CAMERA, R.string.permission_rational_camera), //
			new PermissionDescriptor(Manifest.permission.WRITE_EXTERNAL_STORAGE,
					R.string.permission_rational_external_storage), //
			new PermissionDescriptor(Manifest.permission.ACCESS_FINE_LOCATION,
					R.string.permission_rational_fine_location), //
	};

	private static TripTrackApp mInstance;

	private boolean mFirstLaunch;

	private ClientTripData mTripData;

	/**
	 * Holds login statistics fetched from the server with a five-minute freshness window;
	 * mRequesting lets callers avoid sending a second request while one is pending.
	 */
	public class LoginStatCache {
		private boolean mRequesting;
		private double mAllUserDistance;
		private int mUserNbTrips;
		private double mUserTotalDistance;
		private long mUserTotalDuration;
		private Date mLastLoginStatTs;
		private final int NB_MINUTES_VALIDITY = 5;
		/**
		 * Freshness window in milliseconds: 5 * 60 * 1000 = 300000.
		 */
		private final long mStatTsDelay = NB_MINUTES_VALIDITY * 60 * 1000;

		public void setData(double allUserDistance, int userNbTrips,
				double userTotalDistance, long userTotalDuration) {
			mAllUserDistance = allUserDistance;
			mUserNbTrips = userNbTrips;
			mUserTotalDistance = userTotalDistance;
			mUserTotalDuration = userTotalDuration;
			mRequesting = false;
			// Stamping the time here starts the validity window, and the request flag is cleared
			// because the data has arrived.
			mLastLoginStatTs = new Date();
		}

		public double getAllUserDistance() {
			return mAllUserDistance;
		}

		public int getUserNbTrips() {
			return mUserNbTrips;
		}

		public double getUserTotalDistance() {
			return mUserTotalDistance;
		}

		public long getUserTotalDuration() {
			return mUserTotalDuration;
		}

		public void setRequesting(boolean requesting) {
			mRequesting = requesting;
		}

		public boolean isRequesting() {
			return mRequesting;
		}

		public void setValid(boolean valid) {
			// Dropping the timestamp makes isValid return false until the next setData.
			mLastLoginStatTs = null;
		}

		/**
		 * Returns true only when data has been stored and no more than 300000 ms have passed; for
		 * example, data set 4 minutes ago is valid and data set 6 minutes ago is not.
		 */
		public boolean isValid() {
			boolean valid = mLastLoginStatTs != null;

			if (valid) {
				long lastTs = mLastLoginStatTs.getTime();

				long diff = new Date().getTime() - lastTs;

				valid &= diff <= mStatTsDelay;
			}

			return valid;
		}
	}

	/**
	 * Created once in onCreate and shared by every caller of getLoginStatCache.
	 */
	private LoginStatCache mLoginStatCache;
	private RequestQueue mRequestQueue;

	private Class<?> mLauncher;
	/**
	 * Static so getDatabase can reopen it without an instance; it is first opened in onCreate.
	 */
	private static SQLiteDatabase DATABASE;
	private ClientUser mUser;
	private static Context COMMON_CONTEXT;
	/**
	 * Null until getUserSettings or loadSettings creates it, and static, so every instance sees
	 * the same settings object.
	 */
	private static UserSettings mUserSettings = null;
	private State mAppState;
	private Integer mTripId;
	private String mLastMsg;
	private NetworkSequencer mNetworkSequencer;
	private FollowerGroup mFollowers;
	private Boolean mIsUserConnected;
	private String mCodeVersion;
	private boolean mHasCheckedVersion;
	private boolean mHasRequestedLoginStats;
	private boolean mExplicitTrackingRequested;
	private DeviceType mDeviceType;
	/**
	 * Null until addTrips or putTrip runs, and set back to null by removeAllTrips; readers check
	 * for null or catch the resulting exception.
	 */
	private TreeMap<Integer, ClientTripData> mTrips;

	HashMap<TrackerName, Tracker> mTrackers;

	/**
	 * Creates trackers lazily and caches them per name, and is synchronized so two threads can't
	 * create the same tracker twice. Only APP_TRACKER is built from the configured property id;
	 * any other name is cached as null and returned as null.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

			Tracker t = null;

			if (trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(getTrackerPropertyId());
			}

			// The entry is stored even when t is null, so later calls skip creation for that name.
			mTrackers.put(trackerId, t);
		}

		return mTrackers.get(trackerId);
	}

	private boolean mHasTextEMailTemplate;
	private boolean mHasHtmlEMailTemplate;
	private double mLastLat;
	private double mLastLng;
	private boolean mIsIdentified;
	private long mLastPointTimestamp;
	private String mLastKnownAddress;
	private boolean mHasShownSlideToLog;
	private boolean mCaching;
	private Typeface mDigitalTypeface;
	private TripStepsBeforeReset mEndOfTripSteps;
	private ApplicationType mApplicationType;

	private int mTrackerPropertyId;
	private String mPlatform;
	private String mGcm;
	private String mBatchKey;
	private int mDefaultNbMaxTrips;
	private int mDefaultNbMaxImagesPerTrip;
	private String mBase64PublicKey;
	private ArrayList<String> mPurchasedSkus = new ArrayList<String>();
	private LinkedHashMap<String, PurchasableItem> mPurchasableItems;
	/**
	 * One flag per marker type, sized from the markerSelection resource and all set to true in
	 * onCreate.
	 */
	private boolean[] mMapMarkerSelection;

	/**
	 * Bitmap cache measured in kilobytes; its budget is set in onCreate.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	// bitmaps of trips
	private SparseArray<Set<ImageUrlDate>> mTripsBitmaps;

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first so getInstance returns this object to any code that runs during the rest of
		// startup.
		mInstance = this;

		// must call to force loading of default from preferences
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		PackageManager m = getPackageManager();
		PackageInfo p;
		try {
			// The code version is stored before crash reporting is configured, because the report
			// URI below reads it.
			p = m.getPackageInfo(getPackageName(), 0);

			// Stored as versionName-versionCode; for example, name 2.1 and code 45 give "2.1-45".
			setCodeVersion(p.versionName + "-" + p.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		try {
			// Crash reports appear as a toast and are posted to a form URI tagged with the short
			// code version; a configuration error is only printed and startup continues.
			ACRAConfiguration config = ACRA.getNewDefaultConfig(this);

			// getCodeVersion(false) returns only the part after the last dash, so "2.1-45" tags
			// the report with 45.
			String formUri = "http://www.crash-reports.example/androidCrashes/logerror.php?v="
					+ getCodeVersion(false);

			config.setResToastText(R.string.crash_toast_text);
			config.setMode(ReportingInteractionMode.TOAST);
			config.setForceCloseDialogAfterToast(false);
			config.setFormUri(formUri);

			ACRA.setConfig(config);
			ACRA.init(this);
		} catch (ACRAConfigurationException e) {
			e.printStackTrace();
		}

		// Fields are initialized here instead of at their declarations; mTrips is left null until
		// trips are added.
		mTripsBitmaps = new SparseArray<Set<ImageUrlDate>>();

		mTripData = new ClientTripData(this);
		mFirstLaunch = true;
		mUser = new ClientUser();
		mLastKnownAddress = null;
		mAppState = State.STOPPED;
		mTripId = null;
		mLastMsg = null;
		mNetworkSequencer = new NetworkSequencer(this);
		mFollowers = new FollowerGroup(this);
		mIsUserConnected = false;
		mHasCheckedVersion = false;
		mHasRequestedLoginStats = false;
		mLoginStatCache = new LoginStatCache();
		mDeviceType = DeviceType.PHONE;

		mTrackers = new HashMap<TrackerName, Tracker>();
		mCaching = false;

		// The writable database is opened before COMMON_CONTEXT is set, and getDatabase later uses
		// that context if it has to reopen.
		DatabaseHelper instance = DatabaseHelper.getInstance(this);
		DATABASE = instance.getWritableDatabase();

		COMMON_CONTEXT = this;

		// Runs only after the writable database above has been obtained.
		instance.init();

		String[] markerStrings = getResources().getStringArray(
				R.array.markerSelection);
		// Defaults every marker type to shown.
		mMapMarkerSelection = new boolean[markerStrings.length];
		for (int i = 0; i < markerStrings.length; i++) {
			mMapMarkerSelection[i] = true;
		}

		// cleanup tts cached files
		File ttsCache = new File(Const.APP_LOCAL_STORAGE_FOLDER
				+ Const.TTS_STORAGE_FOLDER);
		// Files left in the TTS cache folder from an earlier run are deleted; the folder is
		// created when it is absent. Subfolders are not walked, and listFiles can return null,
		// which the check below covers.
		if (ttsCache.exists()) {
			File[] ttsCacheFiles = ttsCache.listFiles();
			if (ttsCacheFiles != null) {
				for (File f : ttsCacheFiles) {
					f.delete();
				}
			}
		} else {
			ttsCache.mkdirs();
		}

		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = memClass / 8;

		// Example budget: a 64 MB heap gives 65536 KB, and one eighth of that is an 8192 KB cache;
		// a 512x512 ARGB_8888 bitmap counts as 1048576 / 1024 = 1024 KB of it.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};

		// The follower group is loaded before its contact bitmaps, and those bitmaps are read only
		// when contacts permission is granted.
		mFollowers.loadFollowerGroup();

		if (CheckPermissions.canAccessReadContacts(this)) {
			mFollowers.loadContactBitmaps(this);
		}

		// set the cookie management
		CookieManager cm = new CookieManager();
		// Registers a process-wide default cookie handler, so HTTP connections that use the
		// default handler share cookies for the app's lifetime.
		CookieHandler.setDefault(cm);
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static synchronized TripTrackApp getInstance() {
		return mInstance;
	}

	public boolean isGpsOriginallyOn() {
		// Needs mUserSettings, which is created by getUserSettings or loadSettings.
		return mUserSettings.isGpsOriginallyOn();
	}

	public void setGpsOriginallyOn(boolean gpsOriginallyOn) {
		mUserSettings.setGpsOriginallyOn(gpsOriginallyOn);
	}

	public boolean isFirstLaunch() {
		return mFirstLaunch;
	}

	public void setFirstLaunch(boolean mFirstLaunch) {
		this.mFirstLaunch = mFirstLaunch;
	}

	public float getMinDistanceNotif() {
		return 1.0f;
	}

	public boolean isExplicitTrackingRequested() {
		return mExplicitTrackingRequested;
	}

	public void setExplicitTrackingRequested(boolean explicitTrackingRequested) {
		this.mExplicitTrackingRequested = explicitTrackingRequested;
	}

	/**
	 * add tripPoint with extra message for current (live) trip
	 */
	public boolean addTripPoint(Location newLocation, String msg) {
		// Wraps the raw location in a new trip point marked as the user's own checkpoint and adds
		// it to the live trip.
		ClientTripPoint tp = new ClientTripPoint(newLocation);
		tp.setMsg(msg);
		tp.setType(TripPointType.CHECKPOINT_OF_MINE);
		return mTripData.addPoint(tp, true);
	}

	/**
	 * add a trip point with a message
	 */
	public boolean addTripPoint(ClientTripPoint tp, String msg) {
		// Overwrites the point's message and type, so any type set earlier is replaced by
		// CHECKPOINT_OF_MINE.
		tp.setMsg(msg);
		tp.setType(TripPointType.CHECKPOINT_OF_MINE);
		return mTripData.addPoint(tp, true);
	}

	public boolean addTripPoint(ClientTripPoint tp) {
		// Adds the point with whatever type it already carries.
		return mTripData.addPoint(tp, true);
	}

	public UserSettings getUserSettings() {
		// Creates the shared settings on first use; the other accessors that read mUserSettings
		// directly depend on this or on loadSettings having run.
		if (mUserSettings == null) {
			mUserSettings = new UserSettings(this);
		}
		return mUserSettings;
	}

	/**
	 * get speed in current display unit
	 */
	public String getSpeedString(float speed) {
		return mUserSettings.getSpeedString(speed, true);
	}

	/**
	 * get speed value in current display unit
	 */
	public float getSpeedValue(float speed) {
		return mUserSettings.getSpeedValue(speed);
	}

	/**
	 * get speed in current display unit + added unit
	 */
	public String getFullSpeedString(float speed) {
		return getFullSpeedString(speed, true);
	}

	/**
	 * get speed in current display unit + added unit
	 */
	public String getFullSpeedString(float speed, boolean decimal) {
		return mUserSettings.getSpeedString(speed, decimal) + " "
				+ getSpeedUnitString();
	}

	/**
	 * get speed in current display unit + added unit
	 */
	public String getFullSpeedString(double speed) {
		// Converts the double through its string form, so the value is rounded to float precision
		// before it is formatted.
		float sp = Float.valueOf("" + speed);
		return mUserSettings.getSpeedString(sp, true) + " "
				+ getSpeedUnitString();
	}

	public String getSpeedUnitString() {
		Resources res = getResources();
		return getUserSettings().getSpeedUnitString(res);
	}

	/**
	 * get distance in current display unit
	 */
	public String getDistanceString(Double distance) {
		return getDistanceString(distance, true);
	}

	/**
	 * get distance in current display unit
	 */
	public String getDistanceString(Double distance, boolean decimal) {
		Resources res = getResources();
		return mUserSettings.getDistanceString(res, distance, decimal);
	}

	public String getLastKnownAddress() {
		return mLastKnownAddress;
	}

	public void setLastKnownAddress(String mLastKnownAddress) {
		this.mLastKnownAddress = mLastKnownAddress;
	}

	public void setAppState(State state) {
		mAppState = state;
	}

	public State getAppState() {
		return mAppState;
	}

	public boolean isLive() {
		// A trip counts as live while it is tracking or paused; STOPPED, UPLOADING and EXITING do
		// not.
		return mAppState.equals(State.TRACKING)
				|| mAppState.equals(State.PAUSED);
	}

	public void setTripId(Integer tripId) {
		mTripId = tripId;
	}

	public Integer getTripId() {
		return mTripId;
	}

	public ClientTripData getTripData() {
		return mTripData;
	}

	public void setTripData(ClientTripData tripData) {
		mTripData = tripData;
	}

	public ClientTripPoint getMyLastLocation() {
		return mTripData.getLastLocation();
	}

	public void saveSettings() {
		mUserSettings.saveSettings();
	}

	public String getUserToken() {
		// With debug data enabled, the token comes from a resource and not from settings.
		return Const.isUseDebugData() ? getResources().getString(
				R.string.debugtoken) : mUserSettings.getUserToken();
	}

	public void setUserToken(String userToken) {
		if (Const.isUseDebugData()) {
			// The token is still passed to settings below; in debug mode getUserToken returns the
			// resource token instead of this stored value.
			Log.d("TripTrackApp", "use debug data enabled. No persistence for userToken");
		}
		mUserSettings.setUserToken(userToken);
	}

	public void loadSettings() {
		// The first call constructs the settings, and later calls reload them in place, so
		// references already held stay valid.
		if (mUserSettings == null) {
			mUserSettings = new UserSettings(this);
		} else {
			mUserSettings.load();
		}
	}

	public void loadVersionSpecific() {
		mUserSettings.loadVersionSpecific();
	}

	public Double getLastMapLat() {
		return mUserSettings.getLastLat();
	}

	public Double getLastMapLng() {
		return mUserSettings.getLastLng();
	}

	public Float getLastZoom() {
		return mUserSettings.getLastZoom();
	}

	public void setLastMapLat(Double lat) {
		mUserSettings.setLastLat(lat);
	}

	public void setLastMapLng(Double lng) {
		mUserSettings.setLastLng(lng);
	}

	public void setLastMapZoom(Float zoom) {
		mUserSettings.setLastZoom(zoom);
	}

	public TreeMap<Integer, ClientTripData> getTrips() {
		return mTrips;
	}

	public void addTrips(Vector<ClientTripData> trips) {
		// The map is created on first use with the descending comparator, so the newest trip ids
		// come first.
		if (mTrips == null) {
			mTrips = new TreeMap<Integer, ClientTripData>(
					new DescendingComparator());
		}

		for (ClientTripData td : trips) {
			// A trip whose id is already present replaces the earlier entry.
			mTrips.put(td.getId(), td);
		}
	}

	public void putTrip(ClientTripData td) {
		if (mTrips == null) {
			mTrips = new TreeMap<Integer, ClientTripData>(
					new DescendingComparator());
		}

		mTrips.put(td.getId(), td);
	}

	public void removeTrip(Integer tripId) {
		// do not remove id
	}

	/**
	 * Returns null for a null id, for an id that is not loaded, or when mTrips is still null,
	 * since the exception that lookup throws is caught here.
	 */
	public ClientTripData getTripDataFromId(Integer id) {
		ClientTripData tripData = null;

		try {
			tripData = id == null ? null : mTrips.get(id);
		} catch (Exception e) {
			return null;
		}

		return tripData;
	}

	public int getLineWidthDip() {
		return mUserSettings.getLineWidthDip();
	}

	public int getLineColor() {
		return mUserSettings.getLineColor();
	}

	public void resetTrip() {
		// Clears the id before resetting the live trip data.
		mTripId = null;
		mTripData.resetTrip();
	}

	public ClientUser getUser_2() {
		return mUser;
	}

	public void setUser(ClientUser user) {
		mUser = user;
	}

	public String getDurationString(Long duration) {
		Resources res = getResources();
		return mUserSettings.getDurationString(res, duration);
	}

	public String getLastMsg() {
		return mLastMsg;
	}

	public void setLastMsg(String mLastMsg) {
		this.mLastMsg = mLastMsg;
	}

	public boolean isIdentified() {
		return mIsIdentified;
	}

	public void setIdentified(boolean identified) {
		this.mIsIdentified = identified;
	}

	public NetworkSequencer getNetworkSequencer() {
		return mNetworkSequencer;
	}

	public void setNetworkSequencer(NetworkSequencer mNetworkSequencer) {
		this.mNetworkSequencer = mNetworkSequencer;
	}

	public FollowerGroup getFollowers() {
		return mFollowers;
	}

	public void setHasTextEMailTemplate(Boolean hasTextEMailTemplate) {
		this.mHasTextEMailTemplate = hasTextEMailTemplate;
	}

	public boolean hasTextEMailTemplate() {
		return mHasTextEMailTemplate;
	}

	public void setHasHtmlEMailTemplate(Boolean hasHtmlEMailTemplate) {
		this.mHasHtmlEMailTemplate = hasHtmlEMailTemplate;
	}

	public boolean hasHtmlEMailTemplate() {
		return mHasHtmlEMailTemplate;
	}

	public double getLastLat() {
		return mLastLat;
	}

	public void setLastLat(double lastLat) {
		this.mLastLat = lastLat;
	}

	public double getLastLng() {
		return mLastLng;
	}

	public void setLastLng(double lastLng) {
		this.mLastLng = lastLng;
	}

	public boolean getShowTraffic() {
		return mUserSettings.getShowTraffic();
	}

	public Boolean isUserConnected() {
		return mIsUserConnected;
	}

	public void setUserConnected(Boolean isUserConnected) {
		this.mIsUserConnected = isUserConnected;
	}

	public String getCodeVersion(boolean full) {
		String cw = mCodeVersion;

		// Keeps only the text after the last dash, the version code; for example, "2.1-45" returns
		// "45". mCodeVersion must have been set, which onCreate does.
		if (!full) {
			String[] split = mCodeVersion.split("-");
			cw = split[split.length - 1];
		}

		return cw;
	}

	public void setCodeVersion(String codeVersion) {
		this.mCodeVersion = codeVersion;
	}

	public boolean hasCheckedVersion() {
		return mHasCheckedVersion;
	}

	public void setHasCheckedVersion(boolean b) {
		mHasCheckedVersion = b;
	}

	public boolean hasRequestedLoginStats() {
		return mHasRequestedLoginStats;
	}

	public void setHasRequestedLoginStats(boolean b) {
		mHasRequestedLoginStats = b;
	}

	/**
	 * If reading the setting throws, for example because settings have not been created yet, the
	 * settings are loaded and the read is tried once more.
	 */
	public boolean isShowMyPosOnHistoryTrips() {
		boolean b;

		try {
			b = mUserSettings.isShowMyPosOnHistoryTrips();
		} catch (Exception e) {
			loadSettings();

			b = mUserSettings.isShowMyPosOnHistoryTrips();
		}

		return b;
	}

	public void setShowMyPosOnHistoryTrips(boolean checked) {
		mUserSettings.setShowMyPosOnHistoryTrips(checked);
	}

	public void setLastPointTimestamp(long t) {
		mLastPointTimestamp = t;
	}

	public long getLastPointTimestamp() {
		return mLastPointTimestamp;
	}

	public void setShowSlideToLog(boolean b) {
		mUserSettings.setShowSlideToLog(b);
	}

	public boolean isShowSlideToLog() {
		return mUserSettings.isShowSlideToLog();
	}

	public boolean hasShownSlideToLog() {
		return mHasShownSlideToLog;
	}

	public void setHasShownSlideToLog(boolean b) {
		mHasShownSlideToLog = b;
	}

	public DeviceType getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.mDeviceType = deviceType;
	}

	public boolean isDataConnectionAvailable() {
		return mNetworkSequencer.isDataConnectionAvailable();
	}

	/**
	 * Scans trips from the highest id down and returns the first one whose share code matches. A
	 * null mTrips or any other exception yields null.
	 */
	public ClientTripData getTripDataFromShareCode(String tripShareCode) {
		ClientTripData data = null;

		// find first key that fulfill criteria
		try {
			Set<Integer> keys = mTrips.keySet();
			for (Integer k : keys) {
				if (mTrips.get(k).getShareCode().equals(tripShareCode)) {
					data = mTrips.get(k);
					break;
				}
			}
		} catch (Exception e) {
			return null;
		}

		return data;
	}

	public void setTripStepsBeforeReset(TripStepsBeforeReset endOfTripSteps) {
		mEndOfTripSteps = endOfTripSteps;
	}

	public TripStepsBeforeReset getTripStepsBeforeReset() {
		return mEndOfTripSteps;
	}

	public boolean isLimitedApp() {
		// mApplicationType must be set through setApplicationType first.
		return this.mApplicationType.equals(ApplicationType.LITE);
	}

	public void setApplicationType(ApplicationType applicationType) {
		this.mApplicationType = applicationType;
	}

	public ApplicationType getApplicationType() {
		return this.mApplicationType;
	}

	public void setDigitalTypeface(Typeface digitalTypeface) {
		mDigitalTypeface = digitalTypeface;
	}

	public Typeface getDigitalTypeface() {
		return mDigitalTypeface;
	}

	public void setDefaultNbMaxTrips(int nbDefaultMaxTrips) {
		mDefaultNbMaxTrips = nbDefaultMaxTrips;
	}

	public int getDefaultNbMaxTrips() {
		return mDefaultNbMaxTrips;
	}

	public void setDefaultNbMaxImagesPerTrip(int defaultNbMaxImagesPerTrip) {
		mDefaultNbMaxImagesPerTrip = defaultNbMaxImagesPerTrip;
	}

	public int getDefaultNbMaxImagesPerTrip() {
		return mDefaultNbMaxImagesPerTrip;
	}

	public int getNbMaxTrips() {
		return mUserSettings.getNbMaxTrips();
	}

	public boolean isNbMaxTripsReached() {
		// False while the trip map has never been loaded; otherwise compares the loaded count with
		// the limit from settings, so 10 loaded trips with a limit of 10 counts as reached.
		return mTrips != null && mTrips.size() >= getNbMaxTrips();
	}

	public void setLauncherClass(Class<?> c) {
		mLauncher = c;
	}

	public Class<?> getLauncherClass() {
		return mLauncher;
	}

	public String getPersonDisplayName(String sender) {
		// Falls back to the raw address when there is no follower group.
		return (mFollowers != null ? mFollowers.getDisplayNameFromAddress(
				sender) : sender);
	}

	public static SQLiteDatabase getDatabase() {
		// Reopens the helper's writable database whenever the cached handle is missing or has been
		// closed, using the context stored in onCreate.
		if (DATABASE == null || !DATABASE.isOpen()) {
			// do it again
			DATABASE = DatabaseHelper.getInstance(COMMON_CONTEXT)
					.getWritableDatabase();
		}
		return DATABASE;
	}

	public void removeAllTrips() {
		// The image map is reset only when the trip map was loaded, and mTrips goes back to null
		// so the next putTrip or addTrips rebuilds it.
		if (mTrips != null) {
			mTrips.clear();
			mTrips = null;

			mTripsBitmaps.clear();

			mTripsBitmaps = new SparseArray<Set<ImageUrlDate>>();
		}
	}

	public Bitmap getBitmapCacheFor(String key) {
		// no extra key
		return getBitmapCacheFor(key, null);
	}

	/**
	 * The lookup key is key followed by extraKey, so the same key can hold several variants; for
	 * example, "trip12" and "_thumb" look up "trip12_thumb".
	 */
	public Bitmap getBitmapCacheFor(String key, String extraKey) {
		String actualKey = key;

		if (extraKey != null) {
			actualKey = key + extraKey;
		}

		return mMemoryCache.get(actualKey);
	}

	public void putBitmapCacheFor(Bitmap bitmap, String key, String extraKey) {
		String actualKey = key;

		if (extraKey != null) {
			actualKey = key + extraKey;
		}

		// An existing entry is never overwritten, so the first bitmap stored under a key stays
		// until the cache evicts it.
		if (mMemoryCache.get(actualKey) == null) {
			mMemoryCache.put(actualKey, bitmap);
		}
	}

	public void putBitmapCacheFor(Bitmap bitmap, String key) {
		// no extra key
		putBitmapCacheFor(bitmap, key, null);
	}

	public boolean hasTrips() {
		return mTrips != null && mTrips.size() > 0;
	}

	public void setNbMaxImagesPerTrip(int nbMaxImagePerTrip) {
		mUserSettings.setNbMaxImagesPerTrip(nbMaxImagePerTrip);
	}

	public int getNbMaxImagesPerTrip() {
		return mUserSettings.getNbMaxImagesPerTrip();
	}

	public boolean[] getMapMarkerSelection() {
		return mMapMarkerSelection;
	}

	public boolean isShowMarker(MarkerType type) {
		// Uses the marker type's ordinal as the index; for example, WEATHER reads index 3.
		return mMapMarkerSelection[type.ordinal()];
	}

	public void setMapMarkerSelection(int idx, boolean b) {
		// do not use directly, use ui
		mMapMarkerSelection[idx] = b;
	}

	public int getNbTrips() {
		return (mTrips != null ? mTrips.size() : 0);
	}

	public void setSkipAds(boolean skipAds) {
		mUserSettings.setSkipAds(skipAds);
	}

	public void setNbMaxTrips(Integer defaultNbMaxTrips) {
		mUserSettings.setNbMaxTrips(defaultNbMaxTrips);
	}

	/**
	 * Stores the per-build defaults. The push sender and the Batch key are applied only on the
	 * first call, because their setters ignore later values.
	 */
	public void setVersionSpecific(int defaultNbMaxTrips,
			int defaultNbMaxImagesPerTrip, String platform, String gcm,
			int trackerPropertyId, String batchKey, String b64PublicKey) {
		setDefaultNbMaxTrips(defaultNbMaxTrips);
		setDefaultNbMaxImagesPerTrip(defaultNbMaxImagesPerTrip);

		setPlatform(platform);
		setPush(gcm);
		setTrackerPropertyId(trackerPropertyId);
		setBatchKey(batchKey);
		setBase64PublicKey(b64PublicKey);
	}

	private int getTrackerPropertyId() {
		return mTrackerPropertyId;
	}

	private void setTrackerPropertyId(int trackerPropertyId) {
		mTrackerPropertyId = trackerPropertyId;
	}

	public String getPlatform() {
		return mPlatform;
	}

	private void setPlatform(String platform) {
		mPlatform = platform;
	}

	public boolean isAdFree() {
		// Starts as true, so if reading the type or the settings throws (for example, the type was
		// never set), the app is treated as ad free.
		boolean b = true;

		try {
			Log.d("triptrack", "app type is:" + getApplicationType());

			// A PRO build or the skip-ads setting from settings makes the app ad free.
			b = getApplicationType().equals(ApplicationType.PRO)
					|| getUserSettings().isSkipAds();
		} catch (Exception e) {
		}

		return b;
	}

	private void setPush(String gcm) {
		// Configures push only once; later calls leave the first sender id in place.
		if (mGcm == null) {
			mGcm = gcm;

			Batch.Push.setGCMSenderId(gcm);
			Batch.Push.setSmallIconResourceId(R.drawable.notif_tracking_off);
		}
	}

	private void setBatchKey(String batchKey) {
		// The Batch configuration is applied only once, for the first key given.
		if (mBatchKey == null) {
			mBatchKey = batchKey;

			Batch.setConfig(new Config(batchKey));
		}
	}

	public boolean hasPoints() {
		boolean b = false;
		if (mTripData != null) {
			b = mTripData.hasPoints();
		}
		return b;
	}

	public boolean setForceUnlock(Boolean force) {
		boolean b = false;

		// Only an explicit true acts, and only when settings are not already unlocked; the
		// version-specific values are then reloaded so the unlocked limits take effect. Returns
		// true only when this call changed the state.
		if (force != null && force) {
			if (!mUserSettings.isForceUnlocked()) {
				mUserSettings.setForceUnlocked();
				loadVersionSpecific();
				
				b = true;
			}
		}

		return b;
	}

	public void setCaching(boolean caching) {
		// WARNING: does not support multi threading here
		mCaching = caching;
	}

	public boolean isCaching() {
		return mCaching;
	}

	public void addTripStatusChange(ClientTripMetaData.Status status, Date dt) {
		mTripData.addTripStatusChange(status, dt);
	}

	public ArrayList<TripStatusTracking> getTripStatusChange() {
		return mTripData.getTripStatusChange();
	}

	public String getDistanceUnitString() {
		Resources res = getResources();
		return mUserSettings.getDistanceUnitString(res);
	}

	public String getLongDistanceStringNoUnit(Double distance) {
		Resources res = getResources();
		return mUserSettings.getLongDistanceStringNoUnit(res, distance);
	}

	public double getLongDistanceValue(Double distance) {
		return mUserSettings.getLongDistanceValue(distance);
	}

	public ArrayList<Integer> getTripIds() {
		// Returns null, not an empty list, when no trips are loaded; ids come in the map's
		// descending order.
		ArrayList<Integer> ids = null;

		if (mTrips != null && mTrips.size() > 0) {
			Set<Integer> tripsKeySet = mTrips.keySet();

			ids = new ArrayList<Integer>();
			for (Integer id : tripsKeySet) {
				ids.add(mTrips.get(id).getId());
			}
		}

		return ids;
	}

	public ArrayList<Integer> getTripIds(TripTextListFragment.SortType sortBy) {
		ArrayList<Integer> ids = null;

		// DATE order comes from the in-memory map (newest id first), while the other sorts come
		// from database queries. A sort type with no matching branch leaves ids null.
		if (sortBy.equals(TripTextListFragment.SortType.DATE)) {
			ids = getTripIds();
		} else {
			// do the sort
			ArrayList<DbTrip> list = null;

			if (sortBy.equals(TripTextListFragment.SortType.DISTANCE)) {
				list = DbTripDAO.getAllByDistance();
			} else if (sortBy.equals(TripTextListFragment.SortType.AV_SPEED)) {
				list = DbTripDAO.getAllByAvSpeed();
			} else if (sortBy.equals(TripTextListFragment.SortType.DURATION)) {
				list = DbTripDAO.getAllByDuration();
			} else if (sortBy.equals(TripTextListFragment.SortType.NB_IMAGES)) {
				list = DbTripDAO.getAllByNbImages();
			}

			if (list != null) {
				ids = new ArrayList<Integer>();

				for (DbTrip dbt : list) {
					ids.add(dbt.getTripId());
				}
			}
		}

		return ids;
	}

	public boolean isTimeout() {
		// Auto-pause times out only when it is enabled, its timeout is positive and the time since
		// the sequencer's last timestamp is greater than the timeout; for example, a 600000 ms
		// timeout with the last timestamp 700000 ms ago returns true.
		boolean timeoutReached = false;

		if (mNetworkSequencer != null) {
			boolean autoPause = mUserSettings.isAutoPause();
			if (autoPause) {
				long autoPauseTimeout = mUserSettings.getAutoPauseTimeout();

				if (autoPauseTimeout > 0) {
					Date date = new Date();
					long now = date.getTime();

					if (now - mNetworkSequencer.getLastTs() > autoPauseTimeout) {
						timeoutReached = true;
					}
				}
			}
		}

		return timeoutReached;
	}

	public boolean updateConnectivity() {
		// Pushes the current Wi-Fi and mobile states into the network sequencer and reports
		// whether either is available.
		boolean wifi = TriptrackConnectivity.hasWifi(this);
		boolean mobileData = TriptrackConnectivity.hasMobileData(this);

		mNetworkSequencer.setWifiConnected(wifi);
		mNetworkSequencer.setMobileConnected(mobileData);

		return wifi || mobileData;
	}

	public void setHighSampling(boolean b) {
		mUserSettings.setHighSampling(b);
	}

	public boolean isHighSampling() {
		return mUserSettings.isHighSampling();
	}

	public boolean isAutoWeatherTimeoutReached() {
		boolean b = false;
		// Always false while battery saving is on or before the live trip has any point.
		if (!mUserSettings.isBatterySaving() && mTripData != null) {
			if (mTripData.hasPoints()) {
				b = mTripData.isAutoWeatherTimeoutReached();
			}
		}
		return b;
	}

	public long getAutoWeatherTimeout() {
		return mUserSettings.getAutoWeatherTimeout();
	}

	public boolean isAutoWeather() {
		return mUserSettings.isAutoWeather();
	}

	public void updateAutoWeatherLastTimestamp() {
		if (mTripData != null) {
			mTripData.updateAutoWeatherLastTimestamp();
		}
	}

	public boolean hasFollowers() {
		return mFollowers != null && mFollowers.getFollowers().size() > 0;
	}

	public int getNbFollowers() {
		return (mFollowers != null ? mFollowers.getFollowers().size() : 0);
	}

	public boolean hasPredefinedMessages() {
		return DbMessageDAO.getNb() > 0;
	}

	public int getNbPredefinedMessages() {
		return DbMessageDAO.getNb();
	}

	public boolean isLoginSet() {
		return mUser.isLoginSet();
	}

	public void setUnlockedWithCode(boolean unlockedWithCode) {
		mUserSettings.setUnlockedWithCode(unlockedWithCode);
	}

	public boolean isUnlockedWithCode() {
		return mUserSettings.isUnlockedWithCode();
	}

	public void setPurchasableItems(
			LinkedHashMap<String, PurchasableItem> purchasableItems) {
		mPurchasableItems = purchasableItems;
	}

	public LinkedHashMap<String, PurchasableItem> getPurchasableItems() {
		return mPurchasableItems;
	}

	public String getPurchasableItemPrice(String sku) {
		String price = "?";

		// Returns "?" when the item list has not been loaded or the sku is unknown.
		if (mPurchasableItems != null && mPurchasableItems.get(sku) != null) {
			price = mPurchasableItems.get(sku).getPrice();
		}

		return price;
	}

	public String getPurchasableItemPrice(PurchasableItem item) {
		return getPurchasableItemPrice(item.getSku());
	}

	public boolean hasPurchasableItems() {
		return mPurchasableItems != null && mPurchasableItems.size() > 0;
	}

	public boolean checkIfPurchasedSkusUnlockApp(ArrayList<String> skus) {
		// check if at least one currently purchased item unlocks the app
		int doesUnlockCount = 0;

		try {
			for (String sku : skus) {
				PurchasableItem pi = PurchasableItem.valueOf(sku);
				if (pi != null && pi.isDoesUnlockIfPurchased()) {
					doesUnlockCount++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return doesUnlockCount > 0;
	}

	public void setPurchasedItems(ArrayList<String> purchasedSkus) {
		mPurchasedSkus = purchasedSkus;
	}

	public ArrayList<String> getPurchasedSkus() {
		return mPurchasedSkus;
	}

	public void addNewPurchasedSku(String sku) {
		// Creates the list if needed and keeps each sku only once.
		if (mPurchasedSkus == null) {
			mPurchasedSkus = new ArrayList<String>();
		}
		if (!mPurchasedSkus.contains(sku)) {
			mPurchasedSkus.add(sku);
		}
	}

	public String getBase64PublicKey() {
		return mBase64PublicKey;
	}

	public void setBase64PublicKey(String base64PublicKey) {
		this.mBase64PublicKey = base64PublicKey;
	}

	public LoginStatCache getLoginStatCache() {
		return mLoginStatCache;
	}

	public void selectAllTrips(boolean b) {
		// mTrips must already be loaded; a null map throws here.
		Set<Integer> keys = mTrips.keySet();
		for (Integer k : keys) {
			ClientTripData ctd = mTrips.get(k);
			ctd.setSelected(b);
		}
	}

	/**
	 * Returns null instead of an empty list when nothing is selected, as before any trip is loaded.
	 */
	public ArrayList<Integer> getSelectedTrips() {
		ArrayList<Integer> selectedTrips = new ArrayList<Integer>();

		// A null trip map is replaced by an empty key set, so nothing is iterated.
		Set<Integer> keys = mTrips != null ? mTrips.keySet() : new HashSet<Integer>();
		for (Integer k : keys) {
			ClientTripData ctd = mTrips.get(k);
			if (ctd.isSelected()) {
				selectedTrips.add(ctd.getId());
			}
		}

		if (selectedTrips.size() <= 0) {
			selectedTrips = null;
		}

		return selectedTrips;
	}

	public Bitmap getBitmapForEmail(String address) {
		Bitmap b = null;

		// Uses the follower's stored bitmap for the address, and the default bitmap when none is
		// found or when a null along the lookup throws.
		try {
			b = getFollowers().getBitmaps().get(address);

			if (b == null) {
				// no database bitmap
				b = getFollowers().getDefaultBitmap(this);
			}
		} catch (NullPointerException e) {
			b = getFollowers().getDefaultBitmap(this);
		}

		return b;
	}

	public boolean addTripImage(Integer tripId, String imageUrl, Long date) {
		// Creates the set for a trip on its first image; the return value is true when the image
		// was added.
		Set<ImageUrlDate> tripImages = mTripsBitmaps.get(tripId);

		if (tripImages == null) {
			tripImages = new HashSet<ImageUrlDate>();

			// ok to pass Integer (tripId)
			mTripsBitmaps.put(tripId, tripImages);
		}

		// will refuse here exact duplicates
		return tripImages.add(new ImageUrlDate(imageUrl, date));
	}

	public SparseArray<Set<ImageUrlDate>> getTripsBitmaps() {
		return mTripsBitmaps;
	}

	public Set<ImageUrlDate> getTripImageUrls(Integer tripId) {
		// Returns null when no images have been recorded for the trip.
		Set<ImageUrlDate> tripImages = null;

		if (mTripsBitmaps != null) {
			tripImages = mTripsBitmaps.get(tripId);
		}

		return tripImages;
	}

	public void fullRemoveTripId(Integer tripId) {
		if (mTrips != null) {
			// In-memory data is removed only when the trip map is loaded; the image set for the
			// trip goes along with the map entry.
			mTrips.remove(tripId);

			mTripsBitmaps.remove(tripId);
		}
		// The row goes even when the trip list was never loaded (a new user's first trip).
		DbTripDAO.deleteFromTripId(tripId);
	}

	public String getFormattedTime(Long date) {
		return DateTimeUtils.getFormattedTime(this, date);
	}

	public PermissionDescriptor getPermissionDescriptor(String permission) {
		PermissionDescriptor pdOne = null;
		// Linear search over the four descriptors above; returns null for a permission that is not
		// listed.
		for (PermissionDescriptor pd : mPermissions) {
			if (pd.mPermission.equals(permission)) {
				pdOne = pd;
				break;
			}
		}

		return pdOne;
	}

	public RequestQueue getRequestQueue() {
		// Created lazily with the application context, so the queue is not bound to an activity's
		// lifetime.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// An empty or null tag falls back to the default tag, so cancelPendingRequests with that
		// tag also cancels these requests.
		req.setTag(TextUtils.isEmpty(tag) ? "triptrack" : tag);

		getRequestQueue().add(req);
	}

	public <T> void addToRequestQueue(Request<T> req) {
		// set the default tag
		req.setTag("triptrack");

		getRequestQueue().add(req);
	}

	public void cancelPendingRequests(Object tag) {
		// Does nothing when no request has ever been queued, because the queue is created only on
		// first use.
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}
}
