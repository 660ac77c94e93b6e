// Stand-in for the store's in-app billing service (the Play Store app's InAppBillingService, not served).
// It answers unpaid: getSkuDetails lists the asked-for products of its catalogue with their prices, the user
// owns nothing, and a purchase ends cancelled (BILLING_RESPONSE_RESULT_USER_CANCELED). Only a test's own call
// (addOwnedPurchaseForTest) makes getPurchases report a purchase; the app still checks its signature.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends Service {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The store's catalogue: sku -> {title, price, description}. */
    private static final Map<String, String[]> CATALOGUE = new LinkedHashMap<String, String[]>();
    static {
        CATALOGUE.put("unlock", new String[] {"Unlock all features (TripTrack)", "€2.99", "Removes the lite limits"});
        CATALOGUE.put("coffee", new String[] {"A coffee (TripTrack)", "€0.99", "Buy the developer a coffee"});
        CATALOGUE.put("burger", new String[] {"A burger (TripTrack)", "€1.99", "Buy the developer a burger"});
        CATALOGUE.put("meal", new String[] {"A meal (TripTrack)", "€4.99", "Buy the developer a meal"});
        CATALOGUE.put("romantic_meal", new String[] {"A romantic meal (TripTrack)", "€9.99", "Buy the developer a romantic meal"});
    }

    /** Owned purchases as {purchase data JSON, signature}; filled only by tests. */
    private static final ArrayList<String[]> sOwned = new ArrayList<String[]>();

    /** For tests only: the store reports this purchase as owned until it is consumed. */
    public static synchronized void addOwnedPurchaseForTest(String purchaseData, String signature) {
        sOwned.add(new String[] {purchaseData, signature});
    }

    public static synchronized void clearOwnedPurchasesForTest() {
        sOwned.clear();
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only the "inapp" type counts as supported, so a "subs" query gets
            // BILLING_UNAVAILABLE, whereas the store's billing v3 service also supports
            // subscriptions.
            return (apiVersion >= 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle reply = new Bundle();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) {
                reply.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return reply;
            }
            ArrayList<String> details = new ArrayList<String>();
            try {
                for (String sku : skus) {
                    String[] item = CATALOGUE.get(sku);
                    if (item != null) {
                        // Each detail holds only these five fields, while the store also sends
                        // price_amount_micros and price_currency_code.
                        details.add(new JSONObject().put("productId", sku).put("type", type).put("title", item[0])
                                .put("price", item[1]).put("description", item[2]).toString());
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // Nobody pays here: a known product's purchase is cancelled by the buyer.
            Bundle reply = new Bundle();
            // The reply never carries a BUY_INTENT, so no purchase flow can be started, unlike the
            // store, which answers a valid product with RESULT_OK and a pending intent.
            reply.putInt("RESPONSE_CODE", CATALOGUE.containsKey(sku) ? RESULT_USER_CANCELED : RESULT_ITEM_UNAVAILABLE);
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (StandInBillingService.class) {
                // The type and continuationToken arguments are ignored, and no
                // INAPP_CONTINUATION_TOKEN is ever returned.
                for (String[] owned : sOwned) {
                    skus.add(field(owned[0], "productId"));
                    data.add(owned[0]);
                    signatures.add(owned[1]);
                }
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (StandInBillingService.class) {
                for (Iterator<String[]> it = sOwned.iterator(); it.hasNext(); ) {
                    if (field(it.next()[0], "purchaseToken").equals(purchaseToken)) {
                        it.remove();
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    private static String field(String json, String name) {
        try {
            return new JSONObject(json).optString(name);
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
