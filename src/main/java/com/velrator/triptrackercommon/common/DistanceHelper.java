/*
 * Computes the great-circle distance between two latitude/longitude pairs with the haversine
 * formula and returns it in meters.
 */
package com.velrator.triptrackercommon.common;

public class DistanceHelper {

	private static final int earthRadius = 6371000; // in meters

	/**
	 * Arguments are boxed, so a null coordinate throws NullPointerException on unboxing. For
	 * example, a 1 degree latitude change along one meridian gives about 6371000 × π/180 ≈ 111195
	 * m.
	 */
	public static float calculateDistance(Double lat1, Double lng1, Double lat2,
			Double lng2) {

		float dLat = (float) Math.toRadians(lat2 - lat1);
		float dLon = (float) Math.toRadians(lng2 - lng1);

		float a = (float) (Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2));

		// Steps run in float after each cast, so results carry float precision.
		float c = (float) (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
		return earthRadius * c;

	}
}
