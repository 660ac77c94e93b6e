package com.velrator.fragmentedtriptracklib.interfaces;

/**
 * Note the argument order: latitude comes before longitude.
 */
public interface MapControlListener
{
    void centerMapTo (Double latitude, Double longitude);
}
