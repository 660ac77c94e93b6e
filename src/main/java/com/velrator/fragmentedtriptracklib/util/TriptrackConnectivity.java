/*
 * Reports whether the device has a connected Wi-Fi or mobile network by scanning the networks
 * known to ConnectivityManager and matching each one's type name. Both public checks share one
 * scanner, and hasDataConnectivity checks mobile only when no Wi-Fi connection is found.
 */
package com.velrator.fragmentedtriptracklib.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class TriptrackConnectivity {

    public static boolean hasDataConnectivity(Context c) {
        return hasWifi(c) || hasMobileData(c);
    }

    public static boolean hasWifi(Context c) {
        return checkDataOnBearer(c, "WIFI");
    }

    public static boolean hasMobileData(Context c) {
        return checkDataOnBearer(c, "MOBILE");
    }

    @SuppressLint("NewApi")
    private static boolean checkDataOnBearer(Context c, String bearer) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // From API 23 the networks are listed as Network objects and each one's info is looked
            // up separately. Older versions get the info array directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network[] networks = cm.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo ni = cm.getNetworkInfo(network);
                    // A match needs the type name to equal the bearer, ignoring case, and the
                    // detailed state to be exactly CONNECTED. Networks that are connecting or
                    // suspended do not count.
                    if (ni.getTypeName().equalsIgnoreCase(bearer) && ni.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED)) {
                            return true;
                    }
                }
            } else {
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                for (NetworkInfo ni : netInfo) {
                    if (ni.getTypeName().equalsIgnoreCase(bearer) && ni.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED)) {
                        return true;
                    }
                }
            }
        }

        // Also reached when the connectivity service is unavailable.
        return false;
    }

}
