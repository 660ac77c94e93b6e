/*
 * Shows a trip's log events either as a RecyclerView list or as a chart held by a nested
 * TripChartStatsFragment, switched by a radio group. The trip comes from getTrip: the app's
 * current trip while tracking or paused, otherwise the trip whose id the host activity supplies.
 * onCreateView finds the views; onActivityCreated then adds the chart fragment, registers a
 * preference listener (removed in onDestroy), binds the list and sets the started/not-started
 * panels. Host and tracking callbacks rebind or refresh the adapter and panels, while row clicks
 * open an inbox message, open an image gallery or center the host's map on the event's point.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.velrator.fragmentedtriptracklib.OnLogItemClickListener;
import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TripImageGalleryActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.app.settings.UserSettings;
import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherData;
import com.velrator.fragmentedtriptracklib.customviews.RecyclerTripLogListAdapter;
import com.velrator.fragmentedtriptracklib.dialogfragments.InboxMessageViewerDialog;
import com.velrator.fragmentedtriptracklib.interfaces.LiveTripListener;
import com.velrator.fragmentedtriptracklib.interfaces.MapControlListener;
import com.velrator.fragmentedtriptracklib.interfaces.TripDetailsListener;
import com.velrator.fragmentedtriptracklib.trip.ClientImageUploadResponse;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;
import com.velrator.fragmentedtriptracklib.triplog.TripLogEvent;
import com.velrator.triptrackercommon.common.InboxMessage;

import java.util.ArrayList;
import java.util.Date;

/**
 * Row clicks arrive through OnLogItemClickListener with an adapter position, and live tracking
 * updates arrive through LiveTripListener.
 */
public class TripLogsFragment extends TripTrackerFragment implements OnLogItemClickListener, LiveTripListener {

    /**
     * EVENT_LIST shows the recycler and hides the chart holder; CHART does the opposite.
     */
    public enum LogDisplayMode {
        EVENT_LIST, CHART
    }

    /**
     * Looked up by container id in onCreateView; stays null on a first creation until
     * addNestedFragments creates it, so chart calls need onActivityCreated to have run.
     */
    private TripChartStatsFragment mTripChartStatsFragment;

    /**
     * Set in onActivityCreated; until then isLive returns false.
     */
    private TripTrackApp mApp;

    /**
     * Holds the same list instance as trip.getTripLogEvents(); buildLogList compares by reference
     * to decide whether to rebind, and click positions index into it.
     */
    private ArrayList<TripLogEvent> mLogEvents;
    private RecyclerView mListView;
    private RecyclerTripLogListAdapter mAdapter;
    private LinearLayout mChartHolder;
    private RelativeLayout mLayoutStarted;
    private LinearLayout mLayoutNotStarted;


    /**
     * Kept so addNestedFragments can reapply the chosen mode once views exist.
     */
    private LogDisplayMode mLogDisplayMode = LogDisplayMode.EVENT_LIST;

