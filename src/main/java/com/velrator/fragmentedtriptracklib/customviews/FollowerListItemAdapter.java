/*
 * Shows followers in a list. Each row has the name (or an unknown-contact placeholder), the email,
 * and an avatar bitmap that the application object looks up by email. The adapter itself listens
 * for clicks on the name, the address, edit and remove. It reads the row position from the tag of
 * the clicked view's parent and forwards it to OnItemButtonClick as onEdit or onDelete.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.follower.Follower;

import java.util.ArrayList;

public class FollowerListItemAdapter extends ArrayAdapter<Follower> implements View.OnClickListener {
	private Context mContext;
	private ArrayList<Follower> mFollowers;
	private OnItemButtonClick mOnItemButtonClick;

	/**
	 * Callbacks receive the adapter position; when no listener is set, clicks are only logged.
	 */
	public interface OnItemButtonClick {
		void onEdit(int pos);

		void onDelete(int pos);
	}

	public FollowerListItemAdapter(Context context, ArrayList<Follower> followers) {
		super(context, R.layout.follower_list_item_layout, followers);
		this.mContext = context;
		this.mFollowers = followers;
	}

	public void setOnItemButtonClick(OnItemButtonClick value) {
		this.mOnItemButtonClick = value;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.follower_list_item_layout, parent, false);
		}
		Follower f = mFollowers.get(position);

		// Tags are rewritten on every call because recycled rows keep the position of the item
		// they showed before. onClick reads the tag of the clicked view's parent, so each
		// clickable view must sit directly inside the row or inside the tagged parents of the name
		// and address.
		v.setTag(position);
		TextView tvName = (TextView) v.findViewById(R.id.name);
		TextView tvAddress = (TextView) v.findViewById(R.id.address);
		CircleImageView ivAvatar = (CircleImageView) v.findViewById(R.id.vipAvatar);

		((View) tvName.getParent()).setTag(position);
		if (f.getName() != null) {
			tvName.setText(f.getName());
		} else {
			tvName.setText(R.string.triptrack_group_editor_unknown_contact);
		}
		tvName.setOnClickListener(this);

		((View) tvAddress.getParent()).setTag(position);
		tvAddress.setText(mFollowers.get(position).getEmailAddress());
		tvAddress.setOnClickListener(this);

		// The avatar is looked up by email address on each bind rather than stored on the
		// Follower.
		TripTrackApp app = (TripTrackApp) mContext.getApplicationContext();
		Bitmap b = app.getBitmapForEmail(mFollowers.get(position).getEmailAddress());
		ivAvatar.setImageBitmap(b);

		ImageButton bvRemove = (ImageButton) v.findViewById(R.id.removeFollower);
		bvRemove.setOnClickListener(this);

		ImageButton bvEdit = (ImageButton) v.findViewById(R.id.editFollower);
		bvEdit.setOnClickListener(this);

		return(v);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.name || id == R.id.address || id == R.id.editFollower) {
			View parent = (View) v.getParent();
			// The cast unboxes the Integer tag written in getView, so the parent must have been
			// tagged or this fails.
			int pos = (int) parent.getTag();
			Log.d("triptrack", "Edit on item pos=" + pos);
			if (mOnItemButtonClick != null) {
				mOnItemButtonClick.onEdit(pos);
			}
		} else if (id == R.id.removeFollower) {
			View parent = (View) v.getParent();
			int pos = (int) parent.getTag();
			Log.d("triptrack", "Remove on item pos=" + pos);
			if (mOnItemButtonClick != null) {
				mOnItemButtonClick.onDelete(pos);
			}
		}
	}
}
