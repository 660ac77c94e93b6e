// Stand-in for Google Play services maps (com.google.android.gms.maps; not served for support-v4 / needs
// Google's services), written from the app's calls.
package com.google.android.gms.maps;

/**
 * Map controls; kept as flags since the stand-in draws no controls.
 */
public final class UiSettings {
    private boolean mMyLocationButtonEnabled = true;
    private boolean mCompassEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    // Read-back for tests (the app only writes these).

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButtonEnabled;
    }

    public boolean isCompassEnabled() {
        return mCompassEnabled;
    }
}
