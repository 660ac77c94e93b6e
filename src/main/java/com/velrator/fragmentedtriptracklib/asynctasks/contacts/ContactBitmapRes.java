/*
 * Holds the result of ContactBitmapTask: a map from email to photo plus the listener that receives
 * it.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.contacts;

import android.graphics.Bitmap;

import java.util.HashMap;

//------------------------------------------------------------------
// Contact Bitmap Res
public class ContactBitmapRes
{
    private HashMap<String, Bitmap> mContactBitmap;
    private ContactBitmapListener mContactBitmapListener;

    /**
     * Package-private, so only code in this package, such as the task, creates results.
     */
    ContactBitmapRes()
    {

    }

    public void setContactBitmap(HashMap<String, Bitmap> b)
    {
        this.mContactBitmap = b;
    }

    public HashMap<String, Bitmap> getContactBitmap()
    {
        return mContactBitmap;
    }

    public void putEmailBitmap(String email, Bitmap b)
    {
        // The map is created on the first put, so getContactBitmap returns null, not an empty map,
        // when no photo was found.
        if(mContactBitmap == null)
        {
            mContactBitmap = new HashMap<>();
        }
        // Putting the same email twice keeps only the later bitmap.
        mContactBitmap.put(email, b);
    }

    public void setContactBitmapListener(ContactBitmapListener l)
    {
        this.mContactBitmapListener = l;
    }

    public ContactBitmapListener getContactBitmapListener()
    {
        return mContactBitmapListener;
    }
}
