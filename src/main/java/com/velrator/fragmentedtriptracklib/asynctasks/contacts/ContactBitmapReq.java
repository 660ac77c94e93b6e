/*
 * Input for ContactBitmapTask: the context used for contact queries, the emails whose photos are
 * wanted, and the listener that gets the result.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.contacts;

import android.content.Context;

import java.util.ArrayList;

//------------------------------------------------------------------
// Contact Bitmap Req

public class ContactBitmapReq
{
    private Context mContext;
    private ArrayList<String> mEmails;
    private ContactBitmapListener mContactBitmapListener;

    // Constructor call contact bitmap
    public ContactBitmapReq(Context c, String email, ContactBitmapListener cl)
    {
        mContext = c;
        // A single email is wrapped in a one-element list so the task iterates the same way for
        // both constructors.
        mEmails = new ArrayList<String>();
        mEmails.add(email);
        mContactBitmapListener = cl;

    }

    // Constructor load multiple contact bitmaps
    public ContactBitmapReq(Context c, ArrayList<String> emails, ContactBitmapListener cl)
    {
        mContext = c;
        // The list is kept by reference, not copied, so caller changes made before the task runs
        // alter which emails are looked up.
        mEmails = emails;
        mContactBitmapListener = cl;
    }

    public Context getContext()
    {
        return mContext;
    }

    public ArrayList<String> getEmails()
    {
        return mEmails;
    }
    public ContactBitmapListener getContactBitmapListener(){ return mContactBitmapListener; };
}
