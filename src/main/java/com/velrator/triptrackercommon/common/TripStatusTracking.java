/*
 * One entry in a trip's status history: the status text, a millisecond timestamp, the index of the
 * trip point current at that time (-1 if none) and a trip id.
 */
package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class TripStatusTracking {

	@Expose
	String status;
	
	@Expose
	Long ts;

	/**
	 * tripId is a primitive int, so getTripId never returns null, and setTripId(null) throws
	 * NullPointerException on unboxing.
	 */
	@Expose
	int tripId;
	
	@Expose
	int idx;
	
	/**
	 * The no-arg constructor leaves status and ts null and both ints at 0.
	 */
	public TripStatusTracking() {
	}

	public TripStatusTracking(String status, long ts, int idx) {
		this.status = status;
		this.ts = ts;
		this.idx = idx;
	}

	/**
	 * A null Date throws NullPointerException before delegating.
	 */
	public TripStatusTracking(String status, Date ts, int idx) {
		this(status, ts.getTime(), idx);
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public int getIdx() {
		return this.idx;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return this.status;
	}

	public void setTs(Long ts) {
		this.ts = ts;
	}

	public Long getTs() {
		return this.ts;
	}

	public void setTripId(Integer tripId) {
		this.tripId = tripId;
	}

	public Integer getTripId() {
		return this.tripId;
	}

}
