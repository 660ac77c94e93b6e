/*
 * Single callback that delivers a Boolean result together with a TripPointAddress value.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.fragmentedtriptracklib.trip.TripPointAddress;

public interface GeocoderResponseListener
{
    public void onResponse (Boolean result, TripPointAddress address);
}
