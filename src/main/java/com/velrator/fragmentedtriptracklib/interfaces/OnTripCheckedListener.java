/*
 * Single callback passing an Integer trip id and its checked state.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface OnTripCheckedListener
{
    void onTripChecked(Integer tripId, boolean checked);
}
