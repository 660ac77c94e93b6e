/*
 * Carries a reverse-geocoding outcome back from GeocoderAsyncTask together with the listener to
 * notify. mSuccess is a Boolean object and stays null until set; the task sets it on each path it
 * catches. The address is set only on success, so it stays null after a failed lookup.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.geocoder;

import com.velrator.fragmentedtriptracklib.interfaces.GeocoderResponseListener;
import com.velrator.fragmentedtriptracklib.trip.TripPointAddress;

public class GeocoderResp {
	private Boolean mSuccess;
	private TripPointAddress mTripPointAddress;
	private GeocoderResponseListener mGeocoderResponseInterface;

	public Boolean isSuccess() {
		return mSuccess;
	}

	public void setSuccess(Boolean success) {
		this.mSuccess = success;
	}

	public TripPointAddress getTripPointAddress() {
		return mTripPointAddress;
	}

	public void setTripPointAddress(TripPointAddress tripPointAddress) {
		this.mTripPointAddress = tripPointAddress;
	}

	public GeocoderResponseListener getGeocoderResponseInterface() {
		return mGeocoderResponseInterface;
	}

	public void setGeocoderResponseInterface(GeocoderResponseListener geocoderResponseInterface) {
		this.mGeocoderResponseInterface = geocoderResponseInterface;
	}
}
