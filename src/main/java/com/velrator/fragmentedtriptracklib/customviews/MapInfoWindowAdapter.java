/*
 * Supplies Google Maps info-window contents for two kinds of marker. One is the single
 * trip-position marker registered through setTripPositionMarker; the others are inbox-message
 * markers looked up in a map shared with the caller. getInfoWindow returns null, so the map keeps
 * its default frame and asks getInfoContents, which picks the builder. The trip window shows time,
 * duration and distance with progress bars relative to the trip totals. A message window shows
 * text and time, plus either an image or the sender's name and avatar.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.helper.JsonHelper;
import com.velrator.fragmentedtriptracklib.trip.ClientInboxMessage;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.TripPointPosition;
import com.velrator.fragmentedtriptracklib.utils.DateTimeUtils;
import com.velrator.triptrackercommon.common.InboxMessage;
import com.velrator.triptrackercommon.common.PostTripImage;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.text.DateFormat;
import java.util.HashMap;

@SuppressLint("InflateParams")
public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private Context mContext;
    private Marker mTripPositionMarker;
    private TripPointPosition mTripPointPosition;
    /**
     * Held by reference, so markers the caller adds to this map later are found without
     * re-creating the adapter.
     */
    private HashMap<Marker, ClientInboxMessage> markerMessageMap;
    private boolean mIsLive;

    public MapInfoWindowAdapter(Context ctx, HashMap<Marker, ClientInboxMessage> markerMessageMap) {
        mContext = ctx;
        this.markerMessageMap = markerMessageMap;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View v = null;

        // Until setTripPositionMarker is called, the field is null, equals is false and every
        // marker goes to the message lookup.
        if (marker.equals(mTripPositionMarker)) {
            v = buildTripPositionInfoWindow(mTripPointPosition);
        } else {
            ClientInboxMessage cim = markerMessageMap.get(marker);
            if (cim != null) {
                v = buildMessageInfoWindow(cim);
            } else {
                Log.w("triptrack", "Unexpected marker");
            }
        }

        // A null result here makes the map fall back to its default info-window contents.
        return(v);
    }



    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }


    /**
     * The position and live flag are stored with the marker; mIsLive later picks how the total
     * trip duration is computed.
     */
    public void setTripPositionMarker(Marker tripPositionMarker, TripPointPosition tripPointPosition, boolean isLive) {
        mTripPositionMarker = tripPositionMarker;
        mTripPointPosition = tripPointPosition;
        mIsLive = isLive;
    }

// ========== BUILD INFO WINDOWS ========== /

    private View buildMessageInfoWindow(ClientInboxMessage cim) {
        View v;

        if (cim == null) {
            v = null;
        } else {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            String time = DateTimeUtils.getFormattedTime(mContext, cim.getPostTime());
            DateFormat.getDateInstance(DateFormat.SHORT).format(cim.getPostTime());

            // For image messages the message field holds JSON that is parsed into a PostTripImage.
            // A null caption hides its view with GONE, so no empty line is left.
            if (cim.getType().equals(InboxMessage.Type.MSG_TRIP_IMAGE)) {
                v = inflater.inflate(R.layout.info_window_inbox_image_message, null);

                PostTripImage pti = JsonHelper.fromJson(cim.getMessage(), PostTripImage.class);

                TextView msgTextView = (TextView) v.findViewById(R.id.inbox_msg_msg_value);
                if (pti.getMessage() != null) {
                    msgTextView.setText(pti.getMessage());
                } else {
                    msgTextView.setVisibility(View.GONE);
                }

                TextView dateTime = (TextView) v.findViewById(R.id.info_window_datetime);
                dateTime.setText(time);

                ImageView image = (ImageView) v.findViewById(R.id.inbox_msg_image);
                image.setImageBitmap(cim.getBitmap());
            } else {
                v = inflater.inflate(R.layout.info_window_inbox_message, null);

                TextView msgTextView = (TextView) v.findViewById(R.id.inbox_msg_msg_value);
                msgTextView.setText(cim.getMessage());

                TextView timeValue = (TextView) v.findViewById(R.id.info_window_datetime);
                timeValue.setText(time);

                TextView senderText = (TextView) v.findViewById(R.id.inbox_msg_sender_value);
                senderText.setText(mContext.getString(R.string.triptrack_inbox_msg_details_from, cim.getDisplayName(mContext)));

                CircleImageView senderIv = (CircleImageView) v.findViewById(R.id.senderImage);

                // The avatar source depends on direction: outgoing messages use the app user's
                // bitmap, and incoming ones use the bitmap for the sender's email. Other types
                // keep the layout's default image.
                if (cim.getType().equals(InboxMessage.Type.MSG_MOBILE_TO_FOLLOWERS)) {
                    senderIv.setImageBitmap(((TripTrackApp) mContext.getApplicationContext()).getUser_2().getBitmap());
                } else if (cim.getType().equals(InboxMessage.Type.MSG_FOLLOWER_TO_MOBILE)) {
                    senderIv.setImageBitmap(((TripTrackApp) mContext.getApplicationContext()).getBitmapForEmail(cim.getSender()));
                }
            }
        }

        return(v);
    }


    private View buildTripPositionInfoWindow(TripPointPosition tripPoint) {
        TripTrackApp app = (TripTrackApp) mContext.getApplicationContext();

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because info-window views are rendered standalone; the
        // class-level InflateParams suppression covers this.
        View v = inflater.inflate(R.layout.info_window_trip_point, null);

        TextView timeValue = (TextView) v.findViewById(R.id.info_window_datetime);
        ProgressBar pgDuration = (ProgressBar) v.findViewById(R.id.progress_duration);
        TextView tvDuration = (TextView) v.findViewById(R.id.value_duration);
        TextView tvTotalDuration = (TextView) v.findViewById(R.id.value_total_duration);
        ProgressBar pgDistance = (ProgressBar) v.findViewById(R.id.progress_distance);
        TextView tvDistance = (TextView) v.findViewById(R.id.value_distance);
        TextView tvTotalDistance = (TextView) v.findViewById(R.id.value_total_distance);

        String time = DateTimeUtils.getFormattedTime(mContext, tripPoint.getPoint().getTime());
        ClientTripData ctd = tripPoint.getClientTripData();
        long totalDuration = ctd.getTotalTripDuration(mIsLive);
        // Elapsed time from the trip start to this point, in the same units as the point time.
        long pointDuration = tripPoint.getPoint().getTime() - ctd.getFromTime();
        double totalDistance = ctd.getDistance();
        double pointDistance = tripPoint.getDistanceAtPoint();

        timeValue.setText(time);
        // Multiplying before dividing keeps integer precision: 30 of 120 minutes gives 100*30/120
        // = 25. A zero total is shown as 0.
        pgDuration.setProgress(totalDuration == 0 ? 0 : (int) (100 * pointDuration / totalDuration));
        tvDuration.setText(app.getDurationString(pointDuration));
        tvTotalDuration.setText(app.getDurationString(totalDuration));
        // Computed in double before truncating: 3.0 of 12.0 distance units gives 25.
        pgDistance.setProgress((int) (100 * pointDistance / totalDistance));
        tvDistance.setText(app.getDistanceString(pointDistance));
        tvTotalDistance.setText(app.getDistanceString(totalDistance));

        return v;
    }
}
