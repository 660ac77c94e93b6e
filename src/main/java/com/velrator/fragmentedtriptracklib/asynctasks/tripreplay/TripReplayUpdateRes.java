/*
 * Result of one replay update, filled by TripReplayUpdateTask and passed whole to the callback's
 * onSuccess or onFailure. On success it holds the nearest point's index and distance. It also
 * holds the time left to the trip's end in the replay direction, and the time the original trip
 * took between the replay start and that point. On failure the reason holds the exception message.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.tripreplay;

import com.velrator.fragmentedtriptracklib.constants.Direction;
import com.velrator.fragmentedtriptracklib.interfaces.TripReplayUpdateResponse;

public class TripReplayUpdateRes {
	private boolean mSuccess;
	/**
	 * Zero for an empty trip; left null if the direction is neither FORWARD nor REVERSE.
	 */
	private Long mRemainingTime;
	private Double mDistanceToClosestTripPoint;
	/**
	 * Stays 0 for an empty trip, since the task sets it only when points exist.
	 */
	private int mClosestPointIndex;
	private TripReplayUpdateResponse mOnTripReplayUpdateResponse;
	private Direction mDirection;
	private String mReason;
	/**
	 * Difference of two point times from the reference trip, in the units of getTime; null for an
	 * empty trip or a direction other than FORWARD and REVERSE.
	 */
	private Long mOriginalTimeToGetThere;

	/**
	 * Package-private, so only code in this package, such as the task, creates it.
	 */
	TripReplayUpdateRes() {
	}
	
	public void setSuccess(boolean success) {
		this.mSuccess = success;
	}

	public Boolean isSuccess() {
		return mSuccess;
	}

	public Double getDistanceToClosestTripPoint() {
		return mDistanceToClosestTripPoint;
	}
	public void setDistanceToClosestTripPoint(Double distanceToClosestTripPoint) {
		this.mDistanceToClosestTripPoint = distanceToClosestTripPoint;
	}
	
	public int getClosestPointIndex() {
		return mClosestPointIndex;
	}
	
	public void setClosestPointIndex(int mClosestPointIndex) {
		this.mClosestPointIndex = mClosestPointIndex;
	}
	
	public void setOnTripReplayUpdateResponse(
			TripReplayUpdateResponse onTripReplayUpdateResponse) {
		mOnTripReplayUpdateResponse = onTripReplayUpdateResponse;
	}
	
	public TripReplayUpdateResponse getOnTripReplayUpdateResponse() {
		return mOnTripReplayUpdateResponse;
	}

	public void setDirection(Direction direction) {
		mDirection = direction;
	}
	
	public Direction getDirection() {
		return mDirection;
	}

	public Long getRemainingTime() {
		return mRemainingTime;
	}
	public void setRemainingTime(Long remainingTime) {
		this.mRemainingTime = remainingTime;
	}
	public void setReason(String reason) {
		this.mReason = reason;
	}
	public String getReason() {
		return mReason;
	}

	public Long getOriginalTimeToGetThere() {
		return mOriginalTimeToGetThere;
	}

	public void setOriginalTimeToGetThere(Long mOriginalTimeToGetThere) {
		this.mOriginalTimeToGetThere = mOriginalTimeToGetThere;
	}
}
