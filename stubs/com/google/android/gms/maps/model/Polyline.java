// Stand-in for Google Play services maps (com.google.android.gms.maps; not served for support-v4 / needs
// Google's services), written from the app's calls.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on a GoogleMap. It copies the points of its options when added; getPoints gives a copy
 * and setPoints replaces them.
 */
public final class Polyline {
    private final GoogleMap mMap;
    private List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(GoogleMap map, PolylineOptions options) {
        mMap = map;
        mPoints = new ArrayList<LatLng>(options.getPoints());
        mWidth = options.mWidth;
        mColor = options.mColor;
    }

    public void remove() {
        mMap.getPolylines().remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<LatLng>(points);
    }

    // Read-back for tests (the app only writes these).

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }
}
