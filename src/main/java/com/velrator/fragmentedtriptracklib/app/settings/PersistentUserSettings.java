/*
 * Keeps the app's user preferences in fields, filled from the default SharedPreferences by load()
 * when the object is built and written back by save(). Most setters only change a field, so a
 * change is stored only when save() next runs; setSkipAds, setNbMaxImagesPerTrip, setNbMaxTrips
 * and setForceUnlocked call save() themselves. A few methods (auto pause, auto resume, code
 * unlock) read or write preferences directly on each call, with no field. The limit fields are
 * filled only by loadVersionSpecific, which is separate from load().
 */
package com.velrator.fragmentedtriptracklib.app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.app.settings.UserSettings.TempUnit;
import com.velrator.fragmentedtriptracklib.app.settings.UserSettings.UnitSystem;
import com.velrator.fragmentedtriptracklib.constants.Const;

import java.util.Locale;

/**
 * User preferences stored on the device,
 * loaded from and saved to the default shared preferences
 */

public class PersistentUserSettings {
	/**
	 * Used for every preferences lookup, for resources in load and getLineWidthDip, and for the
	 * TripTrackApp cast in loadVersionSpecific.
	 */
	private Context mContext = null;

	private boolean mFirstTime = true;
	private boolean mTrafficEnabled = false;
	private UnitSystem mUnitSystem = UnitSystem.METRIC;
	private boolean mKeepScreenOn = true;
	private String mUserToken = null;
	/**
	 * load always fills the last position and zoom, so save can unbox them; a null passed to their
	 * setters makes save throw a NullPointerException.
	 */
	private Double mLastLat = null;
	private Double mLastLng = null;
	private Float mLastZoom = null;
	// Notification related
	private boolean mIsNotifSoundEnabled = true;
	// Visual settings
	private Integer mLineWidth = null;
	private Integer mLineColor = null;
	private boolean mShowTraffic = false;
	private Integer mLocationRefreshRate = null;
	private boolean mShowMyPosOnHistoryTrips = false;
	private boolean mShowSlideToLog = true;
	private boolean mTemperatureMetric = true;
	// Last trip used
	private String mLastTripFilename = null;
	// Alarm
	private String mMinimalSpeedNotif = null;
	private boolean mSpeedNotif = true;
	// BT related
	private Integer mBTPolicy = -1;
	// Version Specific
	private boolean mIsSkipAds = false;
	/**
	 * Both limits stay null until loadVersionSpecific runs. Until then getNbMaxImagesPerTrip and
	 * getNbMaxTrips throw on unboxing, and save skips these values.
	 */
	private Integer mNbMaxImagesPerTrip;
	private Integer mNbMaxTrips;
	// Temperature
	private TempUnit mTempUnit = null;
	private boolean mMapAutoBearing = false;
	private boolean mMapViewTypeSatellite = false;
	// Power saving
	private boolean mBatterySaving = false;
	// Unlocked status
	private boolean mForceUnlock = false;
	// TTS
	private boolean mPlayTts = true;
	/**
	 * load replaces this initial value, using "en_US" as its fallback when the key is absent.
	 */
	private String mTtsLanguage = "en-US";
	// Pause proposal
	private Long mPauseEveryHours = null;
	// Screen display settings
	private boolean mShowSpeedometer = true;
	private boolean mShowDurations = true;
	private boolean mShowDistance = true;
	private float mAutoResumeMinSpeed = 5f;
	// Sampling and weather settings
	private boolean mHighSampling = true;
	private boolean mAutoWeather = true;
	private Long mAutoWeatherTimeout = 0L;
	// Other
	private boolean mShowAddress = true;

	/**
	 * Only load() runs here, so a caller that needs the version limits must also call
	 * loadVersionSpecific.
	 */
	public PersistentUserSettings(Context context) {
		mContext = context;
		load();
	}

