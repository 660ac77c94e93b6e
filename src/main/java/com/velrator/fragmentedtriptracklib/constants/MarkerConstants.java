/*
 * Holds fixed marker dimensions in two tables, one for ordinary markers and one for weather
 * markers. Each getter reads one cell, using the UserMarker.Size ordinal as the row and one of the
 * three private column indexes as the column. A Size whose ordinal is 2 or more would throw
 * ArrayIndexOutOfBoundsException, since each table has two rows.
 */
package com.velrator.fragmentedtriptracklib.constants;

import com.velrator.fragmentedtriptracklib.helper.UserMarker;

public final class MarkerConstants {
    /**
     * Column indexes into every row: text size, then height, then width; they must match the
     * column order of both tables.
     */
    private static int MARKER_TEXT_SIZE = 0;
    private static int MARKER_HEIGHT = 1;
    private static int MARKER_WIDTH = 2;

    /**
     * Row 0 is read for the Size with ordinal 0, e.g. getMarkerWidth returns 61 and
     * getMarkerHeight returns 55 for it.
     */
    public static int[][] sizes = {
            {
                    25, 55, 61
            },
            {
                    17, 38, 42
            }
    };

    /**
     * The text-size column holds 0 in both weather rows, so getWeatherMarkerTextSize returns 0 for
     * every size.
     */
    public static int[][] weatherSizes = {
            {
                    0, 62, 50
            },
            {
                    0, 42, 34
            }
    };

    public static int getMarkerWidth(UserMarker.Size size) {
        return sizes[size.ordinal()][MARKER_WIDTH];
    }

    public static int getMarkerHeight(UserMarker.Size size) {
        return sizes[size.ordinal()][MARKER_HEIGHT];
    }

    public static int getMarkerTextSize(UserMarker.Size size) {
        return sizes[size.ordinal()][MARKER_TEXT_SIZE];
    }

    public static int getWeatherMarkerWidth(UserMarker.Size size) {
        return weatherSizes[size.ordinal()][MARKER_WIDTH];
    }

    public static int getWeatherMarkerHeight(UserMarker.Size size) {
        return weatherSizes[size.ordinal()][MARKER_HEIGHT];
    }

    public static int getWeatherMarkerTextSize(UserMarker.Size size) {
        return weatherSizes[size.ordinal()][MARKER_TEXT_SIZE];
    }

    public static final float dX = 0.5f;
    public static final float dY = 1.f;
}
