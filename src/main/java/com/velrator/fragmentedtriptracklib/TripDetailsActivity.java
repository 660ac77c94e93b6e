/*
 * Shows one trip, chosen by the "tripId" extra, on a details map fragment beside a trip-log
 * fragment. The menu offers images, stats, delete, edit, forward or reverse replay, share and KML
 * export. When the trip's points are not cached, the activity shows a progress bar and requests
 * them; the ALL_TRIPS_LOADED receiver then sets up the map and the logs and hides the bar.
 * setupMap is called from onCreate, onResume, that receiver and marker-selection changes. Once the
 * map fragment reports the trip as rendered, the log fragment is filled. Advanced stats computed
 * once are kept in mAdvancedStats and handed to later stats viewers.
 */
package com.velrator.fragmentedtriptracklib;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.AdvancedStatsAsyncTaskRes;
import com.velrator.fragmentedtriptracklib.constants.Direction;
import com.velrator.fragmentedtriptracklib.constants.IntentActions;
import com.velrator.fragmentedtriptracklib.customviews.TripStatsViewer;
import com.velrator.fragmentedtriptracklib.dialogfragments.DeleteOrGoProDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialogListener;
import com.velrator.fragmentedtriptracklib.dialogfragments.TripMetaDataEditorDialog;
import com.velrator.fragmentedtriptracklib.fragments.ShowDetailsMapFragment;
import com.velrator.fragmentedtriptracklib.fragments.TripLogsFragment;
import com.velrator.fragmentedtriptracklib.interfaces.AdvancedStatsResponse;
import com.velrator.fragmentedtriptracklib.interfaces.MapControlListener;
import com.velrator.fragmentedtriptracklib.interfaces.MapMarkerSelectionListener;
import com.velrator.fragmentedtriptracklib.interfaces.TripDetailsListener;
import com.velrator.fragmentedtriptracklib.interfaces.TripListener;
import com.velrator.fragmentedtriptracklib.interfaces.TripMapDetailsListener;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;

/**
 * Displays trip details
 */
