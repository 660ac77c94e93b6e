/*
 * Callback with a single notification for a stopped trip.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface TripStatusChangeListener {
    
    void onTripStopped();
}
