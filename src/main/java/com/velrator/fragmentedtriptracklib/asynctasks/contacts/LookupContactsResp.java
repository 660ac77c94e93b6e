/*
 * Carries a lookup result back to onPostExecute: the search text, the contacts found and the
 * listener to notify.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.contacts;

import java.util.Vector;

//------------------------------------------------------------------
// Lookup resp

public class LookupContactsResp
{
    private Vector<PhonebookContact> mContacts;
    private LookupContactListener mLookupContactListener;
	private String mSearchText;

    /**
     * Package-private, so only code in this package, such as the lookup task, builds responses.
     */
    LookupContactsResp(String s, Vector<PhonebookContact> contacts, LookupContactListener cl)
    {
        mSearchText = s;
        // A null list makes the task call onFailure; any other list, even an empty one, leads to
        // onSuccess.
        mContacts =  contacts;
        mLookupContactListener = cl;
    }

    public Vector<PhonebookContact> getContacts()
    {
        return mContacts;
    }
    public void setContacts(Vector<PhonebookContact> contacts)
    {
        mContacts = contacts;
    }
    public LookupContactListener getLookupContactListener(){ return mLookupContactListener; };
    public void setLookupContactListener(LookupContactListener cl){mLookupContactListener = cl; };
	public String getSearchText(){return mSearchText;}
	public void setSearchText(String s){mSearchText = s;}
}
