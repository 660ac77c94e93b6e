/*
 * Bundles the app object, the in-app billing service binder and the listener for
 * PurchasableItemsTask, which reads them from its first parameter. The fields are public, so the
 * task and the PurchasableItemsRes constructor read them directly.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.inapp;

import com.android.vending.billing.IInAppBillingService;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.interfaces.OnPurchasableItemReponseListener;

public class PurchasableItemsReq {
	public TripTrackApp mApplicationContext;
	public IInAppBillingService mInAppPurchaseService;
	public OnPurchasableItemReponseListener mResponseListener;
	
	public PurchasableItemsReq (TripTrackApp applicationContext, IInAppBillingService inAppPurchaseService, OnPurchasableItemReponseListener responseListener) {
		mApplicationContext = applicationContext;
		mInAppPurchaseService = inAppPurchaseService;
		mResponseListener = responseListener;
	}
}
