/*
 * For each requested email, finds the matching contact id through the contacts email filter, reads
 * that contact's photo blob, decodes it, and gathers the photos into a ContactBitmapRes keyed by
 * email. onPostExecute then passes the map to the listener on the UI thread. The lookups run only
 * when read-contacts permission is granted; otherwise the listener receives a null map. Emails
 * with no matching contact or no readable photo are left out of the map.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.velrator.fragmentedtriptracklib.utils.CheckPermissions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ContactBitmapTask extends AsyncTask<ContactBitmapReq, Void, ContactBitmapRes>
{
    @Override
    protected ContactBitmapRes doInBackground(ContactBitmapReq... params)
    {
        ContactBitmapRes res = new ContactBitmapRes();
        ContactBitmapReq in = params[0];
        res.setContactBitmapListener(in.getContactBitmapListener());

        if(in != null)
        {
            // Without permission no query is made, yet the listener is still called, with a null
            // map.
            if(CheckPermissions.canAccessReadContacts(in.getContext()))
            {
                for(String email : in.getEmails())
                {
                    Bitmap b = retrieveContactPhoto(in.getContext(), email);
                    if(b != null)
                    {
                        res.putEmailBitmap(email, b);
                    }
                }
            }
        }

        return res;
    }

    @Override
    protected void onPostExecute(ContactBitmapRes resp)
    {
        resp.getContactBitmapListener().onBitmapResult(resp.getContactBitmap());
    }

    // returns null if photo not found
    private Bitmap retrieveContactPhoto(Context context, String email)
    {
        Bitmap photo = null;
        long contactId = getContactIdByEmail(context, email);

        // getContactIdByEmail returns -1 when nothing matches, so this test skips the photo query
        // in that case.
        if(contactId > 0)
        {
            InputStream input = getPhotoInputStream(context, contactId);
            if (input != null)
            {
                // BitmapFactory.decodeStream returns null when the bytes cannot be decoded, which
                // the caller treats as no photo.
                photo = BitmapFactory.decodeStream(input);
            }
        }
        return photo;
    }

    private InputStream getPhotoInputStream(Context c, long contactId)
    {
        InputStream stream = null;
        // Builds the contact's URI and then its photo subdirectory; the query asks for DATA15, the
        // column where the photo row keeps its image bytes.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        Cursor cursor = c.getContentResolver().query(photoUri, new String[]{ContactsContract.Data.DATA15}, null, null, null);
        if(cursor == null)
        {
            return null;
        }
        try
        {
            if(cursor.moveToFirst())
            {
                // Only the first row is read, and its blob is wrapped in an in-memory stream, so
                // the data stays readable after the cursor is closed below.
                byte[] data = cursor.getBlob(0);
                if(data != null)
                {
                    stream = new ByteArrayInputStream(data);
                }
            }
        }
        finally
        {
            cursor.close();
        }
        return stream;
    }

    // returns -1 if no contact found
    private Long getContactIdByEmail(Context c, String emailAddress)
    {
        // The email is encoded so characters such as spaces or a plus sign form a valid path
        // segment.
        Uri contactData = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(emailAddress));
        Cursor cursor = null;
        long contactId = -1L;
        ContentResolver resolver = c.getContentResolver();

        try
        {
            cursor = resolver.query(contactData, new String[] {ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);

            if(cursor != null && cursor.getCount() > 0)
            {
                // The cursor starts before the first row, so this moves to the first match; when
                // several contacts share the email only the first id is used.
                cursor.moveToNext();
                contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
            }
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }

        return contactId;
    }
}