	// Settings Keys
	public static final String PREFS = "TripTrackPrefs";
	/**
	 * These strings are the names under which values are stored. Renaming one, including the
	 * spelling in SHOW_ADDRESS_ON_MAP, makes load fall back to defaults for values saved under the
	 * old name.
	 */
	public static final String STROKE_WIDTH = "strokeWidth";
	public static final String TEMP_UNIT = "tempUnit";
	public static final String UNIT_SYSTEM = "unitSystem";
	public static final String KEEP_SCREEN_ON = "keepScreenOn";
	public static final String STROKE_COLOR = "strokeColor";
	public static final String LOCATION_REFRESH_RATE = "locationRefreshRate";
	public static final String SHOW_ADDRESS_ON_MAP = "showAddessOnMap";
	public static final String MINIMAL_SPEED_NOTIF = "minimalSpeedNotif";
	public static final String SPEED_NOTIF = "speedNotif";
	public static final String AUTO_RESUME = "autoResume";
	public static final String AUTO_RESUME_MIN_SPEED = "autoResumeMinSpeed";
	public static final String AUTO_PAUSE = "autoPause";
	public static final String AUTO_PAUSE_TIMEOUT = "autoPauseTimeout";
	public static final String FIRST_TIME = "firstTime";
	public static final String SHOW_TRAFFIC = "showTraffic";
	public static final String FORCE_UNLOCK = "forceUnlock";
	public static final String CODE_UNLOCKED = "codeUnlocked";
	public static final String BATTERY_SAVING = "batterySaving";
	public static final String LAST_LAT = "lastLat";
	public static final String LAST_LNG = "lastLng";
	public static final String TTS_LANGUAGE = "ttsLanguage";
	public static final String PLAY_TTS = "playTts";
	public static final String PAUSE_EVERY_N_H = "proposePauseEvery";
	public static final String SHOW_SPEEDOMETER = "showSpeedometer";
	public static final String SHOW_DURATIONS = "showDurations";
	public static final String SHOW_DISTANCE = "showDistance";
	public static final String HIGH_SAMPLING = "highSampling";
	public static final String AUTO_WEATHER = "autoWeather";
	public static final String AUTO_WEATHER_TIMEOUT = "autoWeatherTimeout";

	/**
	 * Each call overwrites every field it reads with the stored value or a default, including
	 * changes made through setters and not yet saved. load reads the stroke width, unit system,
	 * stroke color, traffic flags, refresh rate, pause interval, auto resume speed and weather
	 * settings, but save does not write them, so setter changes to these last only until the next
	 * load.
	 */
	public void load() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

		mFirstTime = settings.getBoolean(FIRST_TIME, true);
		mTrafficEnabled = settings.getBoolean("trafficEnabled", false);

		mKeepScreenOn = settings.getBoolean(KEEP_SCREEN_ON, true);
		mUserToken = settings.getString("userToken", null);
		// Coordinates are stored as floats and widened here. Near latitude 48 a float moves in
		// steps of about 0.0000038 degrees, so that is the precision that survives a save and
		// load.
		mLastLat = (double) settings.getFloat(LAST_LAT, 48.852924F);
		mLastLng = (double) settings.getFloat(LAST_LNG, 2.350283F);
		mLastZoom = settings.getFloat("lastZoom", Const.MAP_INITIAL_ZOOM);

		mIsNotifSoundEnabled = settings.getBoolean("notifSoundEnabled", true);

		String strokeWidth = settings.getString(STROKE_WIDTH, "" + 12);

		// The width is kept as a string. A value that is not an integer makes Integer.valueOf
		// throw a NumberFormatException and stops the load.
		mLineWidth = Integer.valueOf(strokeWidth);
		// The stored string is an index into UnitSystem.values(). "0" gives the first constant,
		// and an index past the last one throws ArrayIndexOutOfBoundsException.
		mUnitSystem = UnitSystem.values()[Integer.valueOf(settings.getString(UNIT_SYSTEM, "0"))];
		// Color.parseColor accepts color names such as "black" or "#RRGGBB" strings, and throws
		// IllegalArgumentException for anything else.
		mLineColor = Color.parseColor(settings.getString(STROKE_COLOR, "black"));
		mShowTraffic = settings.getBoolean(SHOW_TRAFFIC, false);
		mLocationRefreshRate = Integer.valueOf(settings.getString(LOCATION_REFRESH_RATE, "10"));
		mShowMyPosOnHistoryTrips = settings.getBoolean("showMyPosOnHistoryTrips", false);

