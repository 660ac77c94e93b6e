/*
 * Bridge object handed to a WebView so page JavaScript can call openTrip, which starts
 * TripDetailsActivity with the given id in the "tripId" extra.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.velrator.fragmentedtriptracklib.TripDetailsActivity;

public class WebViewInterface {
    private Context mContext;

    public WebViewInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void openTrip(int tripId) {
        Intent intent = new Intent(mContext, TripDetailsActivity.class);
        intent.putExtra("tripId", tripId);
        mContext.startActivity(intent);
    }
}
