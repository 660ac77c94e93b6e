/*
 * Contract for a trip whose points have type T. It covers start and end times, coordinates and
 * addresses, distance, share code, name, status and a stored fastest-point index. Point accessors
 * use T, but getFirstLocation and getLastLocation return TripPoint.
 */
package com.velrator.triptrackercommon.common;

import java.util.ArrayList;

public interface InterfaceTrip<T> {

	/**
	 * The boolean meaning is left to each implementation. In TripData, a similarly named method
	 * returns true when the new point becomes the fastest.
	 */
	public boolean addPoint(T t);

	public TripPoint getLastLocation();

	public TripPoint getFirstLocation();

	/**
	 * There are two id setters, a String one and an Integer one, so callers must pick the one that
	 * matches their source.
	 */
	public void setStringId(String id);

	public Integer getId();

	public String getShareCode();

	public String getTripName();

	public void setTripName(String tripName);

	public void setId(Integer id);

	public boolean hasPoints();

	public Double getDistance();

	public Long getFromTime();

	public Long getToTime();

	public Double getFromLat();

	public Double getFromLng();

	public String getFromAddr();

	public String getToAddr();

	public Double getToLat();

	public Double getToLng();

	public String getLastAddress();

	public void setDistance(Double distance);

	public void setFromTime(Long fromTime);

	public void setToTime(Long toTime);

	public void setFromLat(Double fromLat);

	public void setFromLng(Double fromLng);

	public void setFromAddr(String fromAddr);

	public void setToAddr(String toAddr);

	public void setLastAddress(String lastAddress);

	public void setShareCode(String shareCode);

	public ArrayList<T> getPoints();

	public void setPoints(ArrayList<T> points);

	public void setToLat(Double toLat);

	public void setToLng(Double toLng);

	/**
	 * Clears the trip's collected state. What gets cleared is up to the implementation.
	 */
	public void resetTrip();

	public int getFastedPointIdx();

	public void setFastedPointIdx(int fastedPointIdx);

	public String getStatus();

	public void setStatus(String status);
}
