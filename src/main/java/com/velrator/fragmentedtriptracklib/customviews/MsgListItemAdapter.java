/*
 * Shows stored messages in a list, each row with its text, an edit button and a remove button. The
 * inflater is fetched once in the constructor. The adapter itself handles clicks: it reads the row
 * position from the tag of the clicked view's parent and forwards it to OnItemButtonClick as
 * onEdit or onDelete.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.msg.DbMessage;

import java.util.ArrayList;

public class MsgListItemAdapter extends ArrayAdapter<DbMessage> implements View.OnClickListener {
    private Context mContext;
    private ArrayList<DbMessage> mMsgs;
    private LayoutInflater mInflater;

    private OnItemButtonClick mOnItemButtonClick;

    public interface OnItemButtonClick {
        void onEdit(int pos);

        void onDelete(int pos);
    }

    public MsgListItemAdapter(Context context, ArrayList<DbMessage> msgs) {
        super(context, R.layout.msg_list_item_layout, msgs);
        this.mContext = context;
        this.mMsgs = msgs;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnItemButtonClick(OnItemButtonClick value) {
        this.mOnItemButtonClick = value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = mInflater.inflate(R.layout.msg_list_item_layout, parent, false);
        }

        // Tags are rewritten on every bind because recycled rows keep old positions; onClick reads
        // them through the clicked view's parent.
        v.setTag(position);
        TextView tvMsg = (TextView) v.findViewById(R.id.msg);

        tvMsg.setText(mMsgs.get(position).getMessage(mContext));
        tvMsg.setOnClickListener(this);
        ((View) tvMsg.getParent()).setTag(position);

        ImageButton bvRemove = (ImageButton) v.findViewById(R.id.removeMsg);
        bvRemove.setOnClickListener(this);

        // Predefined messages never show a remove button, and neither does a sole remaining
        // message; INVISIBLE keeps the row layout unchanged.
        if (mMsgs.get(position).isPredefined() || mMsgs.size() == 1) {
            bvRemove.setVisibility(View.INVISIBLE);
        } else {
            bvRemove.setVisibility(View.VISIBLE);
        }

        ImageButton bvEdit = (ImageButton) v.findViewById(R.id.editMsg);
        bvEdit.setOnClickListener(this);

        return(v);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.msg || id == R.id.editMsg) {
            View parent = (View) v.getParent();
            int pos = (int) parent.getTag();
            Log.d("triptrack", "Edit on item pos=" + pos);
            // With only one message, clicks on the text or edit button are logged but not
            // forwarded.
            if (mMsgs.size() > 1) {
                if (mOnItemButtonClick != null) {
                    mOnItemButtonClick.onEdit(pos);
                }
            }
        } else if (id == R.id.removeMsg) {
            View parent = (View) v.getParent();
            // The remove button's parent must carry a position tag, as the unboxing cast fails on
            // a null tag.
            int pos = (int) parent.getTag();
            Log.d("triptrack", "Remove on item pos=" + pos);
            if (mOnItemButtonClick != null) {
                mOnItemButtonClick.onDelete(pos);
            }
        }
    }
}
