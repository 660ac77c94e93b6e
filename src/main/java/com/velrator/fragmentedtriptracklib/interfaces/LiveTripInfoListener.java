/*
 * Three click callbacks with no arguments, for the duration, distance and speed meters.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface LiveTripInfoListener {
    void onDurationMeterClick();
    void onDistanceMeterClick();
    void onSpeedometerClick();
}
