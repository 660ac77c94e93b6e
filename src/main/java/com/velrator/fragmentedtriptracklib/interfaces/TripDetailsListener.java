/*
 * Single method that returns the implementer's Integer trip id.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface TripDetailsListener
{
    Integer getTripId();
}
