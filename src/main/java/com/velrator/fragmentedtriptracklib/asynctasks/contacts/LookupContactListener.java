/*
 * Callback for LookupContactsAsyncTask: matching contacts together with their search text, or a
 * failure.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.contacts;

import java.util.Vector;

public interface LookupContactListener
{
	public void onSuccess(String searchString, Vector<PhonebookContact> contacts);
	public void onFailure();
}
