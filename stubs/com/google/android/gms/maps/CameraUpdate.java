// Stand-in for Google Play services maps (com.google.android.gms.maps; not served for support-v4 / needs
// Google's services), written from the app's calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move made by CameraUpdateFactory: either a whole new position, or a new target with
 * an optional new zoom (tilt and bearing are kept).
 */
public final class CameraUpdate {
    private final CameraPosition mPosition;
    private final LatLng mTarget;
    private final Float mZoom;

    CameraUpdate(CameraPosition position, LatLng target, Float zoom) {
        mPosition = position;
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (mPosition != null) {
            return mPosition;
        }
        return new CameraPosition(mTarget, mZoom != null ? mZoom : current.zoom, current.tilt, current.bearing);
    }
}
