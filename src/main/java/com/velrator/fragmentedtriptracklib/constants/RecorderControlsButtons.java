/*
 * Integer codes for recorder control requests, numbered 1 to 9 without gaps or repeats; each code
 * must stay unique, so a receiver comparing against these constants can tell the requests apart.
 */
package com.velrator.fragmentedtriptracklib.constants;

public class RecorderControlsButtons {
    public static final int ACTION_BUTTON_RECORD_REQUESTED = 1;
    public static final int ACTION_BUTTON_PAUSE_REQUESTED = 2;
    public static final int ACTION_BUTTON_STOP_REQUESTED = 3;
    public static final int ACTION_BUTTON_RELOAD_LAST_REQUESTED = 4;
    public static final int ACTION_BUTTON_SEND_MSG = 5;
    public static final int ACTION_BUTTON_SHARE_WITH = 6;
    public static final int ACTION_BUTTON_NUDGE_SERVICE = 7;
    public static final int ACTION_BUTTON_RESUME_REQUESTED = 8;
    public static final int ACTION_BUTTON_POST_IMAGE = 9;
}
