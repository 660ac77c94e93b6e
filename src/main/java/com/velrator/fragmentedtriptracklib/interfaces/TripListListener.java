/*
 * Trip list contract: select, show or delete one trip; delete, compute stats for or assign a
 * category to a Vector of selected trips; fetch trips; return trips in a TreeMap ordered by
 * Integer key; report a match count and a too-many-trips signal.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.fragmentedtriptracklib.trip.ClientTripData;

import java.util.TreeMap;
import java.util.Vector;

public interface TripListListener
{
    void onTripSelected (ClientTripData ctd);
    void deleteTrip(ClientTripData ctd);
    void fetchTrips();
    void deleteSelectedTrips(Vector<ClientTripData> trips);
    void statsSelectedTrips(Vector<ClientTripData> selectedTrips);
    void assignCategorySelectedTrips(Vector<ClientTripData> selectedTrips);
    TreeMap<Integer, ClientTripData> getTrips();
    void showTrip (ClientTripData ctd);
    void setNbMatches(int nbTrips);
    void tooManyTrips();

}
