/*
 * Checks whether Google Play services are usable on the device. If they are not, it shows the
 * error dialog that the Play services library builds for the reported status, and cancelling that
 * dialog finishes the calling activity.
 */
package com.velrator.fragmentedtriptracklib.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlayServicesUtils {
    public static boolean checkGooglePlaySevices(final Activity activity) {
        boolean res = false;
        final int googlePlayServicesCheck = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(activity);
        // Only SUCCESS gives true. Any other status is logged with its code and handled in the
        // default branch.
        switch (googlePlayServicesCheck) {
            case ConnectionResult.SUCCESS:
                Log.d("triptrack", "Google Play services correctly installed");
                res = true;
                break;
            default:
                Log.w("triptrack",
                        "Google Play services NOT installed. Error="
                                + googlePlayServicesCheck);
                // Request code 0 is passed for any resolution the dialog starts.
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        googlePlayServicesCheck, activity, 0);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Log.w("triptrack", "User has cancelled Google Play Services updates.");
                        activity.finish();
                    }
                });
                // show does not block, so false is returned while the dialog is still open, and
                // the user's choice never changes the return value.
                dialog.show();
        }
        return res;
    }

}