		mShowSlideToLog = settings.getBoolean("showSlideToLog", true);
		mTemperatureMetric = settings.getBoolean("temperatureMetric", true);

		mLastTripFilename = settings.getString("lastTripFilename", null);

		mMinimalSpeedNotif = settings.getString(MINIMAL_SPEED_NOTIF, "" + 80);
		mSpeedNotif = settings.getBoolean(SPEED_NOTIF, true);

		mBTPolicy = Integer.valueOf(settings.getString("btPolicy", "-1"));

		// valueOf needs the exact constant name. save writes toString(), so the value round-trips
		// only while toString returns that name.
		mTempUnit = TempUnit.valueOf(settings.getString(TEMP_UNIT, TempUnit.C.toString()));

		mMapAutoBearing = settings.getBoolean("mapAutoBearing", false);
		mMapViewTypeSatellite = settings.getBoolean("mapViewTypeSatellite", false);

		mBatterySaving = settings.getBoolean(BATTERY_SAVING, false);
		mForceUnlock = settings.getBoolean(FORCE_UNLOCK, false);

		mPlayTts = settings.getBoolean(PLAY_TTS, true);
		mTtsLanguage = settings.getString(TTS_LANGUAGE, "en_US");
		// mFirstTime stays true until save writes false, so this branch runs on every load until
		// the first save. It overrides any stored TTS language and on/off choice.
		if ((mFirstTime == true) || (mTtsLanguage == null)) {
			// Get Android Device Language
			String userLocal = Locale.getDefault().toString();
			// Get Tts Desired Language
			String appTts = mContext.getString(R.string.tts_language);
			// Compares the first two characters of the device locale, for example "fr" from
			// "fr_FR", with the start of the app's tts_language resource. On a match TTS is on and
			// uses that resource; otherwise TTS is off.
			if (userLocal.substring(0, 2).equals(appTts.substring(0, 2))) {
				mTtsLanguage = appTts;
				mPlayTts = true;
			}
			else mPlayTts = false;
		}

		// Despite the field name, the stored value is milliseconds. The default 7200000 is 2
		// hours.
		mPauseEveryHours = Long.valueOf(settings.getString(PAUSE_EVERY_N_H, "7200000"));

		// Screen display settings
		mShowSpeedometer = settings.getBoolean(SHOW_SPEEDOMETER, true);
		mShowDurations = settings.getBoolean(SHOW_DURATIONS, true);
		mShowDistance = settings.getBoolean(SHOW_DISTANCE, true);
		String autoResumeMinSpeedString = settings.getString(AUTO_RESUME_MIN_SPEED, "5");
		// An empty stored string falls back to "5", so Float.valueOf does not throw on it.
		if ((autoResumeMinSpeedString == null) || (autoResumeMinSpeedString.length() == 0))
			autoResumeMinSpeedString = "5";
		mAutoResumeMinSpeed = Float.valueOf(autoResumeMinSpeedString);

		// The default here is false, which replaces the field's initial true when the key is
		// absent.
		mHighSampling = settings.getBoolean(HIGH_SAMPLING, false);
		mAutoWeather = settings.getBoolean(AUTO_WEATHER, true);
		// Milliseconds; the default 1800000 is 30 minutes.
		mAutoWeatherTimeout = Long.valueOf(settings.getString(AUTO_WEATHER_TIMEOUT, "1800000"));
		mShowAddress = settings.getBoolean(SHOW_ADDRESS_ON_MAP, true);

