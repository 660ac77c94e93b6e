/*
 * Aggregate statistics over several trips: the trip count, total distance, duration, average speed
 * and top speed. It also holds a per-trip TripStat list. Setters only store the values they
 * receive, and nothing here derives totals from the list.
 */
package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class MultipleStats {

	@Expose
	private int nbTrips;
	
	@Expose
	private double totalDistance;

	@Expose
	private long totalDuration;

	@Expose
	private double totalAverageSpeed;

	@Expose
	private float topSpeed;
	
	/**
	 * This list is serialized under the name trips but is read back through getTripStats.
	 */
	@Expose
	private ArrayList<TripStat> trips;
	
	public void setNbTrips(int nbTrips) {
		this.nbTrips = nbTrips;
	}

	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}

	public void setTotalDuration(long d) {
		this.totalDuration = d;
	}

	public void setTotalAverageSpeed(double totalAverageSpeed) {
		this.totalAverageSpeed = totalAverageSpeed;
	}

	public void setTopSpeed(float topSpeed) {
		this.topSpeed = topSpeed;
	}

	public int getNbTrips() {
		return nbTrips;
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public long getTotalDuration() {
		return totalDuration;
	}

	public double getTotalAverageSpeed() {
		return totalAverageSpeed;
	}

	public float getTopSpeed() {
		return topSpeed;
	}

	/**
	 * The list is created on first add, so getTripStats returns null until at least one TripStat
	 * has been added.
	 */
	public void addTrip(TripStat tripstat) {
		if (this.trips == null) {
			trips = new ArrayList<TripStat>();
		}
		
		this.trips.add(tripstat);
	}

	public ArrayList<TripStat> getTripStats() {
		return trips;
	}
}
