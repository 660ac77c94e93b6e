/*
 * Adds a public way to center the inherited map's camera on given coordinates.
 */
package com.velrator.fragmentedtriptracklib.fragments;

public class ShowDetailsMapFragment
    extends ShowMapFragment {

  public void centerMapTo(final Double lat,
                          final Double lng) {
    moveCamera(lat, lng);
  }


}
