/*
 * Carries the inputs for AdvancedStatsAsyncTask: the trip data, the flag passed on to
 * getDriveBreakGlobalDuration, and the listener that receives the result.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.geocoder;

import com.velrator.fragmentedtriptracklib.interfaces.AdvancedStatsResponse;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;

public class AdvancedStatsAsyncTaskReq {

	private ClientTripData mTripData;
	private AdvancedStatsResponse mOnStatsResponse;
	private boolean mLive;

	/**
	 * The listener is not set here, so setOnStatsReady must be called before the task runs, since
	 * onPostExecute calls the listener unconditionally.
	 */
	public AdvancedStatsAsyncTaskReq(ClientTripData td, boolean isLive) {

		mTripData = td;
		mLive = isLive;

	}

	public Integer getTripId() {
		return mTripData.getId();
	}

	public ClientTripData getTripData() {
		return mTripData;
	}

	public AdvancedStatsResponse getOnStatsResponse() {
		return mOnStatsResponse;
	}

	public void setOnStatsReady(AdvancedStatsResponse onStatsResponse) {
		this.mOnStatsResponse = onStatsResponse;
	}

	public boolean isLive() {
		return mLive;
	}

	public void setLive(boolean mLive) {
		this.mLive = mLive;
	}

}
