/*
 * Binds one row of the trip list to a trip's data and reports taps on it. The adapter creates the
 * holder once per row view and calls setData on each bind. setData stores the context, the
 * listeners and the trip id that both click handlers later use. Ticking the checkbox updates the
 * trip's selected flag held by the application and notifies the checked listener, while tapping
 * the row passes the trip's data to the item-selected listener.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.fragments.TripTextListFragment;
import com.velrator.fragmentedtriptracklib.interfaces.OnTripCheckedListener;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

public class RecyclerTripItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private LinearLayout mCategoryColor;

    private TextView mTripName;

    private TextView mTripStartDate;

    private TextView mSortValue;

    private CheckBox mCheckbox;
    private CalendarStyleDateView mTripDateView;
    private RelativeLayout     hasImagesContainer;
    private TextView mImageCounter;

    /**
     * Set on each bind. When it is null, a row tap is only logged.
     */
    private RecyclerTripListAdapter.OnItemSelectedListener  mOnItemSelectedListener;


    /**
     * Looks up the child views once, so binding does not search the view hierarchy again. Both
     * click handlers read state that only setData fills in, so the holder must be bound before it
     * can react to taps.
     */
    public RecyclerTripItemViewHolder(View v) {
        super(v);
        mCategoryColor   = (LinearLayout) v.findViewById(R.id.category);
        mCheckbox        = (CheckBox) v.findViewById(R.id.itemCheckBox);
        mTripName        = (TextView) v.findViewById(R.id.tripName);
        mTripStartDate   = (TextView) v.findViewById(R.id.tripstartdate);
        mSortValue    = (TextView) v.findViewById(R.id.trip_distance);
        mTripDateView    = (CalendarStyleDateView) v.findViewById(R.id.tripDatecalendarView);
        hasImagesContainer = (RelativeLayout) v.findViewById(R.id.hasImagesContainer);
        mImageCounter = (TextView) v.findViewById(R.id.tripImageCtr);

        v.setOnClickListener(this);

        mCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                final boolean checked = cb.isChecked();
                final TripTrackApp app = (TripTrackApp) mContext.getApplicationContext();
                // The tag is the trip id stored by setData. A checkbox that was never bound has no
                // tag and is skipped.
                Integer id = (Integer) v.getTag();
                if (id != null) {
                    ClientTripData td = app.getTripDataFromId(id);
                    td.setSelected(checked);
                    if (mOnTripCheckedListener != null) mOnTripCheckedListener.onTripChecked(id, checked);
                }
            }
        });
    }

    private Context                         mContext;
    private OnTripCheckedListener mOnTripCheckedListener;


    /**
     * Rewrites every view in the row, since a recycled holder still shows the previous trip. The
     * checkbox state comes from the trip's stored selection, so ticks survive scrolling.
     */
    public void setData(ClientTripData td, Context context, TripTextListFragment.SortType sortType, OnTripCheckedListener onTripCheckedListener, RecyclerTripListAdapter.OnItemSelectedListener onItemSelectedListener) {

        TripTrackApp app = (TripTrackApp) context.getApplicationContext();
        mContext                = context;
        mOnTripCheckedListener  = onTripCheckedListener;
        mOnItemSelectedListener = onItemSelectedListener;
        mTripName.setText(td.getUndatedName());
        mTripStartDate.setText(td.getFormatedStartTime());
        mCheckbox.setChecked(td.isSelected());
        mCheckbox.setTag(td.getId());
        mTripDateView.setDate(td.getFromTime());
        PredefCategory pc = PredefCategory.findCategoryFromString(td.getCategory());
        mCategoryColor.setBackgroundColor(pc.getColorCode());
        mId = td.getId();
        // The row's id is the trip id the list's context menu acts on.
        itemView.setId(mId);
        if (td.getNbPostedImages() > 0) {
            hasImagesContainer.setVisibility(View.VISIBLE);
            // Appending an empty string turns the count into text. Passing the int directly would
            // make setText treat it as a string resource id.
            mImageCounter.setText(td.getNbPostedImages() + "");
        } else {
            hasImagesContainer.setVisibility(View.GONE);
        }

        // The value column follows the sort type. Distance, date and image-count sorts show the
        // distance, and the other two show duration or average speed. Any other sort type leaves
        // the value null and the text empty.
        String valueStr = null;
        switch (sortType) {
            case DISTANCE:
            case DATE:
            case NB_IMAGES:
                valueStr = app.getDistanceString(td.getDistance());
                break;
            case DURATION:
                valueStr = app.getDurationString(td.getTotalTripDuration(false));
                break;

            case AV_SPEED:
                valueStr = app.getFullSpeedString(td.getAverageSpeed().doubleValue());
                break;
        }

        mSortValue.setText(valueStr);
    }

    private Integer mId;

    /**
     * Looks the trip up by the id stored in setData and hands its data to the listener, if one was
     * set.
     */
    @Override
    public void onClick(View v) {
        Log.d("triptrack", "onClick, id=" + mId + " trip name=" + mTripName);
        if (mOnItemSelectedListener != null) {
            TripTrackApp app = (TripTrackApp) mContext.getApplicationContext();
            mOnItemSelectedListener.onTripSelected(app.getTripDataFromId(mId));
        }
    }

}
