/*
 * Success and failure callbacks, both receiving a TripReplayUpdateRes result object.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.fragmentedtriptracklib.asynctasks.tripreplay.TripReplayUpdateRes;

public interface TripReplayUpdateResponse {
    public void onSuccess (TripReplayUpdateRes res);
    public void onFailure (TripReplayUpdateRes res);
}
