/*
 * Abstract base activity for a trip-list screen that shows a text or a thumbnail list fragment and
 * keeps it in step with trip broadcasts. The receiver is registered in onCreate and unregistered
 * in onDestroy. It removes deleted trips, refreshes changed or loaded trips, and flags added trips
 * for a full rebuild in onResume. Multi-selection actions share mSelection, mPendingTripData and
 * mMultiMode. Stats run one async task per trip, loading points first where a trip has none, and a
 * category change broadcasts one metadata update per changed trip. The receiver then drains
 * mPendingTripData as each pending trip's load broadcast arrives.
 */
package com.velrator.fragmentedtriptracklib;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.AdvancedStatsAsyncTask;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.AdvancedStatsAsyncTaskReq;
import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.AdvancedStatsAsyncTaskRes;
import com.velrator.fragmentedtriptracklib.constants.IntentActions;
import com.velrator.fragmentedtriptracklib.customviews.StatsProgressDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.CustomMultipleStatsResponseDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialogListener;
import com.velrator.fragmentedtriptracklib.dialogfragments.SingleCategorySelectorDialog;
import com.velrator.fragmentedtriptracklib.fragments.TripTextListFragment;
import com.velrator.fragmentedtriptracklib.fragments.TripThumbnailListFragment;
import com.velrator.fragmentedtriptracklib.interfaces.AdvancedStatsResponse;
import com.velrator.fragmentedtriptracklib.interfaces.OnSingleCategorySelected;
import com.velrator.fragmentedtriptracklib.interfaces.TripListListener;
import com.velrator.fragmentedtriptracklib.interfaces.TripSearchControlInterface;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

import java.util.TreeMap;
import java.util.Vector;

