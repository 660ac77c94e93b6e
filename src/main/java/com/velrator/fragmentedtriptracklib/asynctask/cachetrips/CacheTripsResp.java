/*
 * Result of the trip caching task; it adds nothing to the request type, so it carries the same
 * context, ids and listener.
 */
package com.velrator.fragmentedtriptracklib.asynctask.cachetrips;

import android.content.Context;

import com.velrator.fragmentedtriptracklib.interfaces.CacheTripsListener;

public class CacheTripsResp extends CacheTripsReq
{
    public CacheTripsResp(Context context, int[] list, CacheTripsListener cacheTripsListener)
    {
        super(context, list, cacheTripsListener);
    }
}
