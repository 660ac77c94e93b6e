// Stand-in for Google Play services maps (com.google.android.gms.maps; not served for support-v4 / needs
// Google's services), written from the app's calls.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a GoogleMap. The map hands this same object to its listeners, so equality is
 * identity.
 */
public final class Marker {
    private final GoogleMap mMap;
    private final LatLng mPosition;
    private final String mTitle;
    private String mSnippet;
    private View mInfoWindow;
    private boolean mInfoWindowShown;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
    }

    public void remove() {
        mMap.getMarkers().remove(this);
        mInfoWindowShown = false;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    /**
     * Builds the window through the map's InfoWindowAdapter: getInfoWindow first, then
     * getInfoContents when that gives null. A null view from both means the default window
     * (title and snippet).
     */
    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = mMap.getInfoWindowAdapter();
        mInfoWindow = null;
        if (adapter != null) {
            mInfoWindow = adapter.getInfoWindow(this);
            if (mInfoWindow == null) {
                mInfoWindow = adapter.getInfoContents(this);
            }
        }
        mInfoWindowShown = true;
    }

    // Read-back for tests (the app only writes these).

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    /** The view the adapter gave for the last showInfoWindow, null for the default window. */
    public View getInfoWindowView() {
        return mInfoWindow;
    }
}
