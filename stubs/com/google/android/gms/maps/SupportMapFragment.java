// Stand-in for Google Play services maps (com.google.android.gms.maps; not served for support-v4 / needs
// Google's services), written from the app's calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment whose view is a plain background. It owns one GoogleMap, made with its first view;
 * getMapAsync callbacks run as soon as that map exists.
 */
public class SupportMapFragment extends Fragment {
    private static final int MAP_BACKGROUND = 0xffe5e3df;

    private GoogleMap mMap;
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<OnMapReadyCallback>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(MAP_BACKGROUND);
        if (mMap == null) {
            mMap = new GoogleMap(inflater.getContext().getApplicationContext());
            for (OnMapReadyCallback callback : mPendingCallbacks) {
                callback.onMapReady(mMap);
            }
            mPendingCallbacks.clear();
        }
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap != null) {
            callback.onMapReady(mMap);
        } else {
            mPendingCallbacks.add(callback);
        }
    }
}
