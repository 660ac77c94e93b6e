/*
 * Looks up the display name of the contact that owns an email address in the device's contacts
 * provider. It returns null when contacts cannot be read, when no contact matches, or when the
 * query returns no cursor.
 */
package com.velrator.fragmentedtriptracklib.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.velrator.fragmentedtriptracklib.utils.CheckPermissions;

public class PhonebookHelper
{
    public static String emailLookup(Context co, String email)
    {
        String name = null;
        if (CheckPermissions.canAccessReadContacts(co))
        {
            // define the columns I want the query to return
            final String[] projection = new String[] {
                    "contact_id",
                    "data4",
                    "data2",
                    "display_name"
            };
            // encode the email address and build the filter URI
            Uri contactUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
            // query time
            Cursor cur = co.getContentResolver().query(contactUri, projection, null, null, null);
            // The index is computed only when a cursor exists; the value -1 is never used, because
            // no row is read without a cursor.
            int nameFieldColumnIndex  = cur != null ? cur.getColumnIndex("display_name") : -1;
            // When several contacts share the address, only the first row's name is taken.
            if (cur != null && cur.moveToFirst()) {
                name      = cur.getString(nameFieldColumnIndex);
            }
            if (cur != null)
                cur.close();
        }
        return name;
    }
}
