/*
 * Represents a follower by email address plus an optional contact bitmap, and writes itself as a
 * small XML fragment with only the email. The three-argument constructor resolves a name from the
 * device contacts at once, when READ_CONTACTS is granted, and stores it in mName. getName returns
 * that result or whatever setName stored, and stays null if neither ran.
 */
package com.velrator.fragmentedtriptracklib.follower;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.velrator.fragmentedtriptracklib.interfaces.ToXml;
import com.velrator.fragmentedtriptracklib.utils.CheckPermissions;

public class Follower implements ToXml {
    private String mEmailAddress;
    private Bitmap mBitmap;
    private Context mContext;
    private String mName;

    public Follower(Context iContext) {
        mContext = iContext;
    }

    public Follower(Context iContext, String iEmailAddress, Bitmap iBitmap) {
        this(iContext);
        mEmailAddress = iEmailAddress;
        mBitmap = iBitmap;

        // The returned name is ignored here; the call matters only for setting mName as a side
        // effect.
        phonebookResolve(mContext);
    }

    public String getEmailAddress() { return mEmailAddress; }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    @Override
    public String toXml() {
        String result;
        String value = "";

        value += "<email>" + mEmailAddress + "</email>\r\n";
        result = "<follower>\r\n" + value + "</follower>\r\n";
        return result;
    }

    private String phonebookResolve(Context iContext) {
        String result;
        if(mName != null)
            result = mName;
        else {
            // if we have READ_CONTACTS permission, we can get access the phone book
            if (CheckPermissions.canAccessReadContacts(iContext)) {

                // The email is URL-encoded into the contacts email lookup URI, and the query asks
                // for four columns, of which only display_name is read.
                Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                        Uri.encode(mEmailAddress));
                Cursor cur = iContext.getContentResolver().query(uri, new String[]{
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                                "data4",
                                ContactsContract.CommonDataKinds.Email.TYPE,
                                "display_name"},
                        null, null, null);

                // getColumnIndex gives -1 when the column is absent, and -1 also stands in when
                // the query returned no cursor.
                int nameIdx = cur != null ? cur.getColumnIndex("display_name") : -1;

                // Only the first matching contact row is used. With no row, mName is set back to
                // null, so a later call queries again.
                if (cur != null && cur.moveToFirst()) {
                    String name = cur.getString(nameIdx);
                    result = name;
                } else
                    result = null;
                mName = result;
                // The cursor is closed after its value is read, on both the match and no-match
                // paths.
                if (cur != null)
                    cur.close();
            } else {
                // we don't have the right permission
                result = null;
            }
        }
        return result;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }
}
