/*
 * RecyclerView adapter over a list of trip ids. On each bind it resolves the id at that position
 * to its trip data through the application. It then hands that data, the sort type and both
 * listeners to a RecyclerTripItemViewHolder, which fills the row and handles its clicks.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.fragments.TripTextListFragment;
import com.velrator.fragmentedtriptracklib.interfaces.OnTripCheckedListener;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;

import java.util.ArrayList;

public class RecyclerTripListAdapter extends RecyclerView.Adapter < RecyclerTripItemViewHolder > implements View.OnClickListener {


    /**
     * Holds trip ids, not trip objects. The list passed in is kept by reference, so changes its
     * owner makes show up on the next bind.
     */
    private ArrayList < Integer >             mItemList;
    private Context                           mContext;
    private TripTrackApp                      mApp;
    private TripTextListFragment.SortType     mSortType;
    private OnTripCheckedListener             mOnTripCheckedListener;
    private RecyclerTripListAdapter.OnItemSelectedListener    mOnItemSelectedListener;

    public RecyclerTripListAdapter(Context context, ArrayList < Integer > itemList, TripTextListFragment.SortType sortType) {
        mItemList = itemList;
        mContext  = context;
        mSortType = sortType;
        mApp = (TripTrackApp) context.getApplicationContext();
    }

    @Override
    public RecyclerTripItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view         = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_item_multipleselect_layout, parent, false);
        return new RecyclerTripItemViewHolder(view);
    }

    /**
     * The sort type and listeners are read at bind time, so changing them affects only rows bound
     * after the change.
     */
    @Override
    public void onBindViewHolder(RecyclerTripItemViewHolder customViewHolder, int i) {
        ClientTripData tripData = mApp.getTripDataFromId(mItemList.get(i));

        customViewHolder.setData(tripData, mContext, mSortType, mOnTripCheckedListener, mOnItemSelectedListener);
    }


    @Override
    public int getItemCount() {
        return mItemList.size();
    }


    public void setOnTripCheckedListener(OnTripCheckedListener onTripCheckedListener) {
        mOnTripCheckedListener  = onTripCheckedListener;
    }

    @Override
    public void onClick(View v) {
        Log.d("triptrack", "Click on one item");
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Because id is an Integer, this calls List.remove(Object), which removes the first element
     * equal to the id rather than the element at that index. Neither this method nor setAll
     * notifies the RecyclerView, so the caller has to.
     */
    public void remove(Integer id) {
        mItemList.remove(id);
    }

    public void setSortType(TripTextListFragment.SortType sortType) {
        mSortType = sortType;
    }

    /**
     * Replaces the list reference without copying it.
     */
    public void setAll(ArrayList<Integer> allIds) {
        mItemList = allIds;
    }

    public interface OnItemSelectedListener {
        public void onTripSelected(ClientTripData tripData);
    }
}
