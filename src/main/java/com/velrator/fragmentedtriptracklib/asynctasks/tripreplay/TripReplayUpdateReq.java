/*
 * Input to TripReplayUpdateTask: the reference trip being replayed, the current position, and the
 * replay direction. The callback is not a constructor argument, so setOnTripReplayUpdateResponse
 * must be called before the task runs, because onPostExecute calls it without a null check.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.tripreplay;

import com.velrator.fragmentedtriptracklib.constants.Direction;
import com.velrator.fragmentedtriptracklib.interfaces.TripReplayUpdateResponse;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;

public class TripReplayUpdateReq {

	/**
	 * Shared with the caller: the task writes the replay start index back into this object.
	 */
	private ClientTripData mReferenceTripData;
	private TripReplayUpdateResponse mOnTripReplayUpdateResponse;
	
	private Double mLat;
	private Double mLng;
	/**
	 * Must be non-null for a trip with points, since the task calls equals on it.
	 */
	private Direction mDir;

	public TripReplayUpdateReq(ClientTripData td, Double lat, Double lng, Direction dir) {
		mReferenceTripData = td;
		mLat = lat;
		mLng = lng;
		mDir = dir;
	}
	
	/**
	 * Delegates to the trip, so the trip must be non-null.
	 */
	public Integer getTripId() {
		return mReferenceTripData.getId();
	}
	
	public ClientTripData getReferenceTripData() {
		return mReferenceTripData;
	}

	public TripReplayUpdateResponse getOnTripReplayUpdateResponse() {
		return mOnTripReplayUpdateResponse;
	}
	public void setOnTripReplayUpdateResponse(TripReplayUpdateResponse onTripReplayUpdateResponse) {
		this.mOnTripReplayUpdateResponse = onTripReplayUpdateResponse;
	}
	
	public Double getLat() {
		return mLat;
	}
	public void setLat(Double mLat) {
		this.mLat = mLat;
	}

	public Double getLng() {
		return mLng;
	}
	public void setLng(Double mLng) {
		this.mLng = mLng;
	}

	public Direction getDir() {
		return mDir;
	}
	public void setDir(Direction mDir) {
		this.mDir = mDir;
	}
}
