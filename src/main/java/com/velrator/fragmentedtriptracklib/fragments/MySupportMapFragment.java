package com.velrator.fragmentedtriptracklib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment that tells its listener when the map view has been created, after which getMap()
 * returns the map.
 */
public class MySupportMapFragment extends SupportMapFragment {

	public interface MapViewCreatedListener {
		void onMapCreated();
	}

	/** Not kept across recreation by the system, so it may be null. */
	public MapViewCreatedListener itsMapViewCreatedListener;

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				mMap = googleMap;
				if (itsMapViewCreatedListener != null) {
					itsMapViewCreatedListener.onMapCreated();
				}
			}
		});
		return view;
	}

	/** Null until the map view has been created. */
	public GoogleMap getMap() {
		return mMap;
	}
}
