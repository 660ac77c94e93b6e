/*
 * Asks whether the search panel is shown, and shows or hides it.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public interface TripSearchControlInterface {
    public boolean isSearchPanel();
    public void showSearchPanel();
    public void hideSearchPanel();
}
