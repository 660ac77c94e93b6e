/*
 * Places Google Map markers for a trip's inbox messages at the trip point each message refers to.
 * There are separate icons and titles for messages sent by the user, messages from followers, and
 * trip images. positionMessages goes through the messages the trip has not yet processed, adds a
 * marker for each one that can be placed, and returns a map from each marker to its message so
 * taps can be resolved. The trip's last-processed index is advanced, so a repeat call adds markers
 * only for new messages.
 */
package com.velrator.fragmentedtriptracklib.helper;

import android.graphics.Bitmap;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.trip.ClientInboxMessage;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Google Map Helper to position ClientInbox messages.
 */

@SuppressWarnings("WeakerAccess")
public class ClientInboxMessageMapHelper {

    /**
     * Positions a ClientInboxMessage marker on the MAp
     * @param app  Application
     * @param map GoogleMap
     * @param clientInboxMessage ClientInboxMessage
     * @param td ClientTripData
     * @return Marker
     */
    public static Marker positionOneMessageMarker(TripTrackApp app, GoogleMap map, ClientInboxMessage clientInboxMessage, ClientTripData td) {
        // Same as the sized overload, using the NORMAL marker size.
        return positionOneMessageMarker( app,  map,  clientInboxMessage,  td,  UserMarker.Size.NORMAL);
    }

    /**
     * Returns null when the trip has no points, when the message has no point index, or when its
     * type is none of the three handled here.
     */
    public static Marker positionOneMessageMarker(TripTrackApp app, GoogleMap map, ClientInboxMessage clientInboxMessage, ClientTripData td, UserMarker.Size size) {

        Marker marker = null;

        if (td.hasPoints() && (clientInboxMessage.getTripPointIdx() != null)) {
            int idx = clientInboxMessage.getTripPointIdx() ;
            // An index past the end is clamped to the last point, so with 10 points an index of 12
            // uses point 9. Placing messages at the last point keeps them visible while the trip's
            // points lag behind.
            if (idx >= td.getNbPoints()) idx = td.getNbPoints() - 1;
            ClientTripPoint tp = td.getPoints().get(idx);
            switch (clientInboxMessage.getType()) {
                case MSG_MOBILE_TO_FOLLOWERS: {
                    Bitmap iconMobileToFollowers = UserMarker.getTripMarker(app, UserMarker.Type.MSG_MOBILE_TO_FOLLOWERS, size);
                    // The anchor (0.5, 1) puts the bottom centre of the icon on the point, so a
                    // pin-shaped marker tips at the location.
                    marker = map.addMarker(new MarkerOptions()
                            .position(tp.getLatLng())
                            .icon(BitmapDescriptorFactory.fromBitmap(iconMobileToFollowers))
                            .anchor(0.5f, 1.0f)
                            .title("Msg sent by me:")
                            .snippet(clientInboxMessage.getMessage()));
                }
                break;
                case MSG_FOLLOWER_TO_MOBILE: {
                    Bitmap iconFollowerToMobile = UserMarker.getTripMarker(app, UserMarker.Type.MSG_FOLLOWER_TO_MOBILE, size);
                    marker = map.addMarker(new MarkerOptions()
                            .position(tp.getLatLng())
                            .icon(BitmapDescriptorFactory.fromBitmap(iconFollowerToMobile))
                            .anchor(0.5f, 1.0f)
                            .title("Msg from " + clientInboxMessage.getSender())
                            .snippet(clientInboxMessage.getMessage()));
                }
                break;
                case MSG_TRIP_IMAGE: {
                    Bitmap iconTripImage = UserMarker.getTripMarker(app, UserMarker.Type.TRIP_IMAGE, size);
                    // For image messages the message text is the label shown in the marker
                    // snippet.
                    String text = (clientInboxMessage.getMessage());                        // Image Label
                    marker = map.addMarker(new MarkerOptions()
                            .position(tp.getLatLng())
                            .icon(BitmapDescriptorFactory.fromBitmap(iconTripImage))
                            .anchor(0.5f, 1f)
                            .title("Image from " + clientInboxMessage.getSender()) // Image sender
                            .snippet(text));
                }
                break;
            }
        }
        return marker;
    }
    /**
     * Same as the sized overload, using the NORMAL marker size.
     */
    public static HashMap<Marker, ClientInboxMessage> positionMessages(TripTrackApp app,GoogleMap map, ClientTripData td) {
        return positionMessages(app,map,td,UserMarker.Size.NORMAL);
    }
    /**
     * Returns a hasMap that points from a Google Marker to a ClientInboxMessage
     * @param app Application
     * @param map  GoogleMap
     * @param td ClientTripData
     * @param size  Size of Markers to position
     * @return HashMap<Marker, ClientInboxMessage>
     */

    public static HashMap<Marker, ClientInboxMessage> positionMessages(TripTrackApp app,GoogleMap map, ClientTripData td, UserMarker.Size size) {

        // Stays null when the trip has no message list, so callers must tell null (nothing to
        // process) apart from an empty map (nothing new).
        HashMap<Marker, ClientInboxMessage> markerMap = null;
        ArrayList<ClientInboxMessage> messages = td.getInboxMessages();

        if (messages != null) {
            // Resumes after the messages handled by earlier calls. With the index at 3 and 5
            // messages, only messages 3 and 4 get markers.
            int idx = td.getLastProcessedMessageIdx();
            markerMap = new HashMap<>();
            for (; idx < messages.size(); idx++) {
                ClientInboxMessage cim = messages.get(idx);
                Marker m = positionOneMessageMarker(app, map, cim, td, size);
                // Messages that cannot be placed are skipped but still count as processed, so they
                // are not tried again later.
                if (m != null) {
                    markerMap.put(m, cim);
                }
            }
            // After the loop idx equals the list size, so the next call starts after every message
            // seen so far.
            td.setLastProcessedMessageIdx(idx);
        }
        return markerMap;
    }
}
