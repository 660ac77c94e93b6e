/*
 * Binds a list of trip thumbnails to RecyclerView rows, each showing an image, a category color,
 * the trip name, start time, start date and one value picked by the current sort type. Text comes
 * from the application object's trip record for the thumbnail's trip id. The image comes from the
 * thumbnail's own bitmap, or from a download request whose callback stores the bitmap back into
 * the shared list and asks the adapter to redraw that entry. The list, sort type and selection
 * listener live in the adapter, and each holder reads them when it is bound, so changes through
 * the setters show only on rows bound later.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.bitmapuploader.FileDownloadListener;
import com.velrator.fragmentedtriptracklib.bitmapuploader.ThumbnailDownloaderReq;
import com.velrator.fragmentedtriptracklib.bitmapuploader.ThumbnailDownloaderTask;
import com.velrator.fragmentedtriptracklib.fragments.TripTextListFragment;
import com.velrator.fragmentedtriptracklib.images.TripImageThumbnail;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TripThumbnailListAdapter extends RecyclerView.Adapter<TripThumbnailListAdapter.ThumbnailViewHolder> {
    // *********
    // ** Fields
    // *********
    private List<TripImageThumbnail> mThumbnailItemList;
    /**
     * Used by holders to build download requests and to reach the TripTrackApp application object.
     */
    private Context mContext;
    /**
     * Read at every bind to choose which value column a row shows.
     */
    private TripTextListFragment.SortType mSortType;
    /**
     * May stay null; clicks are then ignored.
     */
    private OnItemSelectedListener mOnItemSelectedListener;


    // *****************
    // ** Public Methods
    // *****************


    public TripThumbnailListAdapter(Context context, List<TripImageThumbnail> thumbnailItemList, TripTextListFragment.SortType sortType) {
        // Stores the caller's list itself, so the remove methods below also change the caller's
        // list.
        this.mThumbnailItemList = thumbnailItemList;
        this.mContext = context;
        this.mSortType = sortType;
    }

    /**
     * Any exception during the lookup yields false instead of propagating, so an out-of-range
     * position or a null entry simply reads as "no bitmap yet".
     */
    public boolean hasAlreadyBitmapAtPosition(int position) {
        boolean hasb = false;
        try {
            hasb = (mThumbnailItemList.get(position).getBitmap() != null);
        } catch (Exception e) {
            // Do nothing
        }
        return hasb;
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trip_thumbnail_item_layout, viewGroup, false);
        return new ThumbnailViewHolder(this, v);
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder customViewHolder, int i) {
        // Position i indexes the list directly, so the list must still hold getItemCount() entries
        // when binding happens.
        TripImageThumbnail thumbnailItem = mThumbnailItemList.get(i);
        
        // The sort type and listener are passed on each bind, so a recycled holder always uses the
        // adapter's current values.
        customViewHolder.setThumbnailImage(thumbnailItem, mSortType, i, mOnItemSelectedListener);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows.
        return (mThumbnailItemList != null ? mThumbnailItemList.size() : 0);
    }

    /**
     * Nothing is notified here; rows already on screen keep their old value until they are
     * rebound.
     */
    public void setSortType(TripTextListFragment.SortType sortBy) {
        this.mSortType = sortBy;
    }

    /**
     * Removes every entry whose trip id equals tripId, not just the first one. Passing a boxed
     * Integer selects this overload, while an int argument selects remove(int index). No change is
     * notified.
     */
    public void remove(Integer tripId) {
        if (mThumbnailItemList != null) {
            Iterator<TripImageThumbnail> iterator = mThumbnailItemList.iterator();
            while (iterator.hasNext()) {
                TripImageThumbnail tit = iterator.next();
                if (tit.getTripId().equals(tripId)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException from the List, and no change is
     * notified.
     */
    public void remove(int index) {
        if (mThumbnailItemList != null) {
            mThumbnailItemList.remove(index);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Replaces the list reference without notifying, so the caller must refresh the adapter
     * afterward.
     */
    public void setAll(ArrayList<TripImageThumbnail> list) {
        mThumbnailItemList = list;
    }


    /**
     * Being an inner class, the holder reads the enclosing adapter's mContext, mThumbnailItemList
     * and mOnItemSelectedListener directly.
     */
    public class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        // *********
        // ** Fields
        // *********
        private ImageView mThumbnailImage;
        private LinearLayout mCategoryColor;
        private TextView mTripName;
        private TextView mTripTime;
        private TextView mValueCriteria;
        private TextView mDate;
        /**
         * Set to the adapter that created this holder in onCreateViewHolder; the download callback
         * uses it to look up and update entries.
         */
        private TripThumbnailListAdapter mAdapter;
        /**
         * Fetched lazily at the first bind and then reused.
         */
        private TripTrackApp mApp;
        /**
         * Set at the end of each bind and read by onClick.
         */
        private Integer mTripId;

        // ******************
        // ** Public Methods
        // ******************


        public ThumbnailViewHolder(TripThumbnailListAdapter adapter, View view) {
            super(view);
            mThumbnailImage = (ImageView) view.findViewById(R.id.thumbnail);
            mCategoryColor = (LinearLayout) view.findViewById(R.id.category);
            mTripName = (TextView) view.findViewById(R.id.trip_name);
            mTripTime = (TextView) view.findViewById(R.id.trip_time);
            mValueCriteria = (TextView) view.findViewById(R.id.valueCriteria);
            mDate = (TextView) view.findViewById(R.id.date);
            mAdapter = adapter;
            // Makes the whole row clickable.
            view.setOnClickListener(this);
        }

        private void setThumbnailImage(final TripImageThumbnail thumbnail, TripTextListFragment.SortType sortType, int position, OnItemSelectedListener onItemSelectedListener) {
            // The holder has no field of this name, so this writes the adapter's listener field
            // with the value the adapter just passed in.
            mOnItemSelectedListener = onItemSelectedListener;

            // Uses the thumbnail's bitmap only when it has one and its trip id matches the list
            // entry at this position; otherwise it starts a download.
            if ((thumbnail.getBitmap()!=null) && (thumbnail.getTripId()==mThumbnailItemList.get(position).getTripId())) {
                // We have cache, thus no need for download
                mThumbnailImage.setImageBitmap(thumbnail.getBitmap());
            } else {
                // Shows a placeholder first, so a recycled row does not keep the previous trip's
                // image while the download runs.
                mThumbnailImage.setImageResource(R.drawable.ic_white_full_module_thumbnails);
                ThumbnailDownloaderReq thumbnailDownloaderReq = new ThumbnailDownloaderReq(mContext, thumbnail.getTripId(), thumbnail.getUrls());
                // The tag carries the bind-time position; the callback looks up the entry's
                // current position itself.
                thumbnailDownloaderReq.setTag(position);
                thumbnailDownloaderReq.setFileDownloaderListener(new FileDownloadListener() {
                    @Override
                    public void onSuccess(Context c, Bitmap bitmap, Object tag) {
                        // Finds the entry's position again with indexOf, because the list may have
                        // changed since bind; -1 means the thumbnail is gone, and the bitmap is
                        // dropped.
                        final int position = mAdapter.mThumbnailItemList.indexOf(thumbnail);
                        if (position < 0) {
                            return;
                        }
                        // Skips the update when a bitmap is already set, so the row is not stored
                        // or redrawn twice.
                        if (!mAdapter.hasAlreadyBitmapAtPosition(position)) {
                            mAdapter.mThumbnailItemList.get(position).setBitmap(bitmap);
                            // new Handler() binds to the Looper of the thread running onSuccess,
                            // so that thread must have one; the notify is posted to run later
                            // instead of inside this callback.
                            Handler handler = new Handler();
                            class ParamRunnable implements Runnable {
                                private int mPosition;

                                ParamRunnable(int position) {
                                    mPosition = position;
                                }

                                @Override
                                public void run() {
                                    // The position is looked up once more when the runnable runs,
                                    // overwriting the constructor's value, since entries may move
                                    // between posting and running.
                                    mPosition = mAdapter.mThumbnailItemList.indexOf(thumbnail);
                                    if (mPosition < 0) {
                                        return;
                                    }
                                    boolean hasb = (mAdapter.mThumbnailItemList.get(mPosition).getBitmap() != null);
                                    Log.d("triptrack", "Notifying bitmap loaded at position=" + mPosition + ", bitmap is " + hasb);
                                    // The rebind finds the stored bitmap and takes the cached
                                    // branch in setThumbnailImage.
                                    mAdapter.notifyItemChanged(mPosition);
                                }
                            }
                            ParamRunnable runnable = new ParamRunnable(position);
                            handler.post(runnable);
                        }
                    }

                    @Override
                    public void onFailure(Context c, Object tag) {
                        // On failure the row keeps the placeholder image and only a short toast is
                        // shown.
                        Toast.makeText(c, R.string.action_error_fetching_image, Toast.LENGTH_SHORT).show();
                    }
                });

                // Hands the request, with the listener set above, to ThumbnailDownloaderTask.
                ThumbnailDownloaderTask.getCacheOrFetchBitmap(mContext, thumbnailDownloaderReq);
            }

            if (mApp == null) {
                mApp = (TripTrackApp) mContext.getApplicationContext();
            }
            // Row text comes from the app's trip record for this id, not from the thumbnail
            // object.
            ClientTripData ctd = mApp.getTripDataFromId(thumbnail.getTripId());
            PredefCategory pc = PredefCategory.findCategoryFromString(ctd.getCategory());
            mCategoryColor.setBackgroundColor(pc.getColorCode());
            mTripName.setText(ctd.getUndatedName());
            mTripTime.setText(ctd.getFormatedStartTime());
            mDate.setText(ctd.getFormatedStartDate());
            String valueText;
            // AV_SPEED shows the average speed, DURATION shows the total trip duration, and
            // DISTANCE or any other value falls through to the distance.
            switch (sortType) {
                case AV_SPEED:
                    valueText = mApp.getFullSpeedString(ctd.getAverageSpeed());
                    break;
                case DURATION:
                    valueText = mApp.getDurationString(ctd.getTotalTripDuration(false));
                    break;
                case DISTANCE:
                default:
                    valueText = mApp.getDistanceString(ctd.getDistance());
            }
            mValueCriteria.setText(valueText);
            // Remembered so that a click reports the trip this row was last bound to.
            mTripId = ctd.getId();
        }

        @Override
        public void onClick(View v) {
            // The trip record is looked up again at click time from mTripId, not reused from the
            // bind.
            if (mOnItemSelectedListener != null) {
                TripTrackApp app = (TripTrackApp) mContext.getApplicationContext();
                mOnItemSelectedListener.onTripSelected(app.getTripDataFromId(mTripId));
            }
        }
    }

    /**
     * Provides a callback for when a user makes a selection in the UI.
     */
    // *********************
    // ** Embedded Interfaces
    // *********************
    public interface OnItemSelectedListener {
        public void onTripSelected(ClientTripData tripData);
    }
}
