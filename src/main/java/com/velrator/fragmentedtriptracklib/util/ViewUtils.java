package com.velrator.fragmentedtriptracklib.util;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * Enables or disables the view and, for a ViewGroup, every view under it.
     */
    public static void enableDisableView(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                enableDisableView(group.getChildAt(i), enabled);
            }
        }
    }
}
