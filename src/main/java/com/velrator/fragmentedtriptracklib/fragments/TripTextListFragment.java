/*
 * Shows trips as a filtered, sorted list of trip ids in a RecyclerView, with a context menu for
 * single-trip actions and an ActionMode for batch actions on checked trips. onActivityCreated
 * requires the host activity to be a TripListListener and optionally reads preset filters from it
 * as a TripSearchInterface, then displayListView builds the id list through buildIdList and
 * creates a fresh RecyclerTripListAdapter. Selection is held twice: as the selected flag on each
 * ClientTripData and as ids in mSelectedTripIds, which starts from the application's stored
 * selection; the action mode stays open while that id list is non-empty. Criteria stored by
 * filterOn are reused by sortBy and rebuildList. Three broadcast receivers, registered in onResume
 * and unregistered in onPause, refresh or prune the list.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.velrator.fragmentedtriptracklib.MapActivity;
import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TripBoardActivity;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.constants.Direction;
import com.velrator.fragmentedtriptracklib.constants.IntentActions;
import com.velrator.fragmentedtriptracklib.customviews.RecyclerTripListAdapter;
import com.velrator.fragmentedtriptracklib.db.dao.DbTripDAO;
import com.velrator.fragmentedtriptracklib.dialogfragments.DeleteOrGoProDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SingleCategorySelectorDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.TripMetaDataEditorDialog;
import com.velrator.fragmentedtriptracklib.interfaces.OnTripCheckedListener;
import com.velrator.fragmentedtriptracklib.interfaces.TripListListener;
import com.velrator.fragmentedtriptracklib.interfaces.TripSearchInterface;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.DbTrip;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;
import com.velrator.fragmentedtriptracklib.user.ClientUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class TripTextListFragment extends TripTrackerFragment implements ActionMode.Callback {

    /**
     * Item ids for the context menu built in onCreateContextMenu and matched in
     * onContextItemSelected; they must stay distinct from one another.
     */
    private static final int OPTION_SHAREWITH           = 6;
    private static final int OPTION_CHANGE_CATEGORY     = 7;
    private static final int OPTION_UPDATE_METADATA		= 3;
    private static final int OPTION_REPLAY_FORWARD		= 4;
    private static final int OPTION_REPLAY_REVERSE		= 5;
	private static final int OPTION_VIEW				= 2;
    private static final int OPTION_DELETE              = 1;
    /**
     * Sort order passed to buildIdList and the adapter, and mirrored as the checked item in
     * onPrepareOptionsMenu.
     */
    public static enum SortType {DATE, DISTANCE, AV_SPEED, DURATION, NB_IMAGES}

    private TripListListener mTripListListener;
	/**
	 * Ids of the displayed trips, in display order; trip data is looked up by id through mApp. It
	 * stays null until displayListView, sortBy or rebuildList assigns it.
	 */
	private ArrayList<Integer> mTripDataList;
    private RecyclerTripListAdapter mRecyclerAdapter;


    /**
     * Ids of checked trips. Its emptiness decides whether the action mode is started or finished.
     * It is null until syncSelectedTrips, a first check or setAllChecked assigns it.
     */
    private ArrayList<Integer> mSelectedTripIds;
	/**
	 * Trip targeted by the last context-menu action, exposed through getSelectedTripData and used
	 * by the VIP-list receiver; null if the id had no trip data.
	 */
	private ClientTripData mSelectedTripData = null;
    private ActionMode mActionMode;
    private SortType mSortBy = SortType.DATE;

    /**
     * Criteria from the last filterOn call, reused by sortBy and rebuildList; setCategoryFilter
     * also replaces mCategories. The preset filters applied in onActivityCreated are not stored
     * here.
     */
    private String mFilter;
    private Date mFrom;
    private Date mTo;
    private Set<PredefCategory> mCategories;
    private ArrayList<Integer> mWeekDays = null;
    /**
     * ALL means no image filtering; buildIdList treats ALL and null the same way.
     */
    private DbTripDAO.ImageFiltering mImages = DbTripDAO.ImageFiltering.ALL;

	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The loading layout stays hidden unless displayListView fails and falls into its catch
        // block.
        View rootView = inflater.inflate(R.layout.fragment_trip_list_text_mode, container, false);
        ((LinearLayout)rootView.findViewById(R.id.loadingLayout)).setVisibility(View.GONE);

        // check if there are selected trips (if activity created again, selection done in fragment TripTextListFragment
		// are memorized in TripTrackapp)
		syncSelectedTrips();

		// this fragment contributes to the options menu
        setHasOptionsMenu(true);

        return rootView;
    }


	/**
	 * Restores the selection held by the application, so that after the activity is recreated the
	 * contextual action bar reappears for the trips that are still checked.
	 */
	private void syncSelectedTrips() {
		this.mSelectedTripIds = mApp.getSelectedTrips();

        if(mSelectedTripIds != null && mSelectedTripIds.size() > 0) {
			// This fragment is the ActionMode.Callback, so onCreateActionMode inflates the
			// batch-action menu.
			mActionMode = getActivity().startActionMode(this);
        }

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// Fails fast when the host does not implement TripListListener; the exception is
			// rethrown with a message naming the activity.
			mTripListListener = (TripListListener)getActivity();
		}
		catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement TripListListener interface");
		}

        // Defaults for a host that is not a TripSearchInterface. With these values and a null text
        // filter, buildIdList takes its unfiltered path.
        Set<PredefCategory> categories = null;
        Date fromDate = null, toDate = null;
        ArrayList<Integer> weekDays = null;
        DbTripDAO.ImageFiltering images = DbTripDAO.ImageFiltering.ALL;
		// TripSearchInterface is optional: a ClassCastException is swallowed and the defaults
		// above are kept.
		try {
			TripSearchInterface predefFiltering = (TripSearchInterface)getActivity();
            categories = predefFiltering.getPredefinedCategories();
            TripSearchInterface.TimeSpan ts = predefFiltering.getPredefinedTimeSpan();
			fromDate = ts.from;
			toDate = ts.to;
            weekDays = predefFiltering.getPredefinedWeekDays();
		}
		catch (ClassCastException e)
		{}

		// The text filter is always null here, and these preset values are not copied into mFrom,
		// mTo, mCategories or mWeekDays.
		displayListView(null, fromDate, toDate, categories, weekDays, images);

	}

    @Override
    public void onResume() {
        super.onResume();

        // intercept change on VipList
        getActivity().registerReceiver(mReceiverVipListUpdated, new IntentFilter("com.velrator.triptracker.VIP_LIST_CHANGED"), IntentActions.IA_PERMISSION, null);
        // Each receiver accepts only senders that hold IntentActions.IA_PERMISSION. Every
        // registration here must be matched in onPause, because unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        getActivity().registerReceiver(mReceiverTripLoaded, new IntentFilter("com.velrator.triptracker.ALL_TRIPS_LOADED"), IntentActions.IA_PERMISSION, null);
        getActivity().registerReceiver(mReceiverTripsDeleted, new IntentFilter("com.velrator.triptracker.IA_TRIPS_DELETED"), IntentActions.IA_PERMISSION, null);

        // Redraws in case trip data changed while paused, since broadcasts are not received
        // between onPause and onResume.
        if (mRecyclerAdapter != null)
            mRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mReceiverVipListUpdated);
        getActivity().unregisterReceiver(mReceiverTripLoaded);
        getActivity().unregisterReceiver(mReceiverTripsDeleted);
    }

    /**
     * The same menu is built for every view passed to registerForContextMenu. All items have order
     * 0, so they appear in insertion order.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.trips_context_menu_title);
		menu.add(Menu.NONE, OPTION_DELETE, 0, R.string.trips_context_menu_delete);
		menu.add(Menu.NONE, OPTION_VIEW, 0, R.string.trips_context_menu_view_details);
		menu.add(Menu.NONE, OPTION_UPDATE_METADATA, 0, R.string.trips_context_menu_update_meta);
		menu.add(Menu.NONE, OPTION_REPLAY_FORWARD, 0, R.string.trips_context_menu_replay_forward);
		menu.add(Menu.NONE, OPTION_REPLAY_REVERSE, 0, R.string.trips_context_menu_replay_reverse);
		menu.add(Menu.NONE, OPTION_SHAREWITH, 0, R.string.trips_context_menu_share_with);
        menu.add(Menu.NONE, OPTION_CHANGE_CATEGORY, 0, R.string.action_assign_category);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Checks the menu item matching the current sort; the five tests cover every SortType
        // value.
        if(mSortBy.equals(SortType.DATE))
            menu.findItem(R.id.action_sortby_date).setChecked(true);
        if(mSortBy.equals(SortType.DISTANCE))
            menu.findItem(R.id.action_sortby_distance).setChecked(true);
        if(mSortBy.equals(SortType.AV_SPEED))
            menu.findItem(R.id.action_sortby_speed).setChecked(true);
        if(mSortBy.equals(SortType.DURATION))
            menu.findItem(R.id.action_sortby_duration).setChecked(true);
        if(mSortBy.equals(SortType.NB_IMAGES))
            menu.findItem(R.id.action_sortby_nbImages).setChecked(true);

    }


	@Override
	public boolean onContextItemSelected(MenuItem item) {  
        // The long-pressed row's view id is used as the trip id, so list item views must carry
        // their trip id as their view id.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int id = menuInfo.targetView.getId();
        // getTripDataFromId may return null for an unknown id, in which case the cases below that
        // call methods on mSelectedTripData would fail.
        mSelectedTripData = null;
        mSelectedTripData = mApp.getTripDataFromId(id);

        switch (item.getItemId()) {

		case OPTION_DELETE :
			// The dialog is not given the trip itself; the target is kept in mSelectedTripData and
			// read back through getSelectedTripData.
			SimpleDialog.doOpenSimpleDialog(getActivity(), DialogAction.DELETE_TRIP, R.string.trips_context_menu_delete,
					R.string.trips_context_menu_delete_dialog_msg, R.string.triptrack_yes, R.string.triptrack_no);			
			break;

		case OPTION_REPLAY_FORWARD :
            // Replay is refused once the app's trip limit is reached: a limited app opens
            // DeleteOrGoProDialog, and otherwise the listener's tooManyTrips handles it.
            TripTrackApp app = (TripTrackApp)getActivity().getApplicationContext();
            if(app.isNbMaxTripsReached())
            {
                if(app.isLimitedApp())
                    DeleteOrGoProDialog.doOpenDeleteOrGoProDialog(getActivity());
                else
                    mTripListListener.tooManyTrips();
            }
            else
            {
                // TripBoardActivity receives the replay mode and direction as enum names in string
                // extras, plus the trip id.
                Intent intent = new Intent(getActivity(), TripBoardActivity.class);
                intent.putExtra("mode", MapActivity.Mode.REPLAY.toString());
                intent.putExtra("dir", Direction.FORWARD.toString());
                intent.putExtra("tripId", mSelectedTripData.getId());
                startActivity(intent);
            }
			break;
				
		case OPTION_REPLAY_REVERSE :
            // Same flow as the forward replay, differing only in the Direction.REVERSE extra.
            app = (TripTrackApp)getActivity().getApplicationContext();
            if(app.isNbMaxTripsReached())
            {
                if(app.isLimitedApp())
                    DeleteOrGoProDialog.doOpenDeleteOrGoProDialog(getActivity());
                else
                    mTripListListener.tooManyTrips();
            }
            else
            {
                Intent intent = new Intent(getActivity(), TripBoardActivity.class);
                intent.putExtra("mode", MapActivity.Mode.REPLAY.toString());
                intent.putExtra("dir", Direction.REVERSE.toString());
                intent.putExtra("tripId", mSelectedTripData.getId());
                startActivity(intent);
            }
			break;
				
		case OPTION_VIEW :
			Log.d("triptrack", "click on trip, tripId=" + mSelectedTripData.getId());
			mTripListListener.showTrip(mSelectedTripData);
			break;

        case OPTION_CHANGE_CATEGORY:
            SingleCategorySelectorDialog.doOpen(getActivity(), mSelectedTripData.getCategory());
            break;

		case OPTION_SHAREWITH :
			// The host activity must be a TriptrackActivity, or this cast throws
			// ClassCastException.
			mSelectedTripData.shareBy((TriptrackActivity)getActivity());
			break;

		case OPTION_UPDATE_METADATA :
			TripMetaDataEditorDialog.openTripMetaDataEditorDialog(getActivity(), mSelectedTripData.getId(), false);
			break;
				
		default :
			break;
		}
		
		// Returns true for every item id, including unknown ones, so the event is always treated
		// as handled.
		return true;
	}

    /**
     * Rebuilds the id list and a brand-new adapter on each call. Any exception, including a null
     * getView() before the view exists, switches the screen to the loading layout and asks the
     * listener to fetch trips.
     */
    private void displayListView(String filter, Date from, Date to, Set<PredefCategory> categories,
                                 ArrayList<Integer> weekDays, DbTripDAO.ImageFiltering images) {

		try
        {
            RecyclerView listView = (RecyclerView) getView().findViewById(R.id.recyclerList);
            listView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.loadingLayout).setVisibility(View.GONE);

			// Uses the current mSortBy, so a rebuild keeps the chosen sort order.
			mTripDataList = buildIdList(filter, from, to, categories, weekDays, images, mSortBy);

            // Create new adapter
            mRecyclerAdapter = new RecyclerTripListAdapter(getActivity(), mTripDataList, mSortBy);
            // Keeps mSelectedTripIds in step with each checkbox. The first check starts the action
            // mode and removing the last id finishes it; finishing runs onDestroyActionMode, which
            // clears every check.
            mRecyclerAdapter.setOnTripCheckedListener(new OnTripCheckedListener() {
                @Override
                public void onTripChecked(Integer e, boolean b) {

                    if (b) {
                        if(mSelectedTripIds == null) mSelectedTripIds = new ArrayList<Integer>();
                        mSelectedTripIds.add(e);
                    } else {
                        // Because e is an Integer, List.remove(Object) removes by value: for ids
                        // [12, 5], removing 5 drops the value 5 rather than the element at index
                        // 5.
                        mSelectedTripIds.remove(e);
                    }

                    if (mSelectedTripIds.size() > 0) {
                        if(mActionMode == null) {
                            // The null test prevents a second action mode from being started while
                            // one is already open.
                            mActionMode = getActivity().startActionMode(TripTextListFragment.this);
                        }
                    } else {
                        if (mActionMode != null)
                            mActionMode.finish();
                    }
                }
            });
            mRecyclerAdapter.setOnItemSelectedListener(new RecyclerTripListAdapter.OnItemSelectedListener() {
                @Override
                public void onTripSelected(ClientTripData ctd) {
                    mTripListListener.showTrip(ctd);
                }
            });

            // The adapter and a new LinearLayoutManager are attached again on every rebuild.
            final RecyclerView lv = getListView();
            lv.setAdapter(mRecyclerAdapter);
            lv.setLayoutManager(new LinearLayoutManager(getActivity()));

            // provide number of matches to main activity in order to display it in actionbar
            if(mTripListListener != null) mTripListListener.setNbMatches(mTripDataList.size());
            // Enables the long-press context menu handled by onCreateContextMenu and
            // onContextItemSelected.
            registerForContextMenu(listView);

		}
		catch (Exception e)
		{
			// no DB open or table empty -> to tell the user
            if(getView() != null) {
                getView().findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
                getListView().setVisibility(View.GONE);
            }
            if(mTripListListener != null) mTripListListener.fetchTrips();
		}

	}

    /**
     * The map argument is not used. The list is rebuilt from mApp with no filters, while the
     * stored filter fields are left unchanged.
     */
    public void setTrips(TreeMap<Integer, ClientTripData> trips) {
        displayListView(null, null, null, null, null, null);
    }

    public void setUser(ClientUser user) {}

    /**
     * Tells callers that this list supports checking several trips at once.
     */
    public boolean isMultipleSelect() {
        return true;
    }

    /**
     * Because it relies on the flags, this reflects only the trips in the current list.
     */
    public boolean hasSelection() {
        // This reads the isSelected flags of the listed trips, not mSelectedTripIds.
        Vector<ClientTripData> selected = getSelection();
        return selected.size() > 0;
    }

	/**
	 * Collects, in list order, the trip data of displayed ids whose selected flag is set. Ids
	 * without trip data are skipped, and the result is an empty Vector when no list has been
	 * built.
	 */
	public Vector<ClientTripData> getSelection() {
	    Vector<ClientTripData> returned = new Vector<ClientTripData>();
	    if(mTripDataList != null) {
		    for(Integer id : mTripDataList) {
			    ClientTripData ctd = mApp.getTripDataFromId(id);
			    if(ctd != null && ctd.isSelected())
				    returned.add(ctd);
		    }
	    }
		return returned;
	}

	/**
	 * Selection state lives in the isSelected flag of each ClientTripData, and mSelectedTripIds
	 * mirrors it by id. Only trips in the current list are touched.
	 */
	public void setAllChecked(boolean b) {

        // The id list is always emptied first and refilled only when b is true. If no list is
        // built, the ids are cleared but no flags change.
        if(mSelectedTripIds == null) mSelectedTripIds = new ArrayList<Integer>();
        else mSelectedTripIds.clear();

        if(mTripDataList != null) {
            final RecyclerView listView = getListView();
            for(Integer id : mTripDataList) {
                ClientTripData ctd = mApp.getTripDataFromId(id);
                if(ctd != null) {
                    ctd.setSelected(b);
                    if(b) mSelectedTripIds.add(ctd.getId());
                }
            }

            // One full refresh after the loop redraws every checkbox at once.
            listView.getAdapter().notifyDataSetChanged();
        }
	}

	public ClientTripData getSelectedTripData() {
		return mSelectedTripData;
	}


	/**
	 * Apply trip filtering by various criteria
	 */
	public void filterOn(boolean doReset, String filter, Date from, Date to, Set<PredefCategory> categories,
                         ArrayList<Integer> weekDays, DbTripDAO.ImageFiltering images) {

		// Stored so that later sortBy and rebuildList calls repeat the same query.
		mFilter = filter;
		mFrom = from;
		mTo = to;
        mCategories = categories;
        mWeekDays = weekDays;
        mImages = images;
        displayListView(filter, from, to, categories, weekDays, images);
	}

    
    
    

    /**
     * Redraws only if tripId is currently displayed; Integer.equals compares values, not object
     * identity.
     */
    public void updateList(Integer tripId) {

        if(mTripDataList != null) {
            boolean found = false;
            for(int i=0;i<mTripDataList.size();i++) {
                if(mTripDataList.get(i).equals(tripId)) {
                    found = true;
                    break;
                }
            }

            if(found) {
                mRecyclerAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Appends at the end without checking the active filter, the sort order or duplicates, and
     * does nothing before a list exists.
     */
    public void addTripId(int tripId) {

        if(mTripDataList != null) {
            mTripDataList.add(tripId);
            if (mRecyclerAdapter != null)
                mRecyclerAdapter.notifyDataSetChanged();
        }
    }


    /**
     * For each id present in the list, removes it from the list, the adapter and the selection;
     * ids not shown are ignored. The Integer casts select remove(Object) rather than remove by
     * index. Nothing happens until an adapter exists.
     */
    public void removeTrips(int[] tripIds) {
        boolean modified = false;
        if (mRecyclerAdapter != null) {
            for(int id : tripIds) {
                if(mTripDataList.remove((Integer)id)) {
                    mRecyclerAdapter.remove((Integer) id);
                    if (mSelectedTripIds != null)
                        mSelectedTripIds.remove((Integer) id);
                    modified = true;
                }
            }
            if(modified)
                mRecyclerAdapter.notifyDataSetChanged();

            // Closes the action mode once the deletion leaves no checked ids.
            if(mSelectedTripIds != null && mSelectedTripIds.size() == 0)
                if(mActionMode != null) mActionMode.finish();
        }
    }

    /**
     * With no criteria at all, the app's cached id list is used; otherwise the DAO query is run. A
     * blank filter such as "   " counts as no filter for that test, but is passed unchanged to the
     * DAO when another criterion is set.
     */
    private ArrayList<Integer> buildIdList(String filter, Date from, Date to, Set<PredefCategory> categories,
                                           ArrayList<Integer> weekDays, DbTripDAO.ImageFiltering images, SortType sortBy) {
        ArrayList<Integer> list;

        if((filter == null || filter.trim().length() == 0) && from == null && to == null && categories == null &&
                (weekDays == null) && (images == null || images.equals(DbTripDAO.ImageFiltering.ALL))) {
            // This reads mSortBy rather than the sortBy parameter; sortBy() assigns mSortBy before
            // calling, so the two agree there.
            list = mApp.getTripIds(mSortBy);
        }
        else {
            // A Date at epoch time 0 is treated as no bound, the same as null.
            if(from == null || from.getTime() == 0) from = null;
            if(to == null || to.getTime() == 0) to = null;
            ArrayList<DbTrip> filteredtrips = DbTripDAO.getAllByStringAndDate(filter, from, to, categories, weekDays,
                                                                              images, sortBy);
            list = new ArrayList<>();
            for (DbTrip dbTrip : filteredtrips) {
                list.add(dbTrip.getTripId());
            }
        }

        return list;
    }

    public SortType getSortType() {
        return mSortBy;
    }

	/**
	 * Stores the new order and recomputes mTripDataList with the stored criteria. rebuildList does
	 * the same without changing the order, and updateList is what passes mTripDataList to the
	 * adapter through setAll.
	 */
	public void sortBy(SortType sortBy) {
        mSortBy = sortBy;
        mTripDataList = buildIdList(mFilter, mFrom, mTo, mCategories, mWeekDays, mImages, sortBy);
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.setSortType(sortBy);
            mRecyclerAdapter.notifyDataSetChanged();
        }
	}

    public void setToSearchMode(boolean toSearch) {
    }

    /**
     * Pushes the current id list into the adapter and redraws; does nothing before an adapter
     * exists.
     */
    public void updateList() {
        if(mRecyclerAdapter != null) {
            mRecyclerAdapter.setAll(mTripDataList);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Recomputes the id list only; call updateList afterward to show it.
     */
    public void rebuildList() {
        mTripDataList = buildIdList(mFilter, mFrom, mTo, mCategories, mWeekDays, mImages, mSortBy);
    }

    /**
     * Replaces any category set with the single named category. It takes effect at the next
     * rebuild and does not refresh the view.
     */
    public void setCategoryFilter(String categoryName) {
        mCategories = new HashSet<>();
        mCategories.add(PredefCategory.findCategoryFromString(categoryName));
    }

    /**
     * Select-all unchecks everything only when the checked count equals the app's total trip
     * count. For example, with 3 of 10 trips shown and all 3 checked, 3 ≠ 10, so all are checked
     * again. The other actions pass the flag-based getSelection, and false is returned for every
     * item.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_mode_select_all) {
            if(mSelectedTripIds != null && mSelectedTripIds.size() == mApp.getNbTrips())
                setAllChecked(false);
            else
                setAllChecked(true);
        } else if (itemId == R.id.action_mode_assign_category) {
            mTripListListener.assignCategorySelectedTrips(getSelection());
        } else if (itemId == R.id.action_mode_delete) {
            mTripListListener.deleteSelectedTrips(getSelection());
        } else if (itemId == R.id.action_mode_info) {
            mTripListListener.statsSelectedTrips(getSelection());
        }
        return false;
    }

    /**
     * Returning true lets the action mode start with the trip_selected menu.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.trip_selected, menu);
        return true;
    }

    /**
     * Runs whenever the mode ends, by finish() or by the user. It clears all checks and resets the
     * field so that the next check starts a new mode.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        setAllChecked(false);
        mActionMode = null;
    }

    /**
     * False reports that the menu was not changed.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Reports 0 before any list has been built.
     */
    public int getNbMatches() {
        return mTripDataList != null ? mTripDataList.size() : 0;
    }

    /**
     * Acts only on the trip chosen by the last context-menu action, and only while the fragment is
     * attached to an activity.
     */
    private BroadcastReceiver mReceiverVipListUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSelectedTripData != null && getActivity() != null)
                mSelectedTripData.vipListUpdated(getActivity());
        }
    };

    /**
     * When loading completes with extras present, this only redraws and does not rebuild
     * mTripDataList.
     */
    private BroadcastReceiver mReceiverTripLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.velrator.triptracker.ALL_TRIPS_LOADED")) {
                if(mApp.getTripIds() != null) {
                    Bundle b = intent.getExtras();
                    if (b != null) {
                        if(mRecyclerAdapter != null)
                            mRecyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Reads the deleted ids from the "tripIds" int array extra and prunes them from the list and
     * the selection through removeTrips.
     */
    private BroadcastReceiver mReceiverTripsDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.velrator.triptracker.IA_TRIPS_DELETED")) {
                    Bundle b = intent.getExtras();
                    if (b != null) {
                        int[] tripIds = b.getIntArray("tripIds");
                        removeTrips(tripIds);
                    }
            }
        }
    };

}
