/*
 * Holds the result of AdvancedStatsAsyncTask together with the listener it is delivered to, so
 * onPostExecute needs only this object. On failure only the trip id, the listener and a false
 * success flag are filled in. The other wrapper fields stay null and nbPoints stays 0.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.geocoder;

import com.velrator.fragmentedtriptracklib.interfaces.AdvancedStatsResponse;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;

public class AdvancedStatsAsyncTaskRes {

	private Integer mTripId;
	private AdvancedStatsResponse mOnStatsResponse;
	private Double mDistance;
	private Long mDuration;
	private Float mAverageSpeed;
	private ClientTripPoint mHighestSpeedPoint;
	private boolean mSuccess;

	private int nbPoints;

	/**
	 * Package-private, so only code in this package, such as the stats task, can create instances.
	 */
	AdvancedStatsAsyncTaskRes() {
	}

	public int getNbPoints() {
		return nbPoints;
	}

	public void setNbPoints(int nbPoints) {
		this.nbPoints = nbPoints;
	}

	public Double getDistance() {
		return mDistance;
	}

	public void setDistance(Double distance) {
		this.mDistance = distance;
	}

	public void setTripId(Integer tripId) {
		mTripId = tripId;
	}

	/**
	 * Delegates to setHighestSpeedPoint; both write the same field.
	 */
	public void setHighestSpeed(ClientTripPoint highestSpeedPoint) {
		this.setHighestSpeedPoint(highestSpeedPoint);

	}

	public ClientTripPoint getHighestSpeedPoint() {
		return mHighestSpeedPoint;
	}

	public void setHighestSpeedPoint(ClientTripPoint highestSpeedPoint) {
		this.mHighestSpeedPoint = highestSpeedPoint;
	}

	public void setOnStatsResponse(AdvancedStatsResponse onStatsResponse) {
		this.mOnStatsResponse = onStatsResponse;
	}

	public AdvancedStatsResponse getOnStatsResponse() {
		return mOnStatsResponse;
	}

	public Integer getTripId() {
		return mTripId;
	}

	public void setDuration(Long duration) {
		this.mDuration = duration;
	}

	public Long getDuration() {
		return mDuration;
	}

	public Float getAverageSpeed() {
		return mAverageSpeed;
	}

	public void setAverageSpeed(Float averageSpeed) {
		this.mAverageSpeed = averageSpeed;
	}

	public void setSuccess(boolean success) {
		this.mSuccess = success;
	}

	/**
	 * Boxes the primitive flag, so it never returns null.
	 */
	public Boolean isSuccess() {
		return mSuccess;
	}

}
