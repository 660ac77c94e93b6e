/*
 * Single callback reporting caching progress as a count out of a total.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface TripCacheListener
{
    void setCachingProgression(int progress, int total);
}
