/*
 * Holds only an enum naming the kinds of markers a map can show.
 */
package com.velrator.fragmentedtriptracklib.trip;

public class ShowMarkersPreference {
    public enum Type {
       SHOW_START_END,
       SHOW_MESSAGES,
       SHOW_TOP_SPEED,
       SHOW_WEATHER,
       SHOW_MY_POS
    }
}
