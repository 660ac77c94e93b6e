/*
 * Resolves an email address to a contact's display name through the Android contacts provider.
 * emailToName returns null when the address is null, the read-contacts check fails, or no contact
 * row matches. emailToNameOrEmail wraps that lookup and falls back to the address itself, so its
 * result is null only when the address is null.
 */
package com.velrator.fragmentedtriptracklib.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.velrator.fragmentedtriptracklib.utils.CheckPermissions;

public class ContactLookup {
    // returns the contact name for a given email address, or the address itself if none is found
    public static String emailToNameOrEmail(Context c, String emailAddress){
        String name = emailToName(c, emailAddress);
        if (name == null){
            name = emailAddress;
        }
        return name;
    }

    /**
     * The address is URI-encoded so characters such as '/' or '+' stay inside one path segment of
     * the email lookup URI, and only the first matching row is read.
     */
    public static String emailToName(Context c, String emailAddress){
        String name = null;

        if (emailAddress != null && CheckPermissions.canAccessReadContacts(c)){
            Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                    Uri.encode(emailAddress));
            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.TYPE,
                    ContactsContract.Contacts.DISPLAY_NAME};

            Cursor cur = c.getContentResolver().query(uri, projection, null, null, null);

            if (cur != null) {
                int nameIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

                if (cur.moveToFirst()) {
                    name = cur.getString(nameIndex);
                }

                // Closed whether or not a row matched, once the name has been copied out.
                cur.close();
            }

        }
        return name;
    }

}