public class TripDetailsActivity extends MapActivity
        implements TripListener,
                   MapMarkerSelectionListener,
                   SimpleDialogListener,
                   TripDetailsListener,
                   MapControlListener,
                   TripMapDetailsListener {
    /**
     * Null until a stats computation reports back; afterwards it is passed to each new
     * TripStatsViewer.
     */
    private AdvancedStatsAsyncTaskRes mAdvancedStats;
    /**
     * Optional launch action. Only "share" is acted on, and only when the trip's points are
     * already present in onCreate.
     */
    private String mExtraAction;

    /**
     * On each ALL_TRIPS_LOADED it rebuilds the map and logs when the map fragment exists, then
     * hides the progress bar.
     */
    private BroadcastReceiver mReceiverTripsLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velrator.triptracker.ALL_TRIPS_LOADED")) {
                ClientTripData ctd = mApp.getTripDataFromId(mTripId);

                if (mShowMapFragment != null) {
                    setupMap(ctd);
                    setTripLogs(TripDetailsActivity.this, ctd);
                }

                // force = true hides the bar even if this trip still has no points, so a fetch
                // that returned nothing does not leave it spinning.
                loadingIndication(true);
            }
        }
    };

    /**
     * Passes this activity to the trip data whenever the VIP list changes.
     */
    private BroadcastReceiver mReceiverVipListUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ClientTripData td = mApp.getTripDataFromId(mTripId);
            td.vipListUpdated(TripDetailsActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_details);
        Bundle bundle = getIntent().getExtras();
        // Assumes the launching intent has extras; a missing "tripId" reads as 0.
        mTripId = bundle.getInt("tripId");
        mExtraAction = bundle.getString("extraAction");

        // Get map fragments
        FragmentManager fm = getSupportFragmentManager();
        mShowMapFragment = (ShowDetailsMapFragment) fm.findFragmentById(R.id.fragment_map_trip_details);
        mTripLogsFragment = (TripLogsFragment) fm.findFragmentById(R.id.fragment_trip_logs);

        // Both receivers are registered before the null-trip check, so the finish path still
        // passes through onDestroy, which unregisters them.
        registerReceiver(mReceiverTripsLoaded, new IntentFilter("com.velrator.triptracker.ALL_TRIPS_LOADED"), IntentActions.IA_PERMISSION, null);
        registerReceiver(mReceiverVipListUpdated, new IntentFilter("com.velrator.triptracker.VIP_LIST_CHANGED"), IntentActions.IA_PERMISSION, null);

        // Check which trip is clicked or for which its details shall be displayed
        ClientTripData ctd = mApp.getTripDataFromId(mTripId);

        if (ctd == null) {
            Toast.makeText(this, "Unable to load such a trip", Toast.LENGTH_LONG).show();
            Log.e("triptrack", "Unable to load such a trip, id=" + mTripId);
            // finish does not end onCreate early; the else branch is skipped, so nothing below
            // touches the missing trip.
            finish();
        } else {
            // Without points the progress bar shows and the map is set up later by mReceiverTripsLoaded when
            // ALL_TRIPS_LOADED arrives. The "share" action is handled only when points are already
            // present.
            if (!ctd.hasPoints()) {
                // With force false and no points, this makes the progress bar visible.
                loadingIndication();
                // Fetch the trip point via the network
                fetchTripFullData(mTripId);
            } else {
                setupMap(ctd);
                if (mExtraAction != null) {
                    if ("share".equals(mExtraAction)) {
                        ctd.setContext(this);
                        ctd.shareBy(this);
                    }
                }
            }

            // Rebuilds the menu so that onCreateOptionsMenu can hide the images item for a trip
            // without posted images.
            if (ctd.getNbPostedImages() <= 0) {
                this.invalidateOptionsMenu();
            }

            // Whatever is the device model, display the map
            mSlidingPaneLayout = (SlidingPaneLayout) findViewById(R.id.slidingpanelayout);

            // The pane layout exists only in the phone layout, so its absence marks the device as
            // a tablet. When it is present, the stored device type is left unchanged.
            if (mSlidingPaneLayout == null) {
                mApp.setDeviceType(TripTrackApp.DeviceType.TABLET);
            }

            // The null case was switched to TABLET above, so mSlidingPaneLayout is non-null
            // whenever this branch runs.
            if (mApp.getDeviceType().equals(TripTrackApp.DeviceType.PHONE)) {
                mSlidingPaneLayout.openPane();
                mSlidingPaneLayout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
                    @Override
                    public void onPanelSlide(View view, float v) {

                    }

                    @Override
                    public void onPanelOpened(View view) {

                    }

                    @Override
                    public void onPanelClosed(View view) {

                    }
                });

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Heavy display resources are freed only when the trip still exists; after a delete it may
        // return null.
        ClientTripData ctd = mApp.getTripDataFromId(mTripId);
        if(ctd!=null) ctd.freeHeavyDisplayResources();
        unregisterReceiver(mReceiverTripsLoaded);
        unregisterReceiver(mReceiverVipListUpdated);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trip_details, menu);
        MenuItem item = menu.findItem(R.id.action_show_images);
        ClientTripData ctd = mApp.getTripDataFromId(mTripId);

        // Hides the images entry only when the count is exactly 0.
        if (ctd.getNbPostedImages() == 0) {
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When points are cached, setupMap also ran in onCreate, so the first start draws the map
        // twice; setupMap resets the lines first, so the drawings do not stack.
        ClientTripData ctd = mApp.getTripDataFromId(mTripId);

        if(ctd!=null && ctd.hasPoints()) {
            setupMap(ctd);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false when a replay item is blocked by the trip limit, so those clicks report not
        // handled even though a dialog or notification appears.
        boolean handled = false;
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_show_images) {
            TripImageGalleryActivity.open(this, mTripId);
            handled = true;
        } else if (id == R.id.action_info) {
            showGraphicalStats(mTripId, false);
            handled = true;
        } else if (id == R.id.action_delete) {
            Log.d("triptrack", "Click on delete from detailed view");
            SimpleDialog.doOpenSimpleDialog(this,
                                            DialogAction.DELETE_TRIP,
                                            R.string.trips_context_menu_delete,
                                            R.string.trips_context_menu_delete_dialog_msg,
                                            R.string.triptrack_yes,
                                            R.string.triptrack_no);
            handled = true;
        } else if (id == R.id.action_edit) {
            Log.d("triptrack", "Click on edit from detailed view");
            TripMetaDataEditorDialog.openTripMetaDataEditorDialog(this, mTripId, false);
            handled = true;
        } else if (id == R.id.action_view_stats) {
            Log.d("triptrack", "Click on view stats item");
            ClientTripData td = mApp.getTripDataFromId(mTripId);
            // The viewer receives the cached stats. Both success callbacks store the result. The
            // dialog error callback only dismisses the dialog, while the error callback without a
            // dialog stores the result.
            TripStatsViewer tsv = new TripStatsViewer(this, td, false, mAdvancedStats, new AdvancedStatsResponse() {
                @Override
                public void onStatsReady(Dialog dialog, AdvancedStatsAsyncTaskRes res) {
                    mAdvancedStats = res;
                }
                @Override
                public void onStatsReady(AdvancedStatsAsyncTaskRes res) {
                    mAdvancedStats = res;
                }

                @Override
                public void onStatsError(Dialog dialog, AdvancedStatsAsyncTaskRes res) {
                    dialog.dismiss();
                }

                @Override
                public void onStatsError(AdvancedStatsAsyncTaskRes res) {
                    mAdvancedStats = res;
                }
            });
            tsv.show();
            handled = true;
        } else if (id == R.id.action_replay_forward) {
            // At the trip limit, a limited app offers the delete-or-go-pro dialog and other builds
            // show a notification; in both cases no replay starts.
            if (mApp.isNbMaxTripsReached()) {
                if (mApp.isLimitedApp()) {
                    DeleteOrGoProDialog.doOpenDeleteOrGoProDialog(this);
                } else {
                    tooManyTripsNotification();
                }
            } else {
                // Start Replay
                Intent intent = new Intent(this, TripBoardActivity.class);
                intent.putExtra("mode", Mode.REPLAY.toString());
                intent.putExtra("dir", Direction.FORWARD.toString());
                intent.putExtra("tripId", mTripId);
                startActivity(intent);
                handled = true;
            }
        } else if (id == R.id.action_replay_reverse) {
            if (mApp.isNbMaxTripsReached()) {
                if (mApp.isLimitedApp()) {
                    DeleteOrGoProDialog.doOpenDeleteOrGoProDialog(this);
                } else {
                    tooManyTripsNotification();
                }
            } else {
                // Start Replay
                Intent intent = new Intent(this, TripBoardActivity.class);
                intent.putExtra("mode", Mode.REPLAY.toString());
                intent.putExtra("dir", Direction.REVERSE.toString());
                intent.putExtra("tripId", mTripId);
                startActivity(intent);
                handled = true;
            }
        } else if(id == R.id.action_share_with) {
            ClientTripData td = mApp.getTripDataFromId(mTripId);
            td.shareBy(this);
            handled = true;
        } else if(id == R.id.action_export_kml) {
            exportToKml(mTripId);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public Integer getTripId() {
        return mTripId;
    }

    @Override
    void tripIsBeingCreated() {
        return; // Do nothing since a trip can't be created in that context.
    }

    @Override
    void reloadLocalTrip() {
        return; // Nothing to do in that context.
    }

    private void loadingIndication() {
        loadingIndication(false);
    }

    /**
     * Hides the bar when force is true or the trip has points; otherwise it shows the bar. For
     * example, force false with no points makes it VISIBLE. Any exception, such as a missing view
     * in this layout, is logged and ignored.
     */
    private void loadingIndication(Boolean force) {
        try {
            ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
            if (force || mApp.getTripDataFromId(mTripId).hasPoints()) {
                pb.setVisibility(View.GONE);
            } else {
                pb.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.i("triptrack", "Cannot find loading progress bar in that screen.");
        }
    }


    @Override
    public void onMapMarkerSelectionChanged() {
        // Markers are refreshed first, then the whole trip is set up again on the map.
        mShowMapFragment.refreshMarkers();
        setupMap(mApp.getTripDataFromId(mTripId));
    }

    /**
     * Called once the trip is drawn; it builds the trip log first, because the history and chart
     * updates that follow read from it.
     */
    @Override
    public void onTripRenderedOnMap(ClientTripData ctd) {
        ctd.buildTripLog(this);
        mTripLogsFragment.updateHistoryData(ctd);
        mTripLogsFragment.setChartData(ctd);
    }

    @Override
    public void onPositive(DialogFragment dialog, DialogAction dialogAction) {
        // After the delete, finish runs, and onDestroy copes with the trip no longer existing.
        if (dialogAction.equals(DialogAction.DELETE_TRIP)) {
            deleteTrip(mApp.getTripDataFromId(mTripId));
            finish();
        } else {
            super.onPositive(dialog, dialogAction);
        }
    }

    /**
     * Clears old lines before setting the id and drawing, then syncs the distance meter to the
     * drawn trip.
     */
    private void setupMap(ClientTripData ctd) {
            mShowMapFragment.resetMapLines();
            mShowMapFragment.setTripId(ctd.getId());
            mShowMapFragment.setCurrentTripDataToMap(ctd);
            mShowMapFragment.syncDistanceMeter(ctd);
    }

    @Override
    public void centerMapTo(Double lat, Double lng) {
        // On a phone whose pane is closed, the pane is opened before the camera moves.
        if(mApp.getDeviceType().equals(TripTrackApp.DeviceType.PHONE) && mSlidingPaneLayout != null && !mSlidingPaneLayout.isOpen()) {
            mSlidingPaneLayout.openPane();
        }

        mShowMapFragment.moveCamera(lat, lng);
    }

    @Override
    public void onAddressClick() {
        TripMetaDataEditorDialog.openTripMetaDataEditorDialog(this, mTripId, false);
    }
}
