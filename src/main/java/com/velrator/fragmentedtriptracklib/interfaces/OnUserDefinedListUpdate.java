/*
 * Single callback with no arguments, for an ignore request.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface OnUserDefinedListUpdate
{
    void onIgnoreRequested();
}
