/*
 * Shows a list of TripLogEvent entries in a RecyclerView, one row per event inflated from
 * log_list_item_layout. onBindViewHolder passes each event and its index to
 * ViewHolder.setDataView. That method resets the recycled row, fills the text lines according to
 * the event type, and chooses one picture: a scaled posted photo in the second image view, or
 * otherwise a marker, icon or avatar bitmap in the circular one. The index is stored as a tag on
 * the row and on its three clickable children, and onClick reads it back to report either a
 * picture click or a body click to the listener that every holder shares. The adapter keeps the
 * caller's list by reference.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.OnLogItemClickListener;
import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherData;
import com.velrator.fragmentedtriptracklib.db.dao.DbImageDAO;
import com.velrator.fragmentedtriptracklib.helper.UserMarker;
import com.velrator.fragmentedtriptracklib.trip.ClientImageUploadResponse;
import com.velrator.fragmentedtriptracklib.triplog.TripLogEvent;

import java.util.ArrayList;
import java.util.Map;

public class RecyclerTripLogListAdapter extends RecyclerView.Adapter<RecyclerTripLogListAdapter.ViewHolder> {

    private Context mContext;
    /**
     * May be null, in which case the list shows as empty.
     */
    private ArrayList<TripLogEvent> mLogList;
    /**
     * Handed to each ViewHolder when it is created and called with row indexes when a row is
     * clicked.
     */
    private OnLogItemClickListener mOnClickListener;

    public RecyclerTripLogListAdapter(Context c, ArrayList<TripLogEvent> logEvents, OnLogItemClickListener onClickListener){
        mContext = c;
        mLogList = logEvents;
        mOnClickListener = onClickListener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The layout's root
        // must be a LinearLayout, because the ViewHolder casts it to one.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.log_list_item_layout, parent, false);

        return new ViewHolder(v, mOnClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The index passed here becomes the tag that onClick reports, so a click reports the
        // position the row had when it was last bound.
        holder.setDataView(mContext, mLogList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return (mLogList != null)?mLogList.size():0;
    }


    /**
     * Holds the views of one row and handles clicks on the row root, both images and the details
     * icon.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Circular image for markers, weather icons and avatars; it is hidden whenever a posted
         * photo is shown.
         */
        CircleImageView mLogItemImg1;
        /**
         * Shows the thumbnail of a posted trip image.
         */
        ImageView mLogItemImg2;
        /**
         * Details icon, made visible only for received inbox messages and posted images; a click
         * on it counts as a picture click.
         */
        ImageView mViewDetails;
        TextView mDateOfEvent;
        TextView mTypeOfEvent;
        TextView mCustomLine1;
        TextView mCustomLine2;

        /**
         * The row root itself, kept so that it can carry the position tag.
         */
        LinearLayout mLayout;

        OnLogItemClickListener mOnClickListener;

        public ViewHolder(View v , OnLogItemClickListener onClickListener) {
            super(v);

            mOnClickListener = onClickListener;

            mLogItemImg1 = (CircleImageView) v.findViewById(R.id.logItemImage);
            mLogItemImg2 = (ImageView) v.findViewById(R.id.logItemImage2);
            mViewDetails = (ImageView) v.findViewById(R.id.view);
            mDateOfEvent = (TextView) v.findViewById(R.id.dateOfEvent);
            mTypeOfEvent = (TextView) v.findViewById(R.id.typeOfEvent);
            mCustomLine1 = (TextView) v.findViewById(R.id.custom1);
            mCustomLine2 = (TextView) v.findViewById(R.id.custom2);

            // The root and the three child views all route their clicks to onClick, and each of
            // them gets its position tag in setDataView.
            v.setOnClickListener(this);

            mLayout = (LinearLayout) v;

            mLogItemImg1.setOnClickListener(this);
            mLogItemImg2.setOnClickListener(this);
            mViewDetails.setOnClickListener(this);

        }

        /**
         * c must be a context whose application object is a TripTrackApp. Because rows are
         * recycled, the views are first reset to a neutral state. The switch then sets the texts
         * and at most one of the two bitmaps, and the block after the switch decides which image
         * view is shown.
         */
        public void setDataView(Context c, TripLogEvent logEvent, int position){

            TripTrackApp app = (TripTrackApp) c.getApplicationContext();

            // The reset is needed because a recycled row may still show state from another event
            // type, for example a details icon left visible from a message row.
            mLogItemImg1.setVisibility(View.INVISIBLE);
            mLogItemImg2.setVisibility(View.INVISIBLE);
            mViewDetails.setVisibility(View.GONE);

            // The same index goes on every clickable view so that onClick can map any of them back
            // to the list.
            mViewDetails.setTag(position);
            mLogItemImg1.setTag(position);
            mLogItemImg2.setTag(position);
            mLayout.setTag(position);

            TripLogEvent.Type t = logEvent.getType();
            String d = logEvent.getFormatedDate(c);
            Map<String, String> data = logEvent.getData();
            Object o = logEvent.getObject();

            int imgRes = 0;
            // imgBmp is meant for the circular view and imgBmp2 for the photo view; imgBmp2 wins
            // if both are set.
            Bitmap imgBmp = null;
            Bitmap imgBmp2 = null;

            mDateOfEvent.setText(d);
            // Visibility is set back here because LOG_TOP_SPEED hides this label when no speed is
            // stored.
            mTypeOfEvent.setVisibility(View.VISIBLE);

            switch (t){
                case LOG_TRIP_START:
                    mTypeOfEvent.setText(R.string.triptrack_log_tripstart);
                    mCustomLine1.setVisibility(View.GONE);
                    mCustomLine2.setVisibility(View.GONE);
                    imgBmp = UserMarker.getTripMarker(c, UserMarker.Type.START, UserMarker.Size.NORMAL);
                    break;

                case LOG_TRIP_PAUSED:
                    mTypeOfEvent.setText(R.string.triptrack_log_trippaused);
                    mCustomLine1.setVisibility(View.GONE);
                    mCustomLine2.setVisibility(View.GONE);
                    imgBmp = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_trip_paused);
                    break;

                case LOG_TRIP_RESUMED:
                    mTypeOfEvent.setText(R.string.triptrack_log_tripresumed);
                    mCustomLine1.setVisibility(View.GONE);
                    mCustomLine2.setVisibility(View.GONE);
                    imgBmp = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_trip_resumed);
                    break;

                case LOG_TRIP_STOPPED:
                    mTypeOfEvent.setText(R.string.triptrack_log_tripend);
                    mCustomLine1.setVisibility(View.GONE);
                    mCustomLine2.setVisibility(View.GONE);
                    imgBmp = UserMarker.getTripMarker(c, UserMarker.Type.END, UserMarker.Size.NORMAL);
                    break;

                case LOG_MSG_POST:
                    mTypeOfEvent.setText(R.string.triptrack_log_msgpost);
                    mCustomLine1.setVisibility(View.VISIBLE);
                    mCustomLine1.setText(data.get(TripLogEvent.POST));
                    mCustomLine2.setVisibility(View.GONE);
                    imgBmp = UserMarker.getTripMarker(c, UserMarker.Type.MSG_MOBILE_TO_FOLLOWERS, UserMarker.Size.NORMAL);
                    break;

                case LOG_FOLLOWER_CONTACTED_OK:
                    mTypeOfEvent.setText(R.string.triptrack_log_followerok);

                    // Name and email go on separate lines only when both exist and differ apart
                    // from case. If the name equals the email, or either one is missing, only the
                    // email is shown, on the first line.
                    String eMail = data.get(TripLogEvent.EMAIL);
                    String dn = data.get(TripLogEvent.DISPLAYNAME);
                    if ((dn !=null) && (eMail !=null) && (!eMail.equalsIgnoreCase(dn))){
                        mCustomLine1.setVisibility(View.VISIBLE);
                        mCustomLine1.setText(dn);
                        mCustomLine2.setVisibility(View.VISIBLE);
                        mCustomLine2.setText(eMail);
                    } else {
                        mCustomLine1.setVisibility(View.VISIBLE);
                        mCustomLine1.setText(eMail);
                        mCustomLine2.setVisibility(View.GONE);
                    }

                    imgBmp = app.getBitmapForEmail(eMail);

                    break;

                case LOG_FOLLOWER_CONTACTED_ERROR:
                    mTypeOfEvent.setText(R.string.triptrack_log_followererror);

                    // Unlike the success case, the display name is shown whenever it is present,
                    // even if it equals the email. No bitmap is set here, so the circular image
                    // ends up invisible.
                    if (data.get(TripLogEvent.DISPLAYNAME) != null) {
                        mCustomLine1.setVisibility(View.VISIBLE);
                        mCustomLine1.setText(data.get(TripLogEvent.DISPLAYNAME));
                        mCustomLine2.setVisibility(View.VISIBLE);
                        mCustomLine2.setText(data.get(TripLogEvent.EMAIL));
                    } else {
                        mCustomLine1.setVisibility(View.VISIBLE);
                        mCustomLine1.setText(data.get(TripLogEvent.EMAIL));
                        mCustomLine2.setVisibility(View.GONE);
                    }
                    break;

                case LOG_TOP_SPEED:
                    mTypeOfEvent.setText(R.string.triptrack_log_topspeed);

                    // -1 marks a value that is missing or unparsable. Float.valueOf throws on null
                    // or non-numeric text, and the catch leaves -1 in place. The row then shows
                    // only the date; a stored speed of exactly -1 is treated the same way.
                    float ts = -1.0f;
                    try {
                        ts = Float.valueOf(data.get(TripLogEvent.TOP_SPEED));
                    } catch (Exception e){

                    }

                    if (ts != -1.0f) {
                        String speedUnit = " " + app.getSpeedUnitString();
                        String maxSpeed = app.getSpeedString(ts) + speedUnit;
                        mCustomLine1.setVisibility(View.VISIBLE);
                        mCustomLine1.setText(c.getString(R.string.triptrack_stats_maxspeed, maxSpeed));
                        mCustomLine2.setVisibility(View.GONE);
                        imgBmp = UserMarker.getTripMarker(c, UserMarker.Type.MAX_SPEED, UserMarker.Size.NORMAL);
                    } else {
                        mTypeOfEvent.setVisibility(View.GONE);
                        mCustomLine1.setVisibility(View.GONE);
                        mCustomLine2.setVisibility(View.GONE);
                    }
                    break;

                case LOG_WEATHER:
                    String serverString = data.get(TripLogEvent.WEATHER);
                    if (serverString != null) {
                        // The stored server text is parsed into a WeatherData, which provides the
                        // description, the formatted temperature and the icon.
                        WeatherData wd = new WeatherData(serverString);
                        String formatedTemp = wd.getFormatedTemperature(c);
                        mTypeOfEvent.setText(wd.getDescription());
                        mCustomLine1.setVisibility(View.VISIBLE);
                        mCustomLine1.setText(formatedTemp);
                        mCustomLine2.setVisibility(View.GONE);
                        // Icon bitmaps are cached in the app under the icon id, so each icon is
                        // decoded once and reused by later rows.
                        imgBmp = app.getBitmapCacheFor(wd.getIconId().toString());
                        if (imgBmp == null) {
                            imgBmp = BitmapFactory.decodeResource(c.getResources(), wd.getIconRes(c));
                            app.putBitmapCacheFor(imgBmp, wd.getIconId().toString());
                        }
                    }
                    break;

                case LOG_INBOX_FOLLOWER_FOLLOWING:
                    // The message text itself goes in the type line, and the avatar is looked up
                    // by the sender's email.
                    mTypeOfEvent.setText(data.get(TripLogEvent.MSG_MESSAGE));
                    mCustomLine1.setVisibility(View.GONE);
                    mCustomLine2.setVisibility(View.GONE);
                    String email = data.get(TripLogEvent.MSG_SENDER_EMAIL);
                    imgBmp = app.getBitmapForEmail(email);
                    break;

                case LOG_INBOX_MESSAGE_RECEIVED:
                    mViewDetails.setVisibility(View.VISIBLE);
                    // The raw sender name is passed through the app's display-name lookup and then
                    // formatted into the "follower says" string.
                    String dn2 = app.getPersonDisplayName(data.get(TripLogEvent.MSG_SENDER_NAME));
                    String email2 = data.get(TripLogEvent.MSG_SENDER_EMAIL);
                    mTypeOfEvent.setText(c.getString(R.string.triptrack_inbox_follower_says, dn2));
                    mCustomLine1.setVisibility(View.VISIBLE);
                    mCustomLine1.setText(data.get(TripLogEvent.MSG_MESSAGE));
                    mCustomLine2.setVisibility(View.GONE);
                    imgBmp = app.getBitmapForEmail(email2);
                    break;

                case LOG_INBOX_MESSAGE_SENT:
                    mTypeOfEvent.setText(R.string.triptrack_inbox_i_say);
                    mCustomLine1.setVisibility(View.VISIBLE);
                    mCustomLine1.setText(data.get(TripLogEvent.MSG_MESSAGE));
                    mCustomLine2.setVisibility(View.GONE);
                    // A sent message shows the bitmap of the app's own user object.
                    imgBmp = app.getUser_2().getBitmap();
                    break;

                case LOG_TRIP_IMAGE_POSTED:
                    // The event object is expected to be a ClientImageUploadResponse; without one,
                    // this row gets no picture.
                    if (o != null) {
                        mViewDetails.setVisibility(View.VISIBLE);
                        ClientImageUploadResponse clientImageUploadResponse = (ClientImageUploadResponse) o;
                        mTypeOfEvent.setText(R.string.triptrack_post_image_posted);
                        String text = data.get(TripLogEvent.MSG_MESSAGE);
                        if (text != null) {
                            mCustomLine1.setVisibility(View.VISIBLE);
                            mCustomLine1.setText(text);
                        } else {
                            mCustomLine1.setVisibility(View.GONE);
                        }
                        mCustomLine2.setVisibility(View.GONE);

                        // get bitmap
                        Bitmap b = clientImageUploadResponse.getBitmap();
                        // On the first bind the bitmap is loaded from DbImageDAO, keyed by the
                        // image URL, and stored back on the response so later rebinds skip the
                        // lookup.
                        if (b == null) {
                            b = DbImageDAO.getBitmapFromKey(clientImageUploadResponse.getUrl());
                            clientImageUploadResponse.setBitmap(b);
                        }

                        // scale bitmap
                        imgBmp2 = ThumbnailUtils.extractThumbnail(b, c.getResources().getDimensionPixelSize(R.dimen.trip_log_image_width),
                                c.getResources().getDimensionPixelSize(R.dimen.trip_log_image_height));
                    }
                    break;
            }
            // Priority order: posted photo, then bitmap, then drawable resource, and otherwise the
            // circular image is hidden. In that last branch the second image is already invisible
            // from the reset.
            if (imgBmp2 != null){
                mLogItemImg2.setImageBitmap(imgBmp2);
                mLogItemImg2.setVisibility(View.VISIBLE);
                mLogItemImg1.setVisibility(View.GONE);
            } else if (imgBmp != null){
                mLogItemImg1.setImageBitmap(imgBmp);
                mLogItemImg1.setVisibility(View.VISIBLE);
                mLogItemImg2.setVisibility(View.GONE);
            } else if (imgRes != 0){
                mLogItemImg1.setImageResource(imgRes);
                mLogItemImg1.setVisibility(View.VISIBLE);
                mLogItemImg2.setVisibility(View.GONE);
            } else {
                mLogItemImg1.setVisibility(View.INVISIBLE);
            }

        }

        /**
         * Clicks on the posted picture or the details icon are reported as picture clicks,
         * any other click in the row as a click on the event body.
         * @param v
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The tag is the Integer set in setDataView, unboxed here.
            int pos = (int) v.getTag();
            // A click on the circular image matches neither id and falls through to the body
            // branch.
            if (id == R.id.logItemImage2){
                mOnClickListener.onPictureViewClicked(pos);
            } else if (id == R.id.view) {
                mOnClickListener.onPictureViewClicked(pos);
            } else {
                mOnClickListener.onEventBodyClicked(pos);
            }

        }
    }

}
