/*
 * Single callback with no arguments, called when the criteria change.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface OnCriteriaChangedListener
{
    void onCriteriaChanged ();
}
