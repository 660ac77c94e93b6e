package com.velrator.fragmentedtriptracklib.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What queryInventoryAsync found: the owned purchases whose signature verified, keyed by sku, and
 * the product details (JSON) when they were asked for.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
    private final Map<String, String> mSkuDetailsMap = new HashMap<String, String>();

    /** Null when the sku is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    /** The product details JSON of the billing service, or null when not queried. */
    public String getSkuDetails(String sku) {
        return mSkuDetailsMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(String sku, String json) {
        mSkuDetailsMap.put(sku, json);
    }
}
