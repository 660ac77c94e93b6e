/*
 * Single callback that receives a new TripTrackApp.State value.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;

public interface AppListener
{
    void updateAppStatus (TripTrackApp.State newState);
}
