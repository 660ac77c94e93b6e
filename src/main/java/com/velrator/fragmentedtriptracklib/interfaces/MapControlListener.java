package com.velrator.fragmentedtriptracklib.interfaces;

/**
 * Note the argument order: longitude comes before latitude.
 */
public interface MapControlListener
{
    void centerMapTo (Double longitude, Double latitude);
}
