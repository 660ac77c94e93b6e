/*
 * Carries the context, trip id array and listener that CacheTripsAsyncTask reads in
 * doInBackground.
 */
package com.velrator.fragmentedtriptracklib.asynctask.cachetrips;

import android.content.Context;

import com.velrator.fragmentedtriptracklib.interfaces.CacheTripsListener;

public class CacheTripsReq
{
    private Context mContext;
    private int[] mTrips;
    private CacheTripsListener mCacheTripsListener;

    /**
     * The array is kept by reference, so changes the caller makes before the task reads it change
     * which trips are cached.
     */
    public CacheTripsReq(Context context, int[] trips, CacheTripsListener cacheTripsListener)
    {
        mContext = context;
        mTrips = trips;
        mCacheTripsListener = cacheTripsListener;
    }

    public Context getContext()
    {
        return mContext;
    }

    public void setContext(Context mContext)
    {
        this.mContext = mContext;
    }

    public int[] getTrips()
    {
        return mTrips;
    }

    /**
     * Replacing the array after the task has started has no effect, because doInBackground has
     * already copied the reference into its own field.
     */
    public void setTrips(int[] trips)
    {
        mTrips = trips;
    }

    public CacheTripsListener getCacheTripsListener()
    {
        return mCacheTripsListener;
    }
}
