/*
 * Three callbacks, each passing the new boolean for satellite view, battery saving or address
 * display.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface OnTripFragmentListener
{
    void onSatelliteViewChanged(boolean enabled);
    void onBatterySavingModeChanged (boolean enabled);
    void onShowAddressChanged (boolean enabled);
}