		Log.d("triptrack", "==== zoom after pref loading=" + mLastZoom);
	}

	/**
	 * Writes the fields that have keys, and always marks first run as done. The version-specific
	 * values go last, inside the try, so a failure there does not drop the earlier puts; commit
	 * runs after the catch in either case.
	 */
	public void save() {
		SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(FIRST_TIME, false);
		editor.putString("userToken", mUserToken);

		editor.putFloat(LAST_LAT, (float) mLastLat.doubleValue());
		editor.putFloat(LAST_LNG, (float) mLastLng.doubleValue());
		editor.putFloat("lastZoom", mLastZoom.floatValue());

		editor.putBoolean("showMyPosOnHistoryTrips", mShowMyPosOnHistoryTrips);
		editor.putBoolean("showSlideToLog", mShowSlideToLog);
		editor.putBoolean("temperatureMetric", mTemperatureMetric);

		editor.putBoolean("notifSoundEnabled", mIsNotifSoundEnabled);

		editor.putString("lastTripFilename", mLastTripFilename);

		editor.putString(MINIMAL_SPEED_NOTIF, mMinimalSpeedNotif);
		editor.putBoolean(SPEED_NOTIF, mSpeedNotif);

		editor.putString("btPolicy", mBTPolicy.toString());

		editor.putString(TEMP_UNIT, mTempUnit.toString());

		editor.putBoolean("mapAutoBearing", mMapAutoBearing);
		editor.putBoolean("mapViewTypeSatellite", mMapViewTypeSatellite);

		editor.putBoolean(BATTERY_SAVING, mBatterySaving);
		editor.putBoolean(FORCE_UNLOCK, mForceUnlock);

		editor.putBoolean(PLAY_TTS, mPlayTts);
		editor.putString(TTS_LANGUAGE, mTtsLanguage);

		editor.putBoolean(SHOW_SPEEDOMETER, mShowSpeedometer);
		editor.putBoolean(SHOW_DURATIONS, mShowDurations);
		editor.putBoolean(SHOW_DISTANCE, mShowDistance);

		editor.putBoolean(HIGH_SAMPLING, mHighSampling);
		editor.putBoolean(SHOW_ADDRESS_ON_MAP, mShowAddress);

		try {
			// Version specific variables
			editor.putBoolean("skipAds", mIsSkipAds);
			// With a null limit, unboxing throws here after skipAds has already been put. Both
			// limits are then left unwritten, and the exception is logged.
			editor.putInt("nbMaxImagesPerTrip", mNbMaxImagesPerTrip);
			editor.putInt("nbMaxTrips", mNbMaxTrips);
		}
		catch (Exception e) {
			Log.w("triptrack", "==== Can not persiste data ot set yet");
			e.printStackTrace();
		}

		Log.d("triptrack", "==== zoom at pref save=" + mLastZoom);
		// commit writes synchronously on the calling thread. Its boolean result is ignored.
		editor.commit();
	}

	public boolean isTrafficEnabled() {
		return mTrafficEnabled;
	}

	public void setTrafficEnabled(boolean traficEnabled) {
		mTrafficEnabled = traficEnabled;
	}

	public boolean isKeepScreenOn() {
		return mKeepScreenOn;
	}

	public String getUserToken() {
		return mUserToken;
	}

	public void setUserToken(String userToken) {
		mUserToken = userToken;
	}

	public Double getLastLat() {
		return mLastLat;
	}

	public void setLastLat(Double lastLat) {
		mLastLat = lastLat;
	}

	public Double getLastLng() {
		return mLastLng;
	}

	public void setLastLng(Double lastLng) {
		mLastLng = lastLng;
	}

	public Float getLastZoom() {
		return mLastZoom;
	}

	public void setLastZoom(Float mLastZoom) {
		this.mLastZoom = mLastZoom;
	}

	/**
	 * Returns the stored width times scaledDensity, truncated. For example, 12 × 1.5 = 18 px and
	 * 12 × 1.33 = 15.96, which gives 15.
	 */
	public int getLineWidthDip() {
		// Stroke width is scaled by the screen density
		float mScaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity;
		return (int) (mLineWidth * mScaledDensity);
	}

	public int getLineColor() {
		return mLineColor;
	}

	public UnitSystem getUnitSystem() {
		return mUnitSystem;
	}

	public void setUnitSystem(UnitSystem mUnitSystem) {
		this.mUnitSystem = mUnitSystem;
	}

	public boolean getShowTraffic() {
		return mShowTraffic;
	}

	public int getLocationAddressRefreshRate() {
		return mLocationRefreshRate;
	}

	public boolean isShowMyPosOnHistoryTrips() {
		return mShowMyPosOnHistoryTrips;
	}

	public void setShowMyPosOnHistoryTrips(boolean showMyPosOnHistoryTrips) {
		this.mShowMyPosOnHistoryTrips = showMyPosOnHistoryTrips;
	}

	public void setShowSlideToLog(boolean showSlideToLog) { this.mShowSlideToLog = showSlideToLog; }

	public boolean isShowSlideToLog() { return mShowSlideToLog; }

	public boolean isTemperatureMetric() { 	return this.mTemperatureMetric; }

	public void setTemperatureMetric(boolean mTemperatureMetric) {
		this.mTemperatureMetric = mTemperatureMetric;
	}

	public boolean isNotifSoundEnabled() { return mIsNotifSoundEnabled; }

	/**
	 * When Const.isUseFakeLocalFile() is true, this returns the fixed path and ignores the stored
	 * file name.
	 */
	public String getLastTripFilename() {
		if (Const.isUseFakeLocalFile())
			return "/sdcard/travel-emate/trips/fake_trip_02.json";
		return mLastTripFilename;
	}

	public void setLastTripFilename(String lastTripFilename) { this.mLastTripFilename = lastTripFilename; }

	public String getMinimalSpeedNotif() { return mMinimalSpeedNotif; }

	public void setMinimalSpeedNotif(String mMinimalSpeedNotif) { this.mMinimalSpeedNotif = mMinimalSpeedNotif; }

	public Integer getBTPolicy() { return mBTPolicy; }

	public void setBTPolicy(Integer policy) { this.mBTPolicy = policy; }

	/**
	 * Calls save(), which writes every saved field, not only this flag.
	 */
	public void setSkipAds(boolean skipAds) {
		this.mIsSkipAds = skipAds;
		// Persist
		save();
	}

	public boolean isSkipAds() { return this.mIsSkipAds; }

	public int getNbMaxImagesPerTrip() { return this.mNbMaxImagesPerTrip; }

	public void setNbMaxImagesPerTrip(int nbMaxImagesPerTrip)  {
		this.mNbMaxImagesPerTrip = nbMaxImagesPerTrip;
		// Persist
		save();
	}

	public int getNbMaxTrips() { return this.mNbMaxTrips; }

	public void setNbMaxTrips(int nbMaxTrips)  {
		this.mNbMaxTrips = nbMaxTrips;
		// Persist
		save();
	}

	public TempUnit getTempUnit() { return this.mTempUnit; }

	public void setTempUnit(TempUnit tempUnit) { this.mTempUnit = tempUnit; }

	/**
	 * The defaults come from the application object, so getApplicationContext() must be a
	 * TripTrackApp, or the cast throws ClassCastException. Stored values win over those defaults.
	 */
	public void loadVersionSpecific() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		TripTrackApp app = (TripTrackApp) mContext.getApplicationContext();
        mNbMaxImagesPerTrip = settings.getInt("nbMaxImagesPerTrip", app.getDefaultNbMaxImagesPerTrip());
		mNbMaxTrips = settings.getInt("nbMaxTrips", app.getDefaultNbMaxTrips());
		this.mIsSkipAds = settings.getBoolean("skipAds", false);
	}

	public boolean isMapAutoBearing() { return this.mMapAutoBearing; }

	public void setMapAutoBearing(boolean mapAutoBearing) { this.mMapAutoBearing = mapAutoBearing; }

	public boolean isMapViewTypeSatellite() { return this.mMapViewTypeSatellite; }

	public void setMapViewTypeSatellite(boolean satelliteView) { this.mMapViewTypeSatellite = satelliteView; }

	public boolean isBatterySaving() { return this.mBatterySaving; }

	public void setBatterySaving(boolean batterySaving) { this.mBatterySaving = batterySaving; }

	public boolean isForceUnlock() { return this.mForceUnlock; }

	/**
	 * Turns on force unlock and ad skipping, replaces the loaded limits with 20 images per trip
	 * and 500 trips, and saves everything at once. As a result, the limits no longer need
	 * loadVersionSpecific to be non-null.
	 */
	public void setForceUnlocked() {
		this.mForceUnlock = true;
		this.mIsSkipAds = true;
		this.mNbMaxImagesPerTrip = 20;
		this.mNbMaxTrips = 500;
		// Persist
		save();
	}

	public boolean isPlayTts() { return this.mPlayTts; }

	public void setPlayTts(boolean playTts) { this.mPlayTts = playTts; }

	public String getTtsLanguage() { return this.mTtsLanguage; }

	public void setTtsLanguage(String ttsLanaguage) { this.mTtsLanguage = ttsLanaguage; }

	// Audio is always enabled
	public boolean isAudioEnabled() { return true; }

	/**
	 * Returns milliseconds, not hours; see load.
	 */
	public long getPauseEveryHoursInMs() { return this.mPauseEveryHours; }

	/**
	 * Reads the preference on every call rather than caching it. The stored string must parse as a
	 * long; the default 300000 is 5 minutes.
	 */
	public long getAutoPauseTimeout() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		return Long.valueOf(settings.getString(AUTO_PAUSE_TIMEOUT, "300000"));  // 5 min
	}

	public void setShowSpeedometer(boolean isShowSpeedometer) { this.mShowSpeedometer = isShowSpeedometer; }

	public boolean isShowSpeedometer() { return this.mShowSpeedometer; }

	public void setShowDurations(boolean isShowDurations) { this.mShowDurations = isShowDurations; }

	public boolean isShowDurations() { return this.mShowDurations; }

	public void setShowDistance(boolean isShowDistance) { this.mShowDistance = isShowDistance; }

	public boolean isShowDistance() { return this.mShowDistance; }

	public float getAutoResumeMinSpeed() { return this.mAutoResumeMinSpeed; }

	public void setAutoResumeMinSpeed(float mAutoResumeMinSpeed) { this.mAutoResumeMinSpeed = mAutoResumeMinSpeed; }

	/**
	 * Read on each call, so the current stored value is returned without a reload; true when the
	 * key is absent.
	 */
	public boolean isAutoResume() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		return settings.getBoolean(AUTO_RESUME, true);
	}

	/**
	 * Same direct read as isAutoResume; true when the key is absent.
	 */
	public boolean isAutoPause() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		return settings.getBoolean(AUTO_PAUSE, true);
	}

	public void setHighSampling (boolean highSampling) { this.mHighSampling = highSampling; }

	public boolean isHighSampling() { return this.mHighSampling; }

	public boolean isSpeedNotif() { return this.mSpeedNotif; }

	public void setSpeedNotif(boolean mSpeedNotif) { this.mSpeedNotif = mSpeedNotif; }

	public boolean isAutoWeather() { return this.mAutoWeather; }

	public long getAutoWeatherTimeout() { return this.mAutoWeatherTimeout; }

	/**
	 * Commits right away, on its own editor. load and save never touch this key, so it can only be
	 * read through isUnlockedWithCode.
	 */
	public void setUnlockedWithCode(boolean unlocked) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(CODE_UNLOCKED, unlocked);
		editor.commit();
	}

	/**
	 * Reads the flag written by setUnlockedWithCode; false until it has been set.
	 */
	public boolean isUnlockedWithCode() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		boolean unlocked = settings.getBoolean(CODE_UNLOCKED, false);
		return unlocked;
	}

	public boolean isShowAddress() { return this.mShowAddress; }

	public void setShowAddress(boolean showAddress) { this.mShowAddress = showAddress; }
}
