/* Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting; no reachable registry serves it), written from the app's calls. */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    public static final int[] COLORFUL_COLORS = {
            Color.rgb(200, 40, 80), Color.rgb(250, 110, 0), Color.rgb(240, 195, 0),
            Color.rgb(100, 150, 30), Color.rgb(40, 120, 200)
    };
}
