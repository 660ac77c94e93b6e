package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * One point of a trip: a GPS fix or a weather point.
 */
public class TripPoint {

	@Expose
	public Double lat;

	@Expose
	public Double lng;

	/**
	 * In m/s.
	 */
	@Expose
	private Float speed;

	/**
	 * Epoch milliseconds.
	 */
	@Expose
	private Long time;

	/**
	 * Free text, or ServerWeatherData JSON for a WEATHER_POINT.
	 */
	@Expose
	private String msg;

	@Expose
	private TripPointType type;

	@Expose
	private Integer tripId;

	/**
	 * The time is set to now, so a point built from a location has one.
	 */
	public TripPoint() {
		time = new Date().getTime();
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public Float getSpeed() {
		return speed;
	}

	public void setSpeed(Float speed) {
		this.speed = speed;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public TripPointType getType() {
		return type;
	}

	public void setType(TripPointType type) {
		this.type = type;
	}

	public Integer getTripId() {
		return tripId;
	}

	public void setTripId(Integer tripId) {
		this.tripId = tripId;
	}
}
