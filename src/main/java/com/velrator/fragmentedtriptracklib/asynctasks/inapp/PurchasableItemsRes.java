/*
 * Carries the outcome of a purchasable-items query back to onPostExecute. It extends the request,
 * and its constructor copies the request's fields, so the listener travels with the result.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.inapp;

import com.velrator.fragmentedtriptracklib.utils.PurchasableItem;

import java.util.LinkedHashMap;

public class PurchasableItemsRes extends PurchasableItemsReq {

	/**
	 * Only PurchasableItemsTask sets this to true, after a zero response code and a full pass over
	 * the details.
	 */
	private boolean mSuccess = false;
	/**
	 * Null unless the query succeeded; keys are SKUs in display order.
	 */
	private LinkedHashMap<String, PurchasableItem> mItems;

	PurchasableItemsRes(PurchasableItemsReq req) {
		super (req.mApplicationContext, req.mInAppPurchaseService, req.mResponseListener);
	}

	public boolean isSuccess() {
		return mSuccess;
	}
	public void setSuccess(boolean success) {
		mSuccess = success;
	}

	public LinkedHashMap<String, PurchasableItem> getItems() {
		return mItems;
	}
	public void setItems(LinkedHashMap<String, PurchasableItem> items) {
		mItems = items;
	}
	
}
