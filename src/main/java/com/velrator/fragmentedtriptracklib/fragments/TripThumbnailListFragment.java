/*
 * Shows the trips that have images as a scrolling list of thumbnails, drawn from the trips the
 * database query returns for the current filter and sort. Each trip's image set comes from the
 * application's per-trip bitmap map. Filter values set through filterOn are kept in fields so that
 * sortBy and rebuildList can rerun the same query later. The host activity must implement
 * TripListListener: it receives trip selections and match counts, and is asked to fetch trips when
 * the list cannot be built. While the fragment is resumed, a broadcast receiver drops deleted
 * trips from the list.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.constants.IntentActions;
import com.velrator.fragmentedtriptracklib.customviews.TripThumbnailListAdapter;
import com.velrator.fragmentedtriptracklib.db.dao.DbTripDAO;
import com.velrator.fragmentedtriptracklib.images.TripImageThumbnail;
import com.velrator.fragmentedtriptracklib.interfaces.ThumbnailListener;
import com.velrator.fragmentedtriptracklib.interfaces.TripListListener;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.DbTrip;
import com.velrator.fragmentedtriptracklib.trip.ImageUrlDate;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

/**
 * Specific Fragment to handle Thumbnails
 */

@SuppressWarnings("WeakerAccess")
public class TripThumbnailListFragment extends TripTrackerFragment implements ActionMode.Callback, ThumbnailListener {
    /**
     * Rebuilt from scratch by every displayListView call. It stays null until the first build
     * succeeds, so the other methods check for null before using it.
     */
    private TripThumbnailListAdapter mRecyclerAdapter;

    /**
     * Sort order used by every query; onPrepareOptionsMenu checks the menu item that matches it.
     */
    private TripTextListFragment.SortType mSortBy = TripTextListFragment.SortType.DATE;
    /**
     * Current thumbnails in display order. sortBy and rebuildList replace this list, and
     * updateList passes it to the adapter.
     */
    private ArrayList<TripImageThumbnail> mTripDataList;

    private TripListListener mTripListListener;

    private RecyclerView mImageRecyclerView;

    /**
     * Filter criteria saved by filterOn. They stay null until then, which means no filtering.
     */
    private String mFilter;
    private Date mFrom;
    private Date mTo;
    private Set<PredefCategory> mCategories;
    private ArrayList<Integer> mWeekDays = null;

