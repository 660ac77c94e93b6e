/*
 * Holds what ToKmlFileTask needs to export a trip as KML: a context for resources and storage, the
 * trip, and the callback. It also has a destination path, which the task sets on the response once
 * the file is stored.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.tokml;

import android.content.Context;

import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData.OnResponse;

public class ToKmlFileReq {
	protected Context mContext;
	protected ClientTripData mTripData;
	protected OnResponse mOnResponse;
	protected String mDestinationFile;
	
	public void setContext(Context context) {
		mContext = context;
	}
	public Context getContext() {
		return mContext;
	}
	
	public void setTripData (ClientTripData clientTripData) {
		mTripData  = clientTripData;
	}
	public ClientTripData getTripData() {
		return mTripData;
	}
	
	public void setOnResponse(OnResponse onResponse) {
		mOnResponse = onResponse;
	}
	public OnResponse getOnResponse() {
		return mOnResponse;
	}

	public void setDestinationFile(String destinationFile) {
		mDestinationFile = destinationFile;
	}
	/**
	 * Protected, unlike the other getters, so callers outside this package get the stored path
	 * through OnResponse.onSuccess instead.
	 */
	protected String getDestinationFile() {
		return mDestinationFile;
	}
}
