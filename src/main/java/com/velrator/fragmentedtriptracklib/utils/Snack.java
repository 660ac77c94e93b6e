/*
 * Shows a short Snackbar with a string resource on the activity's root content view. It is
 * package-private, so only code in the same package can call it.
 */
package com.velrator.fragmentedtriptracklib.utils;

import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;

public class Snack {
    static void doSnack(AppCompatActivity activity, int resId) {
        Snackbar.make(activity.findViewById(android.R.id.content), resId, Snackbar.LENGTH_SHORT).show();
    }
}
