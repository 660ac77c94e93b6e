/*
 * Answers whether the app holds a given runtime permission, with shortcuts for reading contacts,
 * fine location and writing external storage.
 */
package com.velrator.fragmentedtriptracklib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class CheckPermissions {
    public static boolean canAccess(Context c, String permission) {
        boolean canUse = true;
        // Before API 23 the method returns true without asking, since such permissions are granted
        // at install time there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = ContextCompat.checkSelfPermission(c,
                    permission);
            // Any result other than PERMISSION_GRANTED counts as no access.
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                canUse = false;
            }
        }
        return canUse;
    }

    public static boolean canAccessReadContacts(Context c) {
        return canAccess(c, Manifest.permission.READ_CONTACTS);
    }
    public static boolean canUseGps(Context c) {
        return canAccess(c, Manifest.permission.ACCESS_FINE_LOCATION);
    }
    public static boolean canWriteExternalStorage(Context c) {
        return canAccess(c, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

}
