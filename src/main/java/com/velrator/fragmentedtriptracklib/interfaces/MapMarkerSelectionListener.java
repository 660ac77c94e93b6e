/*
 * Single callback with no arguments, signalling that the map marker selection changed.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface MapMarkerSelectionListener
{
    void onMapMarkerSelectionChanged();
}