public abstract class TripListActivity extends TriptrackActivity implements TripListListener,
        SimpleDialogListener, OnSingleCategorySelected {

    /**
     * Set only by IA_TRIP_ADDED and cleared in onResume, so several additions while paused cause
     * one rebuild.
     */
    protected boolean mFullRefreshRequired; // set via broadcast receivers
    /**
     * Created anew for each multi-stats request and dismissed once mExpectedStatsResponses reaches
     * zero.
     */
    private StatsProgressDialog mStatsLoading;
    /**
     * Collects only successful stats results; failed trips are counted but not stored.
     */
    protected Vector<AdvancedStatsAsyncTaskRes> mSelectedTripsStats;
    /**
     * Countdown of outstanding stats callbacks. It starts at the selection size and drops on
     * success and on error alike, so the summary opens exactly when every trip has answered.
     */
    private int mExpectedStatsResponses;
    /**
     * IDs of trips waiting for a load broadcast. Null means nothing is pending, which lets
     * ALL_TRIPS_LOADED refresh the text list for every ID instead.
     */
    protected Vector<Integer> mPendingTripData;
    /**
     * Tells the receiver what to do with a pending trip once it loads: compute stats, or refresh
     * its list row.
     */
    private int mMultiMode;
    private static final int MODE_MULTI_NONE = 0;
    private static final int MODE_MULTI_STATS = 1;
    private static final int MODE_MULTI_CATEGORY = 2;
    protected TripThumbnailListFragment mListThumbnailFragment;
    /**
     * Trips chosen for a multi delete or category change, kept between opening the dialog and
     * handling its answer.
     */
    private Vector<ClientTripData> mSelection;
    protected TripTextListFragment mListTextFragment;

    private BroadcastReceiver mListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The text fragment takes priority; the thumbnail fragment is updated only when no
            // text fragment exists.
            if (intent.getAction().equals("com.velrator.triptracker.IA_TRIPS_DELETED")) { // the bundle contains the IDs of the deleted trips
                Bundle b = intent.getExtras();
                if (b != null) {
                    int[] tripIds = b.getIntArray("tripIds");
                    if (mListTextFragment != null) {
                        mListTextFragment.removeTrips(tripIds);
                    } else
                    if (mListThumbnailFragment != null) {
                        mListThumbnailFragment.removeTrips(tripIds);
                    }
                    // Runs even when neither fragment exists, as long as the broadcast carried
                    // extras.
                    updateTripCounter();
                }
            } else if (intent.getAction().equals("com.velrator.triptracker.ALL_TRIPS_LOADED")) {
                // With no multi action pending, every loaded ID refreshes its row in the text
                // list.
                if (mListTextFragment != null && mPendingTripData == null) {
                    Bundle b = intent.getExtras();
                    if (b != null) {
                        int[] tripIds = b.getIntArray("tripIds");
                        for (int i = 0; i < tripIds.length; i++) {
                            mListTextFragment.updateList(tripIds[i]);
                        }
                    }
                }
                if (mPendingTripData != null) {
                    Bundle b = intent.getExtras();
                    if (b != null) {
                        int[] tripIds = b.getIntArray("tripIds");
                        // Only the first ID in the broadcast is matched against the pending set.
                        if (tripIds.length > 0) {
                            Integer tripId = tripIds[0];
                            if (mPendingTripData.contains(tripId)) {
                                if (mMultiMode == MODE_MULTI_STATS) {
                                    processStatsFor(mApp.getTripDataFromId(tripId));
                                } else
                                if (mMultiMode == MODE_MULTI_CATEGORY) {
                                    mListTextFragment.updateList(tripId);
                                }
                                // tripId is an Integer, so this resolves to remove(Object) and
                                // drops that ID; with an int it would remove the element at that
                                // position instead.
                                mPendingTripData.remove(tripId);
                                // Example: pending [5, 9]. The load of 5 leaves [9]; the load of 9
                                // empties it, so the multi action ends and its state is reset.
                                if (mPendingTripData.size() == 0) {
                                    mPendingTripData = null;
                                    mSelection = null;
                                    mMultiMode = MODE_MULTI_NONE;
                                }
                            }
                        }
                    }
                }
            } else if (intent.getAction().equals("com.velrator.triptracker.IA_TRIP_CHANGED")) {
                Integer tripId = intent.getExtras().getInt("tripId");
                if (mListTextFragment != null) {
                    mListTextFragment.updateList(tripId);
                }
            } else if (intent.getAction().equals("com.velrator.triptracker.IA_TRIP_ADDED")) {
                // a trip has been added - the list is rebuilt on the next resume
                mFullRefreshRequired = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceivers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // if any receiver has indicated a full refresh is required then do a full refresh.
        if (mFullRefreshRequired) {
            mFullRefreshRequired = false;
            if (mListTextFragment != null) {
                mListTextFragment.rebuildList();
                mListTextFragment.updateList();
            } else
            if (mListThumbnailFragment != null) {
                mListThumbnailFragment.rebuildList();
                mListThumbnailFragment.updateList();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Only the date, distance and average-speed items get their check mark from the text
        // fragment's current sort type.
        menu.findItem(R.id.action_sortby_date).setChecked(mListTextFragment.getSortType().equals(TripTextListFragment.SortType.DATE));
        menu.findItem(R.id.action_sortby_distance).setChecked(mListTextFragment.getSortType().equals(TripTextListFragment.SortType.DISTANCE));
        menu.findItem(R.id.action_sortby_speed).setChecked(mListTextFragment.getSortType().equals(TripTextListFragment.SortType.AV_SPEED));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean r;
        int i = item.getItemId();
        // Assumes the concrete subclass implements TripSearchControlInterface; otherwise this cast
        // throws ClassCastException.
        if (i == R.id.action_search) {
            TripSearchControlInterface tsci = (TripSearchControlInterface)this;
            tsci.showSearchPanel();
            r = true;
        } else if (i == R.id.action_sortby_date) {
            // While the app is still caching trips, sorting is refused with a toast and the check
            // mark stays as it was. The item still counts as handled.
            if (mApp.isCaching()) {
                Toast.makeText(this, R.string.triptrack_loading_trips, Toast.LENGTH_SHORT).show();
            } else {
                trigerSortBy(TripTextListFragment.SortType.DATE);
                item.setChecked(true);
            }
            r = true;
        } else if (i == R.id.action_sortby_distance) {
            if (mApp.isCaching()) {
                Toast.makeText(this, R.string.triptrack_loading_trips, Toast.LENGTH_SHORT).show();
            } else {
                trigerSortBy(TripTextListFragment.SortType.DISTANCE);
                item.setChecked(true);
            }
            r = true;
        } else if (i == R.id.action_sortby_speed) {
            if (mApp.isCaching()) {
                Toast.makeText(this, R.string.triptrack_loading_trips, Toast.LENGTH_SHORT).show();
            } else {
                trigerSortBy(TripTextListFragment.SortType.AV_SPEED);
                item.setChecked(true);
            }
            r = true;
        } else if (i == R.id.action_sortby_duration) {
            if (mApp.isCaching()) {
                Toast.makeText(this, R.string.triptrack_loading_trips, Toast.LENGTH_SHORT).show();
            } else {
                trigerSortBy(TripTextListFragment.SortType.DURATION);
                item.setChecked(true);
            }
            r = true;
        } else if (i == R.id.action_sortby_nbImages) {
            if (mApp.isCaching()) {
                Toast.makeText(this, R.string.triptrack_loading_trips, Toast.LENGTH_SHORT).show();
            } else {
                trigerSortBy(TripTextListFragment.SortType.NB_IMAGES);
                item.setChecked(true);
            }
            r = true;
        } else {
            // other items are handled by the parent
            r = super.onOptionsItemSelected(item);
        }
        return r;
    }

    @Override
    public void onTripSelected(ClientTripData td) {
        Toast.makeText(this, getString(R.string.triptrack_trip_selected, td.getTripName()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public TreeMap<Integer, ClientTripData> getTrips() {
        return mApp.getTrips();
    }

    @Override
    public void fetchTrips() {
        // Fire-and-forget request; this method does not wait for or receive any reply.
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.FETCH_TRIPS");
        sendBroadcast(i);
    }

    @Override
    public void showTrip(ClientTripData td) {
        // Only the trip ID is passed, so the details screen must look the trip up itself.
        Intent intent = new Intent(this, TripDetailsActivity.class);
        intent.putExtra("tripId", td.getId());
        startActivity(intent);
    }

    // ---------------------------------- GENERAL PURPOSE METHODS -----------------------------
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velrator.triptracker.ALL_TRIPS_LOADED");
        filter.addAction("com.velrator.triptracker.IA_TRIPS_DELETED");
        filter.addAction("com.velrator.triptracker.IA_TRIP_CHANGED");
        filter.addAction("com.velrator.triptracker.IA_TRIP_ADDED");
        // Registered with IA_PERMISSION as the broadcast permission, so only senders holding it
        // reach this receiver.
        registerReceiver(mListReceiver, filter, IntentActions.IA_PERMISSION, null);
    }

    private void unregisterReceivers() {
        unregisterReceiver(mListReceiver);
    }

    @Override
    public void deleteSelectedTrips(Vector<ClientTripData> tds) {
        // Kept until the user confirms; onPositive with DELETE_TRIPS deletes this selection and
        // clears it.
        mSelection = tds;
        SimpleDialog.doOpenSimpleDialog(this, DialogAction.DELETE_TRIPS, R.string.action_delete_selected, getString(R.string.triptrack_delete_multiple_content, tds.size()), R.string.triptrack_yes, R.string.triptrack_no);
    }

    @Override
    public void statsSelectedTrips(Vector<ClientTripData> tds) {
        mMultiMode = MODE_MULTI_STATS;
        mStatsLoading = new StatsProgressDialog(this);
        mStatsLoading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mStatsLoading.setIcon(R.drawable.ic_launcher);
        mStatsLoading.setTitle(R.string.triptrack_multiplestats_loading_title);
        mStatsLoading.setMessage(getString(R.string.triptrack_multiplestats_loading_content));
        mStatsLoading.setCancelable(true);
        mStatsLoading.setProgress(0);
        // One progress step per selected trip; each success or error callback adds one.
        mStatsLoading.setMax(tds.size());
        mStatsLoading.show();
        mSelectedTripsStats = new Vector<AdvancedStatsAsyncTaskRes>();
        mPendingTripData = new Vector<Integer>();
        // Counts every trip, including those whose stats start later from the receiver once their
        // points are loaded.
        mExpectedStatsResponses = tds.size();
        for (ClientTripData td : tds) {
            if (td.hasPoints()) {
                processStatsFor(td);
            } else {
                // the points are fetched first; the stats are made once the trip has been loaded
                mPendingTripData.add(td.getId());
                // When this trip's ALL_TRIPS_LOADED broadcast arrives in MODE_MULTI_STATS, the
                // receiver calls processStatsFor for it.
                fetchTripFullData(td.getId());
            }
        }
        // If every trip already had points, nothing is pending. Null restores the receiver's plain
        // refresh path, but mMultiMode stays MODE_MULTI_STATS.
        if (mPendingTripData.size() == 0) {
            mPendingTripData = null;
        }
    }
    @Override
    public void assignCategorySelectedTrips(Vector<ClientTripData> tds) {
        // A null or empty selection does nothing; the dialog opens with the first trip's current
        // category preselected.
        if (tds != null && tds.size() != 0) {
            mMultiMode = MODE_MULTI_CATEGORY;
            mSelection = tds;
            SingleCategorySelectorDialog.doOpen(this, tds.get(0).getCategory());
        }
    }

    private void processStatsFor(ClientTripData tripData) {
        AdvancedStatsAsyncTaskReq req = new AdvancedStatsAsyncTaskReq(tripData, false);
        req.setOnStatsReady(new AdvancedStatsResponse() {

            // The dialog-carrying callbacks are left empty; this request reports only through the
            // two dialog-less ones.
            @Override
            public void onStatsReady(Dialog d, AdvancedStatsAsyncTaskRes res) {
            }

            @Override
            public void onStatsReady(AdvancedStatsAsyncTaskRes res) {
                mSelectedTripsStats.add(res);
                mStatsLoading.incrementProgressBy(1);
                mStatsLoading.updateStats(res);
                Log.d("triptrack", "Success making stats for tripId=" + res.getTripId());
                // Example with three trips and one failure: two successes bring the count to 1 and
                // the error brings it to 0. The error path then opens the summary with the two
                // stored results.
                mExpectedStatsResponses--;
                if (mExpectedStatsResponses == 0) {
                    mStatsLoading.dismiss();
                    CustomMultipleStatsResponseDialog.doOpenAdvancedStats(TripListActivity.this, mSelectedTripsStats);
                }
            }

            @Override
            public void onStatsError(AdvancedStatsAsyncTaskRes res) {
                mExpectedStatsResponses--;
                mStatsLoading.incrementProgressBy(1);
                Log.e("triptrack", "Error making stats for tripId=" + res.getTripId());

                if (mExpectedStatsResponses == 0) {
                    // show whatever stats succeeded, or an error if none did
                    mStatsLoading.dismiss();
                    // If every trip failed, a toast appears instead of an empty summary.
                    if (mSelectedTripsStats.size() > 0) {
                        CustomMultipleStatsResponseDialog.doOpenAdvancedStats(TripListActivity.this, mSelectedTripsStats);
                    } else {
                        Toast.makeText(TripListActivity.this, R.string.triptrack_multiplestatserror, Toast.LENGTH_SHORT).show();
                    }
                }

            }

            @Override
            public void onStatsError(Dialog d,AdvancedStatsAsyncTaskRes res) {
            }
        });

        // Runs in the background; results arrive through the callbacks above, which update the
        // shared counters and progress dialog.
        new AdvancedStatsAsyncTask().execute(req);
    }


    // ---------------------------------- INTERFACE IMPLEMENTATIONS --------------------------

    @Override
    public void onPositive(DialogFragment dialog, DialogAction dialogAction) {
        // A single delete targets the text fragment's currently selected trip.
        if (dialogAction.equals(DialogAction.DELETE_TRIP)) {
            // trigger a delete operation
            deleteTrip(mListTextFragment.getSelectedTripData());
        } else
        if (dialogAction.equals(DialogAction.DELETE_TRIPS)) {
            // The selection is cleared after use, so a later dialog cannot reuse a stale
            // selection.
            deleteTrips(mSelection);
            mSelection = null;
        }  else {
            // Any other dialog action is left to the parent activity.
            super.onPositive(dialog, dialogAction);
        }
    }

    @Override
    public void setNbMatches(int nbTrips) {
        // default action - nothing to do
    }

    @Override
    public void tooManyTrips() {
        // Delegates to the parent's notification for too many trips.
        super.tooManyTripsNotification();
    }

    @Override
    public void onCategorySelected(PredefCategory category) {
        Log.d("triptrack", "Selected category is:" + category.toString());

        // trips whose category changes are kept in mPendingTripData and a metadata update
        // is requested for each; the list is updated as they are reloaded.
        mMultiMode = MODE_MULTI_CATEGORY;
        // Starts a fresh pending set, replacing any earlier one.
        mPendingTripData = new Vector<Integer>();
        if (mSelection != null) {
            for (ClientTripData ctd : mSelection) {
                // Only trips whose category actually differs are changed locally and queued; trips
                // already in that category send no update.
                if (!category.toString().equals(ctd.getCategory())) {
                    ctd.setCategory(category.toString());
                    mPendingTripData.add(ctd.getId());
                }
            }

            mSelection = null;
        } else {
            // Without a multi-selection, the change applies to the text fragment's selected trip,
            // if any.
            ClientTripData ctd = mListTextFragment.getSelectedTripData();
            if (ctd != null && !category.toString().equals(ctd.getCategory())) {
                ctd.setCategory(category.toString());
                mPendingTripData.add(ctd.getId());
            }
        }

        for (Integer id : mPendingTripData) {
            // trigger a change to metadata
            Intent i = new Intent();
            // One broadcast per changed trip carries its ID. Its row refreshes when the matching
            // ALL_TRIPS_LOADED arrives in MODE_MULTI_CATEGORY.
            i.setAction("TRIPTRACK_TO_ACTVITY_UPDATE_METADATA");
            i.putExtra("tripId", id);
            sendBroadcast(i);
        }
        // If no trip changed, nothing will arrive to drain the set, so the multi mode is reset
        // here.
        if (mPendingTripData.size() == 0) {
            mPendingTripData = null;
            mMultiMode = MODE_MULTI_NONE;
        }
    }

    /**
     * Applies the sort to whichever fragment exists, text first, and refreshes it so the new order
     * shows immediately.
     */
    private void trigerSortBy(TripTextListFragment.SortType sort) {
        if (mListTextFragment != null) {
            mListTextFragment.sortBy(sort);
            mListTextFragment.updateList();
        } else
        if (mListThumbnailFragment != null) {
            mListThumbnailFragment.sortBy(sort);
            mListThumbnailFragment.updateList();
        }
    }

    /**
     * Subclasses show the trip count; the receiver calls this after removing deleted trips.
     */
    public abstract void updateTripCounter();
}
