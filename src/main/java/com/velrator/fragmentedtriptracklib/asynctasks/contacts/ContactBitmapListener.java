/*
 * Callback that receives the email-to-photo map when ContactBitmapTask finishes; the map can be
 * null.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.contacts;

import android.graphics.Bitmap;

import java.util.HashMap;

// onBitmapResult is callback method
public interface ContactBitmapListener
{
    public void onBitmapResult(HashMap<String, Bitmap> b);
}
