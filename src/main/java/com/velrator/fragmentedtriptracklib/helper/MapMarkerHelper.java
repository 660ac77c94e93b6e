/*
 * Adds a top-speed marker to a Google map at a trip point's position. The icon comes from
 * UserMarker at the requested size. The snippet combines the point's speed, formatted in the app's
 * unit, with the point's formatted time. The Marker is returned so the caller can later change or
 * remove it, and the shorter overload uses the NORMAL size.
 */
package com.velrator.fragmentedtriptracklib.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;
import com.velrator.fragmentedtriptracklib.utils.DateTimeUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapMarkerHelper
{
    public static Marker addTopSpeedMarker(Context context, GoogleMap map, ClientTripPoint tp, UserMarker.Size size)
    {
        TripTrackApp app = ((TripTrackApp) (context.getApplicationContext()));
        String time = DateTimeUtils.getFormattedTime(context, tp.getTime());
        String speed = app.getSpeedString(tp.getSpeed());
        String unit = app.getSpeedUnitString();
        Bitmap msMarker = UserMarker.getTripMarker(app, UserMarker.Type.MAX_SPEED, size);
        // The string resource receives two arguments: the speed and its unit joined by one space,
        // and the formatted time.
        String hsContent = app.getString(R.string.triptrack_high_speed_marker_content, speed +" "+unit, time);
        // The anchor (0.5, 1.0) places the bottom-centre of the icon on the point, so the icon
        // sits just above the location.
        return map.addMarker(new MarkerOptions()
                             .position(tp.getLatLng())
                             .title(app.getString(R.string.triptrack_high_speed_marker_title))
                             .icon(BitmapDescriptorFactory.fromBitmap(msMarker))
                             .anchor(0.5f, 1.0f)
                             .snippet(hsContent));
    }
    public static Marker addTopSpeedMarker(Context context, GoogleMap map, ClientTripPoint tp)
    {
	    return addTopSpeedMarker(context, map, tp, UserMarker.Size.NORMAL);
    }    
}
