/*
 * Gives callers a debug-toast method to call; its body is empty, so calls to it have no effect.
 */
package com.velrator.fragmentedtriptracklib.helper;

import android.content.Context;

/**
 * No-op implementation: shows nothing.
 */

@SuppressWarnings("ALL")
public class DebugToast {


    /**
     * The arguments are ignored.
     */
    public static void makeAndShow(Context context, String text, int duration) {
    }

}
