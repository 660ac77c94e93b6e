/*
 * Picks a drawing color that stays visible against a background. A color that differs from the
 * background is returned unchanged, and an equal one is altered.
 */
package com.velrator.fragmentedtriptracklib.utils;

public class ChartUtils {

    public static int getBestColor(int targetColor, int BackgroundColor) {
        if (targetColor == BackgroundColor) {
            int a = targetColor & 0xff000000;
            int r = targetColor & 0x00ff0000;
            int g = targetColor & 0x0000ff00;
            int b = targetColor & 0x000000ff;

            // When all three channels are zero, the result is opaque white, including full alpha.
            if ((r + g + b) == 0) {
                targetColor =
                        a |
                                0xffffffff;
            } else {
                //Rotate the color channels
                targetColor =
                        a |
                                (r >> 8) |
                                (g >> 8) |
                                (b << 16);

            }
        }
        return targetColor;
    }


}
