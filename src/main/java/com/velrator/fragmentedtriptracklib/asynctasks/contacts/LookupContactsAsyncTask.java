/*
 * Searches the phone's contacts by filter text off the main thread and returns those that have at
 * least one email. For each contact matching the filter it reads the structured name rows, makes
 * one PhonebookContact per contact id, and adds that contact's emails; contacts left without
 * emails are dropped. onPostExecute calls onFailure only for a null list, and liveLookup returns a
 * vector, empty when nothing matches, so an empty search reaches onSuccess.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class LookupContactsAsyncTask extends AsyncTask<LookupContactsReq, Void, LookupContactsResp>
{
    @Override
    protected void onPreExecute()
    {

    }

    @Override
    protected LookupContactsResp doInBackground(LookupContactsReq... params)
    {
        LookupContactsReq req = params[0];

        Vector<PhonebookContact> contacts = liveLookup(req.getContext(), req.getSearchText());
		return new LookupContactsResp(req.getSearchText(), contacts, req.getLookupContactListener());
    }

    @Override
    protected void onPostExecute(LookupContactsResp resp)
    {
        if(resp.getContacts() ==  null)
        {
            resp.getLookupContactListener().onFailure();
        }
        else
        {
            resp.getLookupContactListener().onSuccess(resp.getSearchText(),resp.getContacts());
        }
    }

	private Vector<PhonebookContact> liveLookup(Context c, String input)
	{
		Vector<PhonebookContact> contacts = new Vector<PhonebookContact>();
		PhonebookContact contact;
		HashMap<String, PhonebookContact> contactsById = new HashMap<String, PhonebookContact>();

		Uri lkup = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, input);
		// A null projection asks for all columns, so the id and display name columns used below
		// are present.
		Cursor idCursor = c.getContentResolver().query(lkup, null, null, null, null);
		ContentResolver cr = c.getContentResolver();

		while (idCursor.moveToNext())
		{
			String firstName = "";
			String lastName = "";

			String id = idCursor.getString(idCursor.getColumnIndex(ContactsContract.Contacts._ID));
			idCursor.getString(idCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			String name = idCursor.getString(idCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

			String nameWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? ";
			String[] nameWhereParams = new String[] {id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };

			Cursor nameCur = cr.query(ContactsContract.Data.CONTENT_URI, null, nameWhere, nameWhereParams, null);
			// A contact can have several structured name rows; the first one sets the names and
			// later rows reuse the same object from contactsById.
			while (nameCur.moveToNext())
			{
				String contactidName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
				contact = contactsById.get(contactidName);

				if(contact == null)
				{
					firstName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
					lastName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

					contact = new PhonebookContact();
					contact.setFirstname(firstName);
					contact.setLastname(lastName);
					contact.setDisplayName(name);
					contact.setCid(contactidName);
					contactsById.put(contactidName, contact);
				}

				// The email query runs once per name row, so the same emails may be read more than
				// once; addEmail ignores duplicates.
				Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
				while (emails.moveToNext())
				{
					contact.addEmail(emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
				}
				emails.close();
			}
			nameCur.close();
		}

		idCursor.close();

		// HashMap iteration order is unspecified, so the result does not keep the order of the
		// filter cursor.
		Set<String> keys = contactsById.keySet();

		for (String k : keys)
		{
			Vector<String> contactEmails = contactsById.get(k).getEmails();
			// mEmails stays null until a valid email is added, so both the null and the size test
			// are needed to drop contacts without emails.
			if(contactEmails != null && contactEmails.size() > 0)
			{
				contacts.add(contactsById.get(k));
			}
		}

		return contacts;
	}
}
