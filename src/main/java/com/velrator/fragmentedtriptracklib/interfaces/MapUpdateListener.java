/*
 * Map contract: set the current trip data, set the original trip data with a UserMarker.Size and
 * Direction, and two resets, one for the whole map and one for lines only.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.fragmentedtriptracklib.constants.Direction;
import com.velrator.fragmentedtriptracklib.helper.UserMarker;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;

public interface MapUpdateListener
{
    void setCurrentTripDataToMap (ClientTripData ctd);
    void setOriginalTripDataToMap (ClientTripData ctd, UserMarker.Size markerSize, Direction direction);
    void resetAllMap();
    void resetMapLines();
}