    /**
     * Fails fast with a descriptive ClassCastException when the host activity does not implement
     * TripListListener, because selection and match-count callbacks depend on it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            mTripListListener = (TripListListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement TripListListener interface");
        }

        // The loading layout starts hidden. displayListView shows it again only when building the
        // list throws.
        View rootView = inflater.inflate(R.layout.fragment_trip_list_thumbnail_mode, container, false);

        ((LinearLayout)rootView.findViewById(R.id.loadingLayout)).setVisibility(View.GONE);
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * The list is built here rather than in onCreateView because displayListView looks its views
     * up through getView(), which is set only after onCreateView returns.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mImageRecyclerView = (RecyclerView) getView().findViewById(R.id.recyclerList);
        mImageRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The first build passes only nulls, so no filter is applied and every trip that has
        // images is listed.
        displayListView(getActivity(), null, null, null, null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver requires the app's permission from the sender. It is registered only
        // between onResume and onPause, so deletions broadcast while paused are not seen here.
        getActivity().registerReceiver(mReceiverTripsDeleted, new IntentFilter("com.velrator.triptracker.IA_TRIPS_DELETED"), IntentActions.IA_PERMISSION, null);

        // Redraws the rows on resume so that thumbnails and data changed while the fragment was
        // paused are shown.
        if (mRecyclerAdapter !=null)
            mRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        getActivity().unregisterReceiver(mReceiverTripsDeleted);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mSortBy.equals(TripTextListFragment.SortType.DATE)){
            menu.findItem(R.id.action_sortby_date).setChecked(true);
        }
        else if (mSortBy.equals(TripTextListFragment.SortType.DISTANCE)){
            menu.findItem(R.id.action_sortby_distance).setChecked(true);
        }
        else if (mSortBy.equals(TripTextListFragment.SortType.AV_SPEED)){
            menu.findItem(R.id.action_sortby_speed).setChecked(true);
        }
        else if (mSortBy.equals(TripTextListFragment.SortType.DURATION)){
            menu.findItem(R.id.action_sortby_duration).setChecked(true);
        }
        else if (mSortBy.equals(TripTextListFragment.SortType.NB_IMAGES)){
            menu.findItem(R.id.action_sortby_nbImages).setChecked(true);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    /**
     * Returning false aborts any action mode that is started, so none of these callbacks does real
     * work.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    public TripTextListFragment.SortType getSortType(){
        return mSortBy;
    }
    /**
     * Requeries with the saved filters and the new order. The new list goes into mTripDataList,
     * while the adapter only gets the new sort type and a redraw.
     */
    public void sortBy(TripTextListFragment.SortType sortBy) {
        mSortBy = sortBy;
        mTripDataList = buildThumbnailList(getActivity(), mFilter, mFrom, mTo, mCategories, mWeekDays, sortBy);

        if (mRecyclerAdapter !=null) {
            mRecyclerAdapter.setSortType(sortBy);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Hands mTripDataList to the adapter. Call it after rebuildList so the rebuilt list is the one
     * shown.
     */
    public void updateList(){
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.setAll(mTripDataList);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Reruns the saved query without touching the adapter; the result appears only after
     * updateList.
     */
    public void rebuildList(){
        mTripDataList = buildThumbnailList(getActivity(),mFilter,mFrom,mTo,mCategories,mWeekDays,mSortBy);
    }
    /**
     * Rebuilds the data and replaces the whole adapter, so scroll position and row state are lost
     * each time it runs.
     */
    private void displayListView(Context c, String filter, Date from, Date to, Set<PredefCategory> categories, ArrayList<Integer> weekDays)
    {
        try {
            // getView() may be null when the fragment has no view; the catch below turns that into
            // a request to fetch trips.
            final RecyclerView listView = (RecyclerView) getView().findViewById(R.id.recyclerList);
            listView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.loadingLayout).setVisibility(View.GONE);

            mTripDataList = buildThumbnailList(c,filter,from,to,categories,weekDays,mSortBy);

            // The adapter is created with the same list object that removeTrips later edits in
            // place.
            mRecyclerAdapter = new TripThumbnailListAdapter(getActivity(), mTripDataList,mSortBy);
            // Tapping a thumbnail forwards its trip to the host activity to be shown.
            mRecyclerAdapter.setOnItemSelectedListener(new TripThumbnailListAdapter.OnItemSelectedListener() {
                @Override
                public void onTripSelected(ClientTripData ctd) {
                    mTripListListener.showTrip(ctd);
                }
            });
            final RecyclerView lv = getListView();
            lv.setAdapter(mRecyclerAdapter);
            lv.setLayoutManager(new LinearLayoutManager(getActivity()));

            // Reports the count after filtering, so the host can show how many trips matched.
            if (mTripListListener != null){
                mTripListListener.setNbMatches(mTripDataList.size());
            }
            registerForContextMenu(listView);
        }
        catch (Exception e){
            // On any failure the loading layout is shown instead of the list, and the host is
            // asked to fetch trips, presumably so a later call can succeed.
            if (getView() != null) {
                getView().findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
                getListView().setVisibility(View.GONE);
            }
            if (mTripListListener != null)
                mTripListListener.fetchTrips();
        }
    }
    /**
     * For trip ids {3, 7} and a list holding trips 3, 5 and 7, the rows for trips 3 and 7 are
     * removed and the adapter redraws once. Ids not in the list, or an empty array, change nothing
     * and skip the redraw.
     */
    public void removeTrips(int[] tripIds){
        if (mRecyclerAdapter != null)
        {
            ArrayList<TripImageThumbnail> toBeRemoved = new ArrayList<>();
            for (int i : tripIds){
                // Boxes the id because getTripId() is compared with equals, which does not match a
                // primitive int against an Integer.
                Integer id = i;
                for (TripImageThumbnail tit : mTripDataList){
                    if (tit.getTripId().equals(id)){
                        toBeRemoved.add(tit);
                    }
                }
            }
            if (toBeRemoved.size() > 0) {
                mTripDataList.removeAll(toBeRemoved);
                mRecyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Return TripImageThumbnail Array for given fields
     * @param c Android Context
     * @param filter Client Filter
     * @param from Client Filter
     * @param to Client Filter
     * @param categories Client Filter
     * @param weekDays Client Filter
     * @param sortBy Sort order
     * @return TripImageThumbnail Arraylist
     */
    private ArrayList<TripImageThumbnail> buildThumbnailList(Context c, String filter, Date from, Date to,
                                             Set<PredefCategory> categories, ArrayList<Integer> weekDays,
                                             TripTextListFragment.SortType sortBy){

        // A date at epoch 0 is treated like null, so an unset date imposes no bound.
        if (from != null && from.getTime() == 0)
            from = null;
        if (to != null && to.getTime() == 0)
            to = null;
        // The query returns only trips that have images, already ordered by sortBy, so the list
        // order needs no extra sorting.
        ArrayList<DbTrip> filteredtrips = DbTripDAO.getAllByStringAndDate(filter,from,to,categories,
                                            weekDays, DbTripDAO.ImageFiltering.WITH_IMAGES,sortBy);

        ArrayList<TripImageThumbnail> list = new ArrayList<>();
        // Image sets are looked up in this application-wide map by trip id, not loaded from the
        // database.
        SparseArray<Set<ImageUrlDate>> tripsBitmaps = mApp.getTripsBitmaps();
        // Counts only the trips that are added, so positions stay contiguous. If trips A, B and C
        // match but B has no entry in the map, A gets 0 and C gets 1.
        int i=0;
        for (DbTrip dbTrip : filteredtrips) {
            Set<ImageUrlDate> urls = tripsBitmaps.get(dbTrip.getTripId());
            if (urls != null){
                list.add(new TripImageThumbnail(c, i++,urls,dbTrip.getTripId()));
            }
        }
        return list;
    }
    /**
     * Saves every filter value for later sortBy and rebuildList calls, then rebuilds the list and
     * adapter right away.
     */
    public void filterOn(boolean dummy, String filter, Date from, Date to, Set<PredefCategory> categories,
                         ArrayList<Integer> weekDays, DbTripDAO.ImageFiltering images) {
        mFilter = filter;
        mFrom = from;
        mTo = to;
        mCategories = categories;
        mWeekDays = weekDays;
        displayListView(getActivity(), filter, mFrom, mTo, mCategories,mWeekDays);
    }

    // how many trips the filter has matched ?
    public int getNbMatches(){
        // Returns 0 before the first successful build.
        return mTripDataList != null ? mTripDataList.size() : 0;
    }

    /**
     * Updates only the row at that position, leaving the other rows as they are.
     */
    @Override
    public void thumbnailLoaded(int position) {
        if (mRecyclerAdapter != null)
            mRecyclerAdapter.notifyItemChanged(position); // no need for full redraw
    }
    /**
     * Expects the deleted ids as an int array extra under the key "tripIds". An intent without
     * extras is ignored.
     */
    private BroadcastReceiver mReceiverTripsDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velrator.triptracker.IA_TRIPS_DELETED")){
                Bundle b = intent.getExtras();
                if (b != null) {
                    int[] tripIds = b.getIntArray("tripIds");
                    removeTrips(tripIds);
                }
            }
        }
    };
}
