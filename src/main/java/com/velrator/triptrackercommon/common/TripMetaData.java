/*
 * TripMetaData keeps a trip's metadata in nullable boxed fields, so Gson can leave out whatever is
 * unknown. The id can be set from an Integer, an int or a numeric string. addDistance adds up
 * meters over the course of a trip. resetTrip puts the object back to the state of a newly built
 * one, so its values have to match the field initializers.
 */
package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

/**
 * Metadata of one trip, as exchanged with the server.
 */
public class TripMetaData {

	@Expose
	private Integer id;

	@Expose
	private String shareCode;

	@Expose
	private String tripName;

	/**
	 * In meters.
	 */
	@Expose
	private Double distance;

	@Expose
	private Long fromTime;

	@Expose
	private Long toTime;

	@Expose
	private Double fromLat;

	@Expose
	private Double fromLng;

	@Expose
	private Double toLat;

	@Expose
	private Double toLng;

	@Expose
	private String fromAddr;

	@Expose
	private String toAddr;

	@Expose
	private String lastAddress;

	/**
	 * started, paused or finished.
	 */
	@Expose
	private String status;

	/**
	 * A PredefCategory name.
	 */
	@Expose
	private String category = "def";

	/**
	 * A primitive int, unlike the other numbers here, so it defaults to 0 and can never be null.
	 */
	@Expose
	private int fastedPointIdx;

	public Integer getId() {
		return id;
	}

	/**
	 * A plain null argument matches both this overload and setId(String), so setId(null) does not
	 * compile without a cast.
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * An int argument picks this overload exactly, and the value is autoboxed into the Integer
	 * field.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Integer.valueOf throws on text that is not a number; null clears the id.
	 */
	public void setId(String id) {
		// For example, "12" gives 12 and "-3" gives -3.
		this.id = id != null ? Integer.valueOf(id) : null;
	}

	public String getShareCode() {
		return shareCode;
	}

	public void setShareCode(String shareCode) {
		this.shareCode = shareCode;
	}

	public String getTripName() {
		return tripName;
	}

	public void setTripName(String tripName) {
		this.tripName = tripName;
	}

	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	/**
	 * A missing distance counts as 0.
	 */
	public void addDistance(Float d) {
		// The Float is widened to double before the addition, so 0.1f adds 0.10000000149011612.
		// With distance 10.0 and d 2.5f the result is 12.5. A null d throws NullPointerException
		// on unboxing.
		distance = (distance == null ? 0 : distance) + d;
	}

	public Long getFromTime() {
		return fromTime;
	}

	public void setFromTime(Long fromTime) {
		this.fromTime = fromTime;
	}

	public Long getToTime() {
		return toTime;
	}

	public void setToTime(Long toTime) {
		this.toTime = toTime;
	}

	public Double getFromLat() {
		return fromLat;
	}

	public void setFromLat(Double fromLat) {
		this.fromLat = fromLat;
	}

	public Double getFromLng() {
		return fromLng;
	}

	public void setFromLng(Double fromLng) {
		this.fromLng = fromLng;
	}

	public Double getToLat() {
		return toLat;
	}

	public void setToLat(Double toLat) {
		this.toLat = toLat;
	}

	public Double getToLng() {
		return toLng;
	}

	public void setToLng(Double toLng) {
		this.toLng = toLng;
	}

	public String getFromAddr() {
		return fromAddr;
	}

	public void setFromAddr(String fromAddr) {
		this.fromAddr = fromAddr;
	}

	public String getToAddr() {
		return toAddr;
	}

	public void setToAddr(String toAddr) {
		this.toAddr = toAddr;
	}

	public String getLastAddress() {
		return lastAddress;
	}

	public void setLastAddress(String lastAddress) {
		this.lastAddress = lastAddress;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getFastedPointIdx() {
		return fastedPointIdx;
	}

	public void setFastedPointIdx(int fastedPointIdx) {
		this.fastedPointIdx = fastedPointIdx;
	}

	/**
	 * Puts every field back as for a new trip: no id, name, times, places or status, no distance,
	 * the default category and index 0.
	 */
	public void resetTrip() {
		id = null;
		shareCode = null;
		tripName = null;
		distance = null;
		fromTime = null;
		toTime = null;
		fromLat = null;
		fromLng = null;
		toLat = null;
		toLng = null;
		fromAddr = null;
		toAddr = null;
		lastAddress = null;
		status = null;
		// Same value as the field initializer, so a reset trip matches a new one; if one changes,
		// change the other too.
		category = "def";
		fastedPointIdx = 0;
	}
}
