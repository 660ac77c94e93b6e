/*
 * Turns a trip, its state and the user's unit settings into the formatted strings the widget
 * layouts display. All formatting happens once, in the constructor, and the getters then return
 * fixed text. Any value the trip cannot supply stays null, and MyWidgetProvider relies on those
 * nulls to choose what to show.
 */
package com.velrator.fragmentedtriptracklib.widgets;

import android.content.Context;
import android.content.res.Resources;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp.State;
import com.velrator.fragmentedtriptracklib.app.settings.UserSettings;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.triptrackercommon.common.TripPoint;

public class WidgetConf {

    private TripTrackApp.State mState;
    /**
     * Boxed so that an absent trip leaves it null; MyWidgetProvider checks for null before putting
     * it into an int extra.
     */
    private Integer mTripId;
    private String mShareCode;
    private String mSpeedString;
    private String mSpeedUnitString;
    private String mStateString;
    private String mDistanceString;
    private String mStartString;
    private String mDurationString;
    /**
     * Set only when the trip has a last location. MyWidgetProvider treats null here as the sign to
     * show the no-trip view.
     */
    private String mTripNameString;
    
    public WidgetConf(Context c, State state, UserSettings userSettings, ClientTripData td) {
        
        Resources r= c.getResources();
        
        if (td!=null)
        {
            // Speed, duration and name need the last point, and a trip without one keeps them
            // null. Distance, start, id and share code below are still filled in.
            if (td.getLastLocation()!=null)
            {
                TripPoint tp0= td.getFirstLocation();
                TripPoint tp1= td.getLastLocation();
                
                Float sp= tp1.getSpeed();
                String ss= userSettings.getSpeedString(sp, true);
                setSpeedString(ss);
                
                // Duration is the time between the first and last point. For example, a first
                // point at 1000 and a last point at 61000 give 60000, which the user settings then
                // format.
                Long dt= tp1.getTime()-tp0.getTime();
                setDurationString(userSettings.getDurationString(r, dt));
                
                setTripNameString(td.getTripName());
            }
            
            if (td.getDistance()!=null)
            {
                String ds= userSettings.getDistanceString(r, td.getDistance(), true);
                setDistanceString(ds);
            }
            
            setStartString(td.getFormatedDateTimeStart(c, R.string.triptrack_short_date_time));
            setTripId(td.getId());
            setShareCode(td.getShareCode());
        }
        
        // State and speed unit are set even without a trip, so the unit label never depends on
        // trip data.
        setState(state);
        setSpeedUnitString(userSettings.getSpeedUnitString(r));
        
        setStateString(buildStateString(c, state));
    }

    public TripTrackApp.State getState() {
        return mState;
    }

    public void setState(TripTrackApp.State state) {
        this.mState = state;
    }
    
    public String getSpeedString() {
        return mSpeedString;
    }

    public void setSpeedString(String speed) {
        this.mSpeedString = speed;
    }

    public String getSpeedUnitString() {
        return mSpeedUnitString;
    }

    public void setSpeedUnitString(String speedUnitString) {
        this.mSpeedUnitString = speedUnitString;
    }

    
    public void setStateString(String stateString) {
        this.mStateString = stateString;
    }

    public String getStateString() {
        return mStateString;
    }
    
    /**
     * Maps each known state to its label resource. Zero marks "no match" because valid Android
     * resource ids are never 0, so a null or unlisted state returns null.
     */
    public String buildStateString(Context c, State state) {

        int resId= 0;
        if (State.TRACKING.equals(state)) resId= R.string.triptrack_widget_appstate_tracking;
        else if (State.PAUSED.equals(state)) resId= R.string.triptrack_widget_appstate_paused;
        else if (State.STOPPED.equals(state)) resId= R.string.triptrack_widget_appstate_stopped;
        
        return resId!=0?c.getString(resId):null;
    }

    public String getDistanceString() {
        return mDistanceString;
    }

    public void setDistanceString(String mDistanceString) {
        this.mDistanceString = mDistanceString;
    }

    public void setStartString(String startString) {
        this.mStartString = startString;
    }

    public String getStartString() {
        return mStartString;
    }

    public String getDurationString() {
        return mDurationString;
    }

    public void setDurationString(String mDurationString) {
        this.mDurationString = mDurationString;
    }

    public String getTripNameString() {
        return mTripNameString;
    }

    public void setTripNameString(String tripNameString) {
        this.mTripNameString = tripNameString;
    }

    public Integer getTripId() {
        return mTripId;
    }

    public void setTripId(Integer mTripId) {
        this.mTripId = mTripId;
    }

    public String getShareCode() {
        return mShareCode;
    }

    public void setShareCode(String mShareCode) {
        this.mShareCode = mShareCode;
    }

}
