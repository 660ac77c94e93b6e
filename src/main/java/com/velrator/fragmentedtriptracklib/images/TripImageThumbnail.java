/*
 * Holder pairing an Integer trip id and a set of ImageUrlDate entries with a Bitmap; the bitmap
 * stays null until setBitmap is called.
 */
package com.velrator.fragmentedtriptracklib.images;

import android.content.Context;
import android.graphics.Bitmap;

import com.velrator.fragmentedtriptracklib.trip.ImageUrlDate;

import java.util.Set;

public class TripImageThumbnail
{
    private Set<ImageUrlDate> mUrls;
    private Bitmap mBitmap;
    private Integer mTripId;

    public TripImageThumbnail(Context context, int position, Set<ImageUrlDate> urls, Integer tripId)
    {
        // The set is stored by reference, so later changes made by the caller show through
        // getUrls.
        this.setUrls(urls);
        this.setTripId(tripId);
    }
    public Set<ImageUrlDate> getUrls() {
        return mUrls;
    }

    public void setUrls(Set<ImageUrlDate> urls) {
        mUrls = urls;
    }

    public Integer getTripId() {
        return mTripId;
    }

    public void setTripId(Integer mTripId) {
        this.mTripId = mTripId;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }
}
