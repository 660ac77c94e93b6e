/*
 * Bundles the trip point to look up, the Context used to build the Geocoder, and the listener that
 * receives the answer. There is no constructor, so all three must be set through the setters
 * before GeocoderAsyncTask runs, which reads each of them.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.geocoder;

import android.content.Context;

import com.velrator.fragmentedtriptracklib.interfaces.GeocoderResponseListener;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;

public class GeocoderReq {

	private ClientTripPoint mTripPoint;
	private Context mContext;
	private GeocoderResponseListener mGeocoderResponseInterface;

	public ClientTripPoint getTripPoint() {
		return mTripPoint;
	}

	public void setTripPoint(ClientTripPoint location) {
		this.mTripPoint = location;
	}

	public void setContext(Context context) {
		mContext = context;

	}

	public Context getContext() {
		return mContext;
	}

	public GeocoderResponseListener getGeocoderResponseInterface() {
		return mGeocoderResponseInterface;
	}

	public void setGeocoderResponseInterface(GeocoderResponseListener geocoderResponseInterface) {
		this.mGeocoderResponseInterface = geocoderResponseInterface;
	}

}
