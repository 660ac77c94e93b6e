/*
 * Six callbacks with no arguments, for trip start, pause, resume, stop, message posting and
 * sharing.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface RecorderControllerListener
{
    void onTripStart();
    void onTripPause();
    void onTripResume();
    void onTripStop();
    void onTripPostMsg();
    void onTripShare();
}
