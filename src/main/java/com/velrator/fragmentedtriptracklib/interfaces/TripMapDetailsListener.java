/*
 * Single callback with no arguments, for a click on the address.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface TripMapDetailsListener
{
    void onAddressClick();
}
