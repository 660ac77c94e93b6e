/*
 * Per-trip statistics (duration, distance, start time, top speed, trip id, share code), serialized
 * as one entry of MultipleStats.
 */
package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

public class TripStat {

	@Expose
	private Long duration;

	@Expose
	private Double distance;

	@Expose
	private Long startTime;

	@Expose
	private Float topSpeed;
	
	@Expose
	private Integer tripId;
	
	@Expose
	private String shareCode;
	
	/**
	 * startTime comes in as a primitive and is boxed, while the other values may be passed as
	 * null.
	 */
	public TripStat(Long duration, Double distance, long startTime,
			Float topSpeed, Integer tripId, String shareCode) {
		this.duration = duration;
		this.distance = distance;
		this.startTime = startTime;
		this.topSpeed = topSpeed;
		this.tripId = tripId;
		this.shareCode = shareCode;
	}

	public void setDistance(double tripDistance) {
		this.distance = tripDistance;
	}

	/**
	 * Despite its name, this writes the duration field that is serialized as duration.
	 */
	public void setTotalDuration(long tripDuration) {
		this.duration = tripDuration;
	}

	public void setTopSpeed(float topSpeed) {
		this.topSpeed = topSpeed;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * The getters unbox their fields, so a stat built with a null duration, distance, top speed or
	 * trip id throws NullPointerException when read.
	 */
	public double getTripDistance() {
		return this.distance;
	}

	public long getTotalDuration() {
		return this.duration;
	}

	public float getTopSpeed() {
		return this.topSpeed;
	}
	
	public long getStartTime() {
		return this.startTime;
	}

	public int getTripId() {
		return tripId;
	}
	
	/**
	 * Returns shareCode. It is the only getter that returns a reference type unchanged.
	 */
	public String getShreCode() {
		return this.shareCode;
	}
}