    public TripLogsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View parentView = inflater.inflate(R.layout.fragment_trip_recycler_logs, container, false);
        mLayoutStarted = (RelativeLayout) parentView.findViewById(R.id.tripStartedLayout);
        mLayoutNotStarted = (LinearLayout) parentView.findViewById(R.id.tripNotStartedLayout);
        mChartHolder = (LinearLayout) parentView.findViewById(R.id.chart_holder);
        // Finds any chart fragment the child manager already holds, so addNestedFragments only
        // creates one when this is null.
        mTripChartStatsFragment = (TripChartStatsFragment) getChildFragmentManager().findFragmentById(R.id.chart_holder);
        RadioGroup radioGroup = (RadioGroup) parentView.findViewById(R.id.radioSelectViewType);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if (checkedId == R.id.radioEventListType) {
                    setLogDisplayMode(LogDisplayMode.EVENT_LIST);
                }
                else if (checkedId == R.id.radioChartType) {
                    // Chart data is pushed just before the chart is shown, so it reflects the trip
                    // at the moment of switching.
                    mTripChartStatsFragment.setData(getTrip(), isLive());
                    setLogDisplayMode(LogDisplayMode.CHART);
                }
            }
        });
        return parentView;
    }

    /**
     * Creates and attaches the chart fragment only when none exists, committing the transaction
     * only if something changed, then reapplies the stored display mode.
     */
    private void addNestedFragments()
    {
        int changes = 0;
        FragmentTransaction transaction;
        transaction = getChildFragmentManager().beginTransaction();
        if (mTripChartStatsFragment == null) {
            mTripChartStatsFragment = new TripChartStatsFragment();
            transaction.replace(R.id.chart_holder, mTripChartStatsFragment);
            changes += 1;
        }
        if (changes > 0) {
            transaction.commit();
        }
        // mListView is usually still null here because buildLogList runs afterwards;
        // setLogDisplayMode skips null views.
        setLogDisplayMode(mLogDisplayMode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Must come before getTrip and buildLogList, which read mApp through isLive.
        mApp = (TripTrackApp)getActivity().getApplicationContext();
        addNestedFragments();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApp);
        // The listener is a field so the very instance registered here is the one unregistered in
        // onDestroy; SharedPreferences keeps listeners only weakly, so the field also keeps it
        // alive.
        preferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        ClientTripData trip = getTrip();
        if (trip != null) {
            buildLogList(trip);
        }
        // Runs even when the trip is null, so the not-started layout is shown in that case.
        syncPanelForTrip();
    }

    /**
     * Calls getView(), so it needs onCreateView to have run. Example: first call with a trip whose
     * list is L binds a new adapter and returns true; a second call with the same L returns true
     * without rebinding; a null trip with no adapter yet returns false.
     */
    private boolean buildLogList(ClientTripData trip) {
        boolean hasAdapter = false;
        // The adapter is bound when the trip's event hasAdapter differs from the bound one. Other calls
        // only report whether an adapter exists. True means callers may call notifyDataSetChanged
        // on mAdapter.
        if (trip != null && mLogEvents != trip.getTripLogEvents()) {
            mLogEvents = trip.getTripLogEvents();
            mAdapter = new RecyclerTripLogListAdapter(getActivity(), mLogEvents, this);
            mListView = (RecyclerView) getView().findViewById(R.id.tripLogRecyclerView);
            mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            hasAdapter = true;
        }
        else {
            hasAdapter = (mAdapter != null);
        }
        return hasAdapter;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApp);
        preferences.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    /**
     * Stores the mode first so a later call to addNestedFragments reapplies it; null checks let it
     * run before the list is bound.
     */
    private void setLogDisplayMode(LogDisplayMode logDisplay) {
        mLogDisplayMode = logDisplay;
        if (mLogDisplayMode.equals(LogDisplayMode.EVENT_LIST)) {
            if (mListView != null) {
                mListView.setVisibility(View.VISIBLE);
            }
            if (mChartHolder != null) {
                mChartHolder.setVisibility(View.GONE);
            }
        }
        else if (mLogDisplayMode.equals(LogDisplayMode.CHART)) {
            if (mListView != null) {
                mListView.setVisibility(View.GONE);
            }
            if (mChartHolder != null) {
                mChartHolder.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Synchronize UI with trip data for the top panel only
     * @param trip the current trip
     */
    private void syncHeaderData(ClientTripData trip, boolean bLive) {
        if (mLayoutStarted != null) {
            mLayoutStarted.setVisibility(View.VISIBLE);
        }
        if (mLayoutNotStarted != null) {
            mLayoutNotStarted.setVisibility(View.GONE);
        }
    }

   /**
    * Needs the chart fragment, so it may only be called after onActivityCreated.
    */
   public  void setChartData(ClientTripData trip) {
       mTripChartStatsFragment.setData(trip, isLive());
   }

    /**
     * Display the list of events (And initialize it if needed)
     * @param trip the trip
     */
    private void initListView(ClientTripData trip) {
        try {
            View view = getView();
            Activity activity = getActivity();
            if (activity != null && view != null && trip != null && trip.hasLogs()) {
                mLogEvents = trip.getTripLogEvents();
                mAdapter = new RecyclerTripLogListAdapter(getActivity(), mLogEvents, this);
                mListView = (RecyclerView) view.findViewById(R.id.tripLogRecyclerView);
                // Set the layout manager to your recyclerview
                mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
                mListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("triptrack", "TripLogsFragment.displayListView crash:" + e.getMessage());
        }
    }

    /**
     * UI Refresh
     * @param trip the current trip
     */
    public void setTripLogData(ClientTripData trip, boolean bLive) {
        // syncHeaderData runs after this, so the started layout ends up visible even when getTrip
        // returned null.
        syncPanelForTrip();
        syncHeaderData(trip, bLive);
        initListView(trip);
    }

    /**
     * Update UI display with live trip data
     * @param trip the trip
     */
    public void updateLiveData(ClientTripData trip) {
        syncHeaderData(trip, true);
    }

    /**
     * Update UI display with history trip data
     * @param trip the trip
     */
    public void updateHistoryData(ClientTripData trip) {
        syncHeaderData(trip, false);
    }

    /**
     * The unit is only logged; the getActivity check keeps refreshAll from reaching getTrip, which
     * casts the host activity, while detached.
     */
    private void setSpeedUnit(UserSettings.UnitSystem unitSystem)
    {
        Log.d("triptrack", "Changing unit to " + unitSystem.toString());
        if (getActivity() != null) {
            refreshAll();
        }
    }

    private void setTempUnit(UserSettings.TempUnit tempUnit)
    {
        Log.d("triptrack", "Changing unit to " + tempUnit.toString());
        if (getActivity() != null) {
            refreshAll();
        }
    }

    /**
     * Redraws adapter rows and rebuilds the chart; resetAll runs before setData so the chart
     * starts from a cleared state.
     */
    private void refreshAll() {
        ClientTripData trip = getTrip();
        if (trip != null) {
            final boolean live = isLive();
            syncHeaderData(trip, live);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mTripChartStatsFragment.resetAll();
            mTripChartStatsFragment.setData(trip, live);
        }
    }

    /**
     * Live means the app state is TRACKING or PAUSED; any other state, or a null mApp, counts as
     * history.
     */
    private boolean isLive() {
        return mApp != null && (mApp.getAppState().equals(TripTrackApp.State.TRACKING) || mApp.getAppState().equals(TripTrackApp.State.PAUSED));
    }


    
    /**
     * Only inbox-message and image-posted events act; other types are ignored. An inbox event
     * opens the message dialog when its object is non-null, and an image event opens the gallery
     * with the trip id and the upload URL.
     */
    private void openMessageDetails(int position)  {
        TripLogEvent eventClicked = mLogEvents.get(position);
        if (eventClicked.getType().equals(TripLogEvent.Type.LOG_INBOX_MESSAGE_RECEIVED)) {
            InboxMessage msg = (InboxMessage) eventClicked.getObject();
            if (msg != null) {
                InboxMessageViewerDialog.doOpenInboxMessageViewerDialog(getActivity(), msg);
            }
        }
        else if (eventClicked.getType().equals(TripLogEvent.Type.LOG_TRIP_IMAGE_POSTED)) {
            ClientTripData trip = getTrip();
            ClientImageUploadResponse response = (ClientImageUploadResponse) eventClicked.getObject();
            TripImageGalleryActivity.open(getActivity(), trip.getId(), response.getUrl());
        }
    }

    /**
     * Callers notify the adapter only when this returns true, meaning an adapter exists.
     */
    private boolean ensureList() {
        return buildLogList(getTrip());
    }


    /**
     * Example: in state TRACKING the app's current trip is returned; otherwise the id from the
     * host activity is looked up. The result can be null, so callers check it.
     */
    private ClientTripData getTrip() {
        ClientTripData trip;
        if (isLive()) {
           trip = mApp.getTripData();
        }
        else {
            TripDetailsListener tripDetailsListener = (TripDetailsListener) getActivity();
            trip = mApp.getTripDataFromId(tripDetailsListener.getTripId());
        }
        return trip;
    }

    /**
     * If the trip now holds a different event list, buildLogList rebinds first; in both cases the
     * adapter is then notified.
     */
    public void inboxChanged() {
        if (ensureList()) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same flow as inboxChanged.
     */
    public void logChanged() {
        if (ensureList()) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void headerChange() {
        syncHeaderData(getTrip(), isLive());
    }

    public void panelClosed() {
        Log.d("triptrack", "Panel is closed");
        // Only closing resyncs the panels; opening just logs.
        syncPanelForTrip();
    }

    public void panelOpened() {
        Log.d("triptrack", "Panel is opened");
    }

    /**
     * Unlike syncHeaderData there are no null checks, so this needs onCreateView to have run.
     */
    private void syncPanelForTrip() {
        ClientTripData trip = getTrip();

        if (trip == null) {
            mLayoutStarted.setVisibility(View.GONE);
            mLayoutNotStarted.setVisibility(View.VISIBLE);
        }
        else {
            mLayoutStarted.setVisibility(View.VISIBLE);
            mLayoutNotStarted.setVisibility(View.GONE);
        }
    }

    /**
     * syncPanelForTrip runs last, so a null trip ends with the not-started layout visible.
     */
    public void tripChanged() {
        syncHeaderData(getTrip(), isLive());
        syncPanelForTrip();
    }

    /**
     * Settings are reloaded for every key before dispatch; the map and screen keys need nothing
     * here, the two unit keys trigger a full refresh, and other keys only cause the reload.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            mApp.loadSettings();
            if ("showTraffic".equals(key) || "strokeWidth".equals(key) || "strokeColor".equals(key) || "keepScreenOn".equals(key)) {
                // Nothing to do
            }
            else if ("unitSystem".equals(key)) {
                setSpeedUnit(mApp.getUserSettings().getUnitSystem());
            }
            else if ("tempUnit".equals(key)) {
                setTempUnit(mApp.getUserSettings().getTempUnit());
            }
        }
    };

    /**
     * Type and picture clicks share openMessageDetails, while a body click centers the map.
     */
    @Override
    public void onEventTypeViewClicked(int position) {
        openMessageDetails(position);
    }

    @Override
    public void onPictureViewClicked(int position) {
        openMessageDetails(position);
    }

    @Override
    public void onEventBodyClicked(int position) {
        gotoEventLocation(position);
    }


    /**
     * Event is clicked
     * @param position the position of the event in the list
     */
    private void gotoEventLocation(int position) {
        TripLogEvent event = mLogEvents.get(position);
        ClientTripData trip = getTrip();
        if (trip != null && event != null) {
            // From the time get closest point
            // Display on the map the wanted event
            ClientTripPoint point = trip.findClosestPointToFromTime(event.getDate().getTime());
            if (point != null) {
                MapControlListener mapControlListener = (MapControlListener) getActivity();
                mapControlListener.centerMapTo(point.getLat(), point.getLng());
            }
        }
    }

    @Override
    public void notifyNewTripPoint(ClientTripPoint newPoint) {
        // Reads the app's current trip directly rather than through getTrip.
        ClientTripData trip = mApp.getTripData();
        // we rebuild the header because the point arrived
        headerChange();
        // the isFastestPoint is only refreshed when the new point is the fastest one
        boolean isFastestPoint = false;
        // Only a new point that is the fastest one refreshes the isFastestPoint. For example, with 10 points
        // the isFastestPoint refreshes only when the fastest index is 9.
        if (trip.getFastedPointIdx() == (trip.getNbPoints() - 1)) {
            isFastestPoint = true;
        }
        // The && short-circuits, so the list is checked and notified only when the new point is
        // the fastest.
        if (isFastestPoint && ensureList()) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This and the following LiveTripListener callbacks have no effect here.
     */
    @Override
    public void notifyNewWeatherPoint(WeatherData data) {

    }

    @Override
    public void showBatterySaving(boolean show) {

    }

    @Override
    public void showSatelliteView(boolean show) {
    }

    @Override
    public void notifNewPostalAddress(String address, Date date) {
    }

    @Override
    public void showAddress(boolean show) {

    }

    @Override
    public void weatherBeingRequested() {
    }
}
