/*
 * Response wrapping a list of TripData for a trip fetch. The list is created lazily by addTrip.
 */
package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class FetchTripsResponse {

	@Expose
	private ArrayList<TripData> trips;

	public void setTrips(ArrayList<TripData> trips) {
		this.trips = trips;
	}

	public ArrayList<TripData> getTrips() {
		return trips;
	}
	
	public void addTrip(TripData td) {
		// A response with no trips added keeps trips null.
		if (this.trips == null) trips = new ArrayList<TripData>();
		trips.add(td);
	}
}
