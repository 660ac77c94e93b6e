/*
 * Fills list rows from a list of followers, showing each one's display name, email and avatar. The
 * avatar comes from the application's bitmap cache, with a default icon when none is cached.
 * Followers whose email has been registered through addAlreadySelectedFollower are drawn with a
 * different text colour and made partly transparent.
 */
package com.velrator.fragmentedtriptracklib.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.customviews.CircleImageView;
import com.velrator.fragmentedtriptracklib.follower.DbFollower;

import java.util.ArrayList;

public class FollowerListViewAdapter extends ArrayAdapter<DbFollower> {

	/**
	 * The same list passed to the ArrayAdapter superclass, read by position in getView.
	 */
	ArrayList<DbFollower> mFollowers;
	int mResLayout;
	Context mContext;
    View mRow;
    /**
     * Emails compared by exact string match. Duplicates are allowed, and nothing removes entries.
     */
    ArrayList<String> mAlreadySelectedEmails = new ArrayList<>();

    public FollowerListViewAdapter(Context context, int itemLayout, ArrayList<DbFollower> followers) {
        super(context, itemLayout, followers);
        mFollowers = followers;
        mResLayout = itemLayout;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given and inflates the item layout only when it is
        // null.
        mRow = convertView;
        if(mRow == null) {
            LayoutInflater ll = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mRow = ll.inflate(mResLayout, parent, false);
        }

        DbFollower item = mFollowers.get(position);
        if(item != null) {
            TextView tvName = (TextView) mRow.findViewById(R.id.name);
            TextView tvEmail = (TextView) mRow.findViewById(R.id.email);
            CircleImageView civVipImage = (CircleImageView) mRow.findViewById(R.id.vipImage);

            if (tvName != null){
                String dn = item.getDisplayName(mContext);
                // Falls back to a fixed "unknown contact" string when the follower has no display
                // name.
                if (dn != null)
                    tvName.setText(item.getDisplayName(mContext));
                else
                    tvName.setText(R.string.triptrack_group_editor_unknown_contact);
            }
            if (tvEmail != null)
                tvEmail.setText(item.getEmail());

            int textColor;
            // Both branches set the colour and the alpha, because a recycled row may still carry
            // the dimmed look of the follower it showed before.
            if (mAlreadySelectedEmails.contains(item.getEmail())){
                textColor = ContextCompat.getColor(mContext, R.color.vip_already_contacted_color);
                mRow.setAlpha(0.6f);
            }
            else{
                textColor = ContextCompat.getColor(mContext, R.color.vip_never_contacted_color);
                mRow.setAlpha(1f);
            }
            tvName.setTextColor(textColor);
            tvEmail.setTextColor(textColor);
            // Set Image : get it from cache
            TripTrackApp app = (TripTrackApp)mContext.getApplicationContext();
            // A cache miss gives null, and the row then shows the default unknown-user icon, so an
            // old avatar does not stay on a reused row.
            Bitmap imgBmp = app.getBitmapForEmail(item.getEmail());
            if (imgBmp != null)
                civVipImage.setImageBitmap(imgBmp);
            else
                civVipImage.setImageResource(R.drawable.ic_unknownuser);
        }

        return mRow;
    }

    /**
     * Takes effect only when rows are next bound through getView; rows already on screen keep
     * their look until then.
     */
    public void addAlreadySelectedFollower(String email){
        mAlreadySelectedEmails.add(email);
    }
}
