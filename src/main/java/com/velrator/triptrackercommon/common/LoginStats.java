package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

/**
 * please note that user distance is whatever the user has driven, and not the same as total distance.
 * Total distance is total distance of all the trips, some of which user drove, and others where user 
 * is a folowwe. Hence the structure of this object.
 */
public class LoginStats {

	/**
	 * Primitive fields default to 0, so a stat that is never set is sent as 0 rather than left
	 * out.
	 */
	@Expose
	private int nbTrips;

	@Expose
	private double totalDistance;

	@Expose
	private long userDuration;
	
	/**
	 * Average speed is held as a float, unlike the double distances, so it keeps fewer significant
	 * digits.
	 */
	@Expose
	private float userAverageSpeed;
	
	@Expose
	private double userDistance;
	
	public double getUserDistance() {
		return userDistance;
	}

	public void setUserDistance(double userDistance) {
		this.userDistance = userDistance;
	}

	public int getNbTrips() {
		return nbTrips;
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public long getUserDuration() {
		return userDuration;
	}

	public float getUserAverageSpeed() {
		return userAverageSpeed;
	}
	
	public void setNbTrips(int nbTrips) {
		this.nbTrips = nbTrips;
	}

	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}

	public void setUserDuration(long userDuration) {
		this.userDuration = userDuration;
	}

	public void setUserAverageSpeed(float userAverageSpeed) {
		this.userAverageSpeed = userAverageSpeed;
	}

}
