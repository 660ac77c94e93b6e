// Stand-in for Google Play services maps (com.google.android.gms.maps; not served for support-v4 / needs
// Google's services), written from the app's calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * The image of a marker.
 */
public final class BitmapDescriptor {
    final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
