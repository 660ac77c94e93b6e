/*
 * Returns a trip id, requests full data for a given id, and reports a ClientTripData once it is
 * rendered on the map.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.fragmentedtriptracklib.trip.ClientTripData;

public interface TripListener
{
    Integer getTripId ();
    void fetchTripFullData(Integer tripId);
    void onTripRenderedOnMap(ClientTripData mTrip);

}
