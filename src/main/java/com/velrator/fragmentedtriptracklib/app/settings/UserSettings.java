/*
 * Wraps a PersistentUserSettings store and forwards most getters and setters straight to it. It
 * also turns stored meters and meters-per-second into display values for the chosen unit system.
 * Speed and distance helpers read the stored unit system on every call, so a change there takes
 * effect at once. The one static NumberFormat is shared by all instances, and its fraction digits
 * are set at the start of each speed or distance formatting call. Map zoom and the GPS flag live
 * only in this object and go through no persist path.
 */
package com.velrator.fragmentedtriptracklib.app.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.velrator.fragmentedtriptracklib.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class UserSettings {
    /**
     * Backing store for every persisted value read or written here; saveSettings, load and
     * loadVersionSpecific call straight into it.
     */
    private PersistentUserSettings mPersistentUserSettings;
    /**
     * Kept in memory only; no method here writes it to the persistent store.
     */
    private boolean mGpsOriginallyOn;
    /**
     * In-memory like the GPS flag; separate from the persisted last zoom set by setLastZoom.
     */
    private int mCurrentMapZoom;
    /**
     * Default-locale formatter shared across instances, so digits set by one call stay until the
     * next speed or distance format call changes them.
     */
    private static final NumberFormat mNf = NumberFormat.getNumberInstance();

    /**
     * Only creates the store; no load() call is made here.
     */
    public UserSettings(Context c) {
        mPersistentUserSettings = new PersistentUserSettings(c);

    }

    public boolean isTrafficEnabled() {
        return mPersistentUserSettings.isTrafficEnabled();
    }

    public void setTrafficEnabled(boolean trafficEnabled) {
        mPersistentUserSettings.setTrafficEnabled(trafficEnabled);
    }

    public void setCurrentMapZoom(int currentMapZoom) {
        mCurrentMapZoom = currentMapZoom;
    }

    public int getCurrentMapZoom() {
        return mCurrentMapZoom;
    }

    public boolean isGpsOriginallyOn() {
        return mGpsOriginallyOn;
    }

    public void setGpsOriginallyOn(boolean gpsOriginallyOn) {
        mGpsOriginallyOn = gpsOriginallyOn;
    }

    /**
     * Converts the stored minimal notification speed to m/s. Factor 0.2777778 is 1/3.6 for km/h
     * and 0.44704 is m/s per mph, e.g. 50 km/h gives about 13.89 m/s. Any unit system other than
     * METRIC takes the mph branch.
     */
    public Float getMinimalSpeedNotifInMs() {
        Float minSpeed;
        try {
            if (mPersistentUserSettings
                    .getUnitSystem().equals(UnitSystem.METRIC)) {
                minSpeed = Float.valueOf(mPersistentUserSettings.getMinimalSpeedNotif()) * 0.2777778f;
            } else {
                minSpeed = Float.valueOf(mPersistentUserSettings.getMinimalSpeedNotif()) * 0.44704f;
            }
        } catch (Exception e) {
            // Any failure reading or parsing the stored value falls back to 0 m/s rather than
            // propagating.
            e.printStackTrace();
            minSpeed = 0.0f;
        }
        return minSpeed;
    }

    @SuppressLint("DefaultLocale")
    public String getSpeedString(float speed, boolean decimal) {
        String str;
        if (decimal) {
            mNf.setMaximumFractionDigits(2);
            mNf.setMinimumFractionDigits(2);
        } else {
            mNf.setMaximumFractionDigits(0);
            mNf.setMinimumFractionDigits(0);
        }
        if (mPersistentUserSettings
                .getUnitSystem().equals(UnitSystem.METRIC)) {
            // 1 m/s equals 3.6 km/h.
            float s = (float) (speed * 3.6);
            str = mNf.format(s);
        } else {
            // 2.24 rounds the m/s to mph factor; both US and UK land here.
            float s = (float) (speed * 2.24);
            str = mNf.format(s);
        }
        return str;
    }

    /**
     * Same conversion as getSpeedString but returns the raw float, e.g. 10 m/s gives 22.4 outside
     * METRIC.
     */
    public float getSpeedValue(float speed) {
        float s;
        if (mPersistentUserSettings
                .getUnitSystem().equals(UnitSystem.METRIC)) {
            s = (float) (speed * 3.6);
        } else {
            s = (float) (speed * 2.24);
        }
        return s;
    }

    /**
     * Uses the given system, not the stored one; any value other than METRIC yields the mph
     * factor.
     */
    public float getUnitSystemFactor(UnitSystem unitSystem) {
        return (unitSystem.equals(UnitSystem.METRIC)
                ? 3.6f : 2.24f);
    }

    /**
     * Picks the km/h or mph label resource from the stored unit system.
     */
    public String getSpeedUnitString(Resources res) {

        String str;
        if (mPersistentUserSettings
                .getUnitSystem().equals(UnitSystem.METRIC)) {
            str = String.format(res.getString(R.string.triptrack_kmh));
        } else {
            str = String.format(res.getString(R.string.triptrack_mph));
        }
        return str;
    }

    public String getDistanceUnitString(Resources res) {
        String str;
        if (mPersistentUserSettings
                .getUnitSystem().equals(UnitSystem.METRIC)) {
            str = res.getString(R.string.triptrack_unit_km);
        } else {
            str = res.getString(R.string.triptrack_unit_miles);
        }
        return str;
    }

    @SuppressLint("DefaultLocale")
    public String getDistanceString(Resources res, Double distance, boolean decimal) {
        String str;
        if (decimal) {
            mNf.setMaximumFractionDigits(2);
            mNf.setMinimumFractionDigits(2);
        } else {
            mNf.setMaximumFractionDigits(0);
            mNf.setMinimumFractionDigits(0);
        }
        if (distance == null) {
            str = res.getString(R.string.triptrack_distance_unknown);
        } else {
            if (mPersistentUserSettings
                    .getUnitSystem().equals(UnitSystem.METRIC)) {
                // Under 500 m stays in meters; e.g. 1234 m with decimal becomes "1.23" in the km
                // template.
                if (distance < 500) {
                    str = String.format(res.getString(R.string.triptrack_m), mNf.format(distance));
                } else {
                    str = String.format(res.getString(R.string.triptrack_km), mNf.format(distance / 1000.0));
                }
            } else {
                // 804 m is about half a mile; below it 1.09 converts meters to yards, e.g. 500 m
                // gives 545 yards.
                if (distance < 804) {
                    // meters to yards
                    str = String.format(res.getString(R.string.triptrack_yards), mNf.format(distance * 1.09));
                } else {
                    // 1609.34 meters per mile, e.g. 2000 m with decimal gives "1.24".
                    str = String.format(res.getString(R.string.triptrack_miles), mNf.format(distance / 1609.34));
                }
            }
        }
        return str;
    }

    @SuppressLint("DefaultLocale")
    public String getLongDistanceStringNoUnit(Resources res, Double distance) {
        String str;
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
        // applyPattern exists only on DecimalFormat, so the number instance is cast to reach it.
        DecimalFormat decimalFormat = (DecimalFormat) formatter;
        decimalFormat.applyPattern("###,###.##");
        if (distance == null) {
            str = res.getString(R.string.triptrack_distance_unknown);
        } else {
            if (mPersistentUserSettings
                    .getUnitSystem().equals(UnitSystem.METRIC)) {
                str = decimalFormat.format(distance / 1000.0);
            } else {
                str = decimalFormat.format(distance / 1609.34);
            }
        }
        return str;
    }

    /**
     * Numeric form of the long distance; null maps to 0 instead of an unknown marker.
     */
    public float getLongDistanceValue(Double distance) {
        float fl;
        if (distance == null) {
            fl = 0.f;
        } else {
            if (mPersistentUserSettings
                    .getUnitSystem().equals(UnitSystem.METRIC)) {
                fl = (float) (distance / 1000.0);
            } else {
                fl = (float) (distance / 1609.34);
            }
        }
        return fl;
    }

    public boolean isKeepScreenOn() {
        return mPersistentUserSettings.isKeepScreenOn();
    }

    /**
     * Writes the store's current values through its own save routine.
     */
    public void saveSettings() {
        mPersistentUserSettings.save();
    }

    public String getUserToken() {
        return mPersistentUserSettings.getUserToken();
    }

    public void setUserToken(String userToken) {
        mPersistentUserSettings.setUserToken(userToken);
    }

    public Double getLastLat() {
        return mPersistentUserSettings.getLastLat();
    }

    public Double getLastLng() {
        return mPersistentUserSettings.getLastLng();
    }

    public Float getLastZoom() {
        return mPersistentUserSettings.getLastZoom();
    }

    public void setLastLat(Double lastLat) {
        mPersistentUserSettings.setLastLat(lastLat);
    }

    public void setLastLng(Double lastLng) {
        mPersistentUserSettings.setLastLng(lastLng);
    }

    public void setLastZoom(Float zoom) {
        mPersistentUserSettings.setLastZoom(zoom);
    }

    public int getLineWidthDip() {
        return mPersistentUserSettings.getLineWidthDip();
    }

    public int getLineColor() {
        return mPersistentUserSettings.getLineColor();
    }

    public UnitSystem getUnitSystem() {
        return mPersistentUserSettings.getUnitSystem();
    }

    public boolean getShowTraffic() {
        return mPersistentUserSettings.getShowTraffic();
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds and skips zero parts. Minutes and
     * seconds are padded to two digits, e.g. 3,725,000 ms gives 1 hour, "02" minutes and "05"
     * seconds. An input under one second gives an empty string, and duration must be non-null
     * since it is unboxed.
     */
    public String getDurationString(Resources res, Long duration) {

        // split milliseconds into days, hours, minutes and seconds
        int seconds = (int) (duration / 1000) % 60;
        // The divisors are int constants; 86,400,000 for a day still fits in an int, and the
        // division itself runs on long.
        int minutes = (int) ((duration / (1000 * 60)) % 60);
        int hours = (int) ((duration / (1000 * 60 * 60)) % 24);
        // The % 365 drops whole years, so 366 days shows as 1 day.
        int days = (int) ((duration / (1000 * 60 * 60 * 24)) % 365);
        // Days and hours have no zero padding, unlike minutes and seconds below.
        StringBuilder val = new StringBuilder("");
        if (days > 0) {
            val.append(String.valueOf(days)).append(res.getString(R.string.triptrack_short_days)).append(" ");
        }
        if (hours > 0) {
            val.append(String.valueOf(hours)).append(res.getString(R.string.triptrack_short_hours)).append(" ");
        }
        if (minutes > 0) {
            if (minutes < 10) {
                val.append("0");
            }
            val.append(String.valueOf(minutes)).append(res.getString(R.string.triptrack_short_mins)).append(" ");
        }
        if (seconds > 0) {
            if (seconds < 10) {
                val.append("0");
            }
            val.append(String.valueOf(seconds)).append(res.getString(R.string.triptrack_short_secs));
        }
        return val.toString();
    }

    public int getLocationAddressRefreshRate() {
        return mPersistentUserSettings.getLocationAddressRefreshRate();
    }

    public boolean isShowMyPosOnHistoryTrips() {
        return mPersistentUserSettings.isShowMyPosOnHistoryTrips();
    }

    public void setShowMyPosOnHistoryTrips(boolean val) {
        mPersistentUserSettings.setShowMyPosOnHistoryTrips(val);
    }

    public void setShowSlideToLog(boolean val) {
        mPersistentUserSettings.setShowSlideToLog(val);
    }

    public boolean isShowSlideToLog() {
        return mPersistentUserSettings.isShowSlideToLog();
    }

    public boolean isTemperatureMetric() {
        return mPersistentUserSettings.isTemperatureMetric();
    }

    public boolean isNotifSoundEnabled() {
        return mPersistentUserSettings.isNotifSoundEnabled();
    }

    public String getLastTripFilename() {
        return mPersistentUserSettings.getLastTripFilename();
    }

    public void setLastTripFilename(String lastTripFilename) {
        mPersistentUserSettings.setLastTripFilename(lastTripFilename);
    }

    public Integer getBTPolicy() {
        return mPersistentUserSettings.getBTPolicy();
    }

    public void setBTPolicy(int bluetoothPolicy) {
        mPersistentUserSettings.setBTPolicy(bluetoothPolicy);
    }

    public void setSkipAds(boolean skipAds) {
        mPersistentUserSettings.setSkipAds(skipAds);
    }

    public boolean isSkipAds() {
        return mPersistentUserSettings.isSkipAds();
    }

    public int getNbMaxImagesPerTrip() {
        return mPersistentUserSettings.getNbMaxImagesPerTrip();
    }

    public void setNbMaxImagesPerTrip(int nbMaxImagePerTrip) {
        mPersistentUserSettings.setNbMaxImagesPerTrip(nbMaxImagePerTrip);
    }

    public int getNbMaxTrips() {
        return mPersistentUserSettings.getNbMaxTrips();
    }

    public void setNbMaxTrips(Integer nbMaxTrips) {
        mPersistentUserSettings.setNbMaxTrips(nbMaxTrips);
    }

    /**
     * Left entirely to the store; nothing here depends on its order relative to load.
     */
    public void loadVersionSpecific() {
        mPersistentUserSettings.loadVersionSpecific();
    }

    public void load() {
        mPersistentUserSettings.load();
    }

    public TempUnit getTempUnit() {
        return mPersistentUserSettings.getTempUnit();
    }

    public boolean isMapAutoBearing() {
        return mPersistentUserSettings.isMapAutoBearing();
    }

    public void setMapAutoBearing(boolean val) {
        mPersistentUserSettings.setMapAutoBearing(val);
    }

    public boolean isMapViewTypeSatellite() {
        return mPersistentUserSettings.isMapViewTypeSatellite();
    }

    public void setMapViewTypeSatellite(boolean isSatelliteView) {
        mPersistentUserSettings.setMapViewTypeSatellite(isSatelliteView);
    }

    public boolean isBatterySaving() {
        return mPersistentUserSettings.isBatterySaving();
    }

    public void setBatterySaving(boolean batterySaving) {
        mPersistentUserSettings.setBatterySaving(batterySaving);
    }

    public void setForceUnlocked() {
        mPersistentUserSettings.setForceUnlocked();
    }

    public boolean isForceUnlocked() {
        return mPersistentUserSettings.isForceUnlock();
    }

    public boolean isAudioEnable() {
        return mPersistentUserSettings.isAudioEnabled();
    }

    public boolean isPlayTts() {
        return mPersistentUserSettings.isPlayTts();
    }

    public String getTtsLanguage() {
        return mPersistentUserSettings.getTtsLanguage();
    }

    /**
     * Passed through unchanged; any hours-to-ms conversion happens in the store.
     */
    public long getPauseEveryHoursInMs() {
        return mPersistentUserSettings.getPauseEveryHoursInMs();
    }

    public void setShowSpeedometer(boolean isShowSpeedometer) {
        mPersistentUserSettings.setShowSpeedometer(isShowSpeedometer);
    }

    public boolean isShowSpeedometer() {
        return mPersistentUserSettings.isShowSpeedometer();
    }

    public void setShowDurations(boolean isShowDurations) {
        mPersistentUserSettings.setShowDurations(isShowDurations);
    }

    public boolean isShowDurations() {
        return mPersistentUserSettings.isShowDurations();
    }

    public boolean isShowDistance() {
        return mPersistentUserSettings.isShowDistance();
    }

    public void setShowDistance(boolean isShowDistance) {
        mPersistentUserSettings.setShowDistance(isShowDistance);
    }

    public boolean isAutoPause() {
        return mPersistentUserSettings.isAutoPause();
    }

    public long getAutoPauseTimeout() {
        return mPersistentUserSettings.getAutoPauseTimeout();
    }

    /**
     * Stored threshold is in km/h or mph; 0.2778 and 0.447 are rounded m/s factors, e.g. 10 mph
     * gives 4.47 m/s.
     */
    public float getAutoResumeMinSpeedMperS() {
        float val = mPersistentUserSettings.getAutoResumeMinSpeed();
        float factor;
        if (mPersistentUserSettings.getUnitSystem().equals(UnitSystem.METRIC)) {
            factor = 0.2778f;
        } else {
            factor = 0.447f;
        }

        return val * factor;
    }

    public boolean isAutoResume() {
        return mPersistentUserSettings.isAutoResume();
    }

    public void setHighSampling(boolean highSampling) {
        mPersistentUserSettings.setHighSampling(highSampling);
    }

    public boolean isHighSampling() {
        return mPersistentUserSettings.isHighSampling();
    }

    public boolean isSpeedNotif() {
        return mPersistentUserSettings.isSpeedNotif();
    }

    public boolean isAutoWeather() {
        return mPersistentUserSettings.isAutoWeather();
    }

    public long getAutoWeatherTimeout() {
        return mPersistentUserSettings.getAutoWeatherTimeout();
    }

    public void setUnlockedWithCode(boolean val) {
        mPersistentUserSettings.setUnlockedWithCode( val);
    }

    public boolean isUnlockedWithCode() {
        return mPersistentUserSettings.isUnlockedWithCode();
    }

    public boolean isShowAddress() {
        return mPersistentUserSettings.isShowAddress();
    }

    public void setShowAddress(boolean showAddress) {
        mPersistentUserSettings.setShowAddress(showAddress);
    }

    public enum TempUnit {C,F}
    /**
     * Each constant carries an int code; all conversions here only test for METRIC, so US and UK
     * behave the same.
     */
    public enum UnitSystem {METRIC(0),US(1),UK(2);
        int mVal;
        UnitSystem(int val) {
            mVal = val;
        }
        /**
         * Package-private accessor for the numeric code given at construction.
         */
        int getVal() {
            return mVal;
        }
    }
}
