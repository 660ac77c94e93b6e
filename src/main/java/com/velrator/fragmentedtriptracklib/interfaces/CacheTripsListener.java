/*
 * Callbacks for a current/total count and for an int array of trips.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface CacheTripsListener
{
    void onProgress(int current, int total);
    void onTripsCached(int[] trips);
}
