/*
 * Input for LookupContactsAsyncTask: the context for content queries, the filter text, and the
 * listener that gets the outcome.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.contacts;

import android.content.Context;

//------------------------------------------------------------------
// Lookup req

public class LookupContactsReq
{
    private Context mContext;
    private String mSearchText;
	private LookupContactListener mLookupContactListener;

    public LookupContactsReq(Context c, String s, LookupContactListener cl)
    {
        mContext = c;
        // The text is used as the contacts filter and is passed back to the listener, so the
        // caller can match each result to its query.
        mSearchText = s;
		mLookupContactListener = cl;
    }

    public Context getContext()
    {
        return mContext;
    }
    public void setContext(Context c)
    {
        mContext = c;
    }
    public String getSearchText()
    {
        return mSearchText;
    }
    public void setSearchText(String s)
    {
        mSearchText = s;
    }
	public LookupContactListener getLookupContactListener(){ return mLookupContactListener; };
	public void setLookupContactListener(LookupContactListener cl){mLookupContactListener = cl; };
}
