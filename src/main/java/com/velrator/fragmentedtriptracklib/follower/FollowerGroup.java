/*
 * Keeps an ordered list of DbFollower records, matches them by email ignoring case, and syncs the
 * list with storage through DbFollowerDAO. loadFollowerGroup replaces the list with all stored
 * rows, and persist deletes every stored row and reinserts the list in its current order. A
 * separate map of contact bitmaps is filled by put or by a ContactBitmapTask that replaces the
 * whole map when it reports back. Most lookups do nothing on a null list, but persist, remove and
 * insertElementAt need it loaded.
 */
package com.velrator.fragmentedtriptracklib.follower;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.asynctasks.contacts.ContactBitmapListener;
import com.velrator.fragmentedtriptracklib.asynctasks.contacts.ContactBitmapReq;
import com.velrator.fragmentedtriptracklib.asynctasks.contacts.ContactBitmapTask;
import com.velrator.fragmentedtriptracklib.db.dao.DbFollowerDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FollowerGroup {
    private ArrayList<DbFollower> mFollowers;
    private Context mContext;
    private Bitmap mFollowerDefaultBitmap;
    private HashMap<String, Bitmap> mBitmaps;

    /**
     * The map is created on first use, so put works before any bitmaps were loaded.
     */
    public void put(String s, Bitmap bitmap) {
        if(mBitmaps == null)
            mBitmaps = new HashMap<>();
        mBitmaps.put(s, bitmap);
    }


    public FollowerGroup(Context iContext) { mContext = iContext; }

    public FollowerGroup(Context iContext, ArrayList<DbFollower> followers ) {
        this(iContext);
        this.mFollowers = followers;
    }

    public ArrayList<DbFollower> getFollowers() {
        return mFollowers;
    }

    public void removeAddressFromFollowers(String email) {
        if(mFollowers != null) {
            // remove shifts later elements left, so i advances only when nothing was removed and n
            // shrinks with the list. For [A, a, B] and "a": index 0 is removed, then index 0
            // again, leaving [B] with n=1.
            for (int i = 0, n = mFollowers.size(); i < n; ) {
                if (mFollowers.get(i).getEmail().equalsIgnoreCase(email)) {
                    mFollowers.remove(i);
                    n--;
                    continue;
                }
                i++;
            }
        }
    }

    /**
     * Returns the first match's display name (phone book name or its email), otherwise the given
     * email unchanged.
     */
    public String getDisplayNameFromAddress(String email) {
        String result;
        if(mFollowers != null) {
            int n = mFollowers.size();
           for(int i = 0; i < n; i++)
               if(mFollowers.get(i).getEmail().equalsIgnoreCase(email)) {
                   result = mFollowers.get(i).getDisplayName(mContext);
                   return result;
               }
        }
        result = email;
        return result;
    }

    public boolean isFollower(String email) {
        boolean result = false;
        if(mFollowers != null) {
            Iterator<DbFollower> it = mFollowers.iterator();
            while(it.hasNext()) {
                DbFollower dbf = it.next();
                if(dbf.getEmail().equalsIgnoreCase(email)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public void loadFollowerGroup() {
        // Replaces the in-memory list outright, so unsaved changes to it are lost.
        mFollowers = DbFollowerDAO.getAll();
    }

    public void persist() {
        // delete existing follower list
        DbFollowerDAO.deleteAll();
        // Orders are renumbered 1..n from list position, and each id is reset to 0 after all
        // stored rows were deleted, before being written again.
        int order = 1;
        for(DbFollower dbFollower : mFollowers) {
            dbFollower.setOrder(order ++);
            dbFollower.setId(0);
            DbFollowerDAO.insertOrUpdate(dbFollower);
        }
    }

    /**
     * An out-of-range index throws IndexOutOfBoundsException from ArrayList.
     */
    public void remove(int index) {
        mFollowers.remove(index);
    }

    public void insertElementAt(DbFollower newFollower, int index) {
        mFollowers.add(index, newFollower);
    }

    /**
     * With no list yet, the incoming list object itself is adopted. Otherwise an entry is appended
     * only if its email is not already present; since the check runs on the growing list, repeats
     * within the incoming list are skipped too.
     */
    public void mergeFollowers(ArrayList<DbFollower> incomingFollowers) {
        if(mFollowers == null)
            mFollowers = incomingFollowers;
        else {
            Iterator<DbFollower> it = incomingFollowers.iterator();
            while (it.hasNext()) {
                DbFollower dbf = it.next();
                if (!isFollower(dbf.getEmail()))
                    mFollowers.add(dbf);
            }
        }
    }

    /**
     * Never returns null; an empty map is created and kept when none exists.
     */
    public HashMap<String, Bitmap> getBitmaps() {
        if(mBitmaps == null)
            mBitmaps = new HashMap<>();
        return mBitmaps;
    }

    public void setBitmaps(HashMap<String, Bitmap> bitmaps) {
        this.mBitmaps = bitmaps;
    }

    public void loadContactBitmaps(Context context) {

        if ((mFollowers != null) && (mFollowers.size() > 0)) {
            ArrayList<String> arrayList = new ArrayList<>();
            for (DbFollower dbFollower : mFollowers)
                arrayList.add(dbFollower.getEmail());

            // The listener swaps in the result map when the task finishes; until then getBitmaps
            // returns the previous map. A null result becomes an empty map, and nothing starts for
            // an empty list.
            ContactBitmapReq request = new ContactBitmapReq(context, arrayList, new ContactBitmapListener() {
                @Override
                public void onBitmapResult(HashMap<String, Bitmap> result) {
                    if (result == null)
                        // failed; use an empty map
                        setBitmaps(new HashMap<String, Bitmap>());
                    else
                        setBitmaps(result);
                }
            });
            new ContactBitmapTask().execute(request);
        }
    }

    /**
     * Decoded once and cached; the context from the first call is the one used.
     */
    public Bitmap getDefaultBitmap(Context context) {
        if(mFollowerDefaultBitmap == null)
            mFollowerDefaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_vip_no_picture);
        return mFollowerDefaultBitmap;
    }
}
