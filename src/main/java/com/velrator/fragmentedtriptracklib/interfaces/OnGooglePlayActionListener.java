package com.velrator.fragmentedtriptracklib.interfaces;

/**
 * Buying needs a product id, while opening the store takes nothing.
 */
public interface OnGooglePlayActionListener
{
    //call when we need to purchase a product
    void purchaseProduct (String productId);
    //call when we need to send user to Google Play Store
    void gotoStore ();
}
