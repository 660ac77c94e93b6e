/*
 * Success delivers PurchasableItem values keyed by string in a LinkedHashMap, which keeps
 * insertion order; failure passes nothing.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.fragmentedtriptracklib.utils.PurchasableItem;

import java.util.LinkedHashMap;

public interface OnPurchasableItemReponseListener
{
    void onSuccess (LinkedHashMap<String,PurchasableItem> items);
    void onFailure ();
}
