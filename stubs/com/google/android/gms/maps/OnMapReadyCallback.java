// Stand-in for Google Play services maps (com.google.android.gms.maps; not served for support-v4 / needs
// Google's services), written from the app's calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
