/*
 * Asks the Play in-app billing service for the details of each SKU in PurchasableItem and returns
 * those items sorted by getOrder. doInBackground builds the SKU list and calls getSkuDetails over
 * the binder. It then fills the constants from valueOf with the store's price, title and
 * description. A non-zero response code, a JSONException or a RemoteException leaves the response
 * marked unsuccessful. onPostExecute then calls the listener's onSuccess with the ordered map or
 * onFailure on the UI thread.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.inapp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.utils.PurchasableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasableItemsTask extends
		AsyncTask<PurchasableItemsReq, Void, PurchasableItemsRes> {

	@Override
	protected PurchasableItemsRes doInBackground(PurchasableItemsReq... params) {
		PurchasableItemsReq purchasableItemsReq = params[0];
		PurchasableItemsRes purchasableItemsRes = new PurchasableItemsRes(purchasableItemsReq);
		TripTrackApp applicationContext = purchasableItemsReq.mApplicationContext;
		
		ArrayList<String> skuList = new ArrayList<String> ();

		for (PurchasableItem item : PurchasableItem.values()) {
			skuList.add(item.getSku());
		}

		Bundle querySkus = new Bundle();
		// ITEM_ID_LIST, RESPONSE_CODE and DETAILS_LIST are the bundle keys of the billing API
		// version passed below.
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		try {
			// A blocking binder call using API version 3 and item type inapp, which is why it runs
			// in doInBackground.
			Bundle skuDetails = purchasableItemsReq.mInAppPurchaseService.getSkuDetails(3,
					applicationContext.getPackageName(), "inapp",
					querySkus);

			int response = skuDetails.getInt("RESPONSE_CODE");
			// Any other code leaves success false and the items null, so the listener receives
			// onFailure.
			if (response == 0) {
				ArrayList<String> responseList = skuDetails
						.getStringArrayList("DETAILS_LIST");

				LinkedHashMap<String, PurchasableItem> itemMap = new LinkedHashMap<String, PurchasableItem>();

				ArrayList<PurchasableItem> purchasableItems = new ArrayList<PurchasableItem> ();
				
				for (String thisResponse : responseList) {
					JSONObject object = new JSONObject(thisResponse);
					
					String sku = object.getString("productId");
					String price = object.getString("price");
					// drop any parenthesised part of the title
					String title = object.getString("title").replaceAll("\\([^\\(]*\\)", "");
					String description = object.getString("description");
					// valueOf maps the productId to the constant of that exact name, so store SKUs
					// must match constant names. The setters write onto that constant itself.
					PurchasableItem item =PurchasableItem.valueOf(sku); item.setPrice(price);
					
					item.setTitle(title);
					item.setDecription(description);
					
					purchasableItems.add(item);
				}
				
				// Sorting before filling the LinkedHashMap makes the map's iteration order the
				// display order; e.g. orders 2, 0, 1 are inserted as 0, 1, 2.
				Collections.sort(purchasableItems, new Comparator<PurchasableItem> () {

					@Override
					public int compare(PurchasableItem lhs, PurchasableItem rhs) {
						return lhs.getOrder() - rhs.getOrder();
					}});

				for (PurchasableItem item : purchasableItems) {
					itemMap.put(item.getSku(), item);
				}

				purchasableItemsRes.setItems(itemMap);
				purchasableItemsRes.setSuccess(true);
				
			}
		} catch (JSONException e) {
			// Errors are only printed; the response goes back with success still false.
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return purchasableItemsRes;
	}

	@Override
	protected void onPostExecute(PurchasableItemsRes resp) {
		
		if (resp.isSuccess()) {
			resp.mResponseListener.onSuccess(resp.getItems());
		}
		else {
			Log.d("triptrack", "List of purchasable item FAILURE");
			resp.mResponseListener.onFailure();
		}
	}
}
