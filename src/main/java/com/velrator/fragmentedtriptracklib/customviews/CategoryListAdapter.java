/*
 * Adapter that draws each PredefCategory as a row holding its localized name and a color swatch.
 * One row, chosen by position through setSelected, gets a bordered background and a bold name.
 * Recycled row views are reused when offered, so getView resets the border and typeface on
 * unselected rows instead of relying on the inflated defaults.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

import java.util.ArrayList;

public class CategoryListAdapter extends ArrayAdapter<PredefCategory> {
    private final Context mContext;
    private final ArrayList<PredefCategory> categories;
    /**
     * Position of the highlighted row; it starts at 0, so the first row is highlighted until
     * setSelected runs, and -1 highlights none.
     */
    private int mSelectedCategory;

    public CategoryListAdapter(Context context, ArrayList<PredefCategory> values) {
        super(context, R.layout.category_item_selector, values);
        mContext = context;
        categories = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.category_item_selector, parent, false);
        }

        PredefCategory pc = getItem(position);

        TextView nameView = (TextView) v.findViewById(R.id.category_name);
        nameView.setText(mContext.getString(pc.getStringRes()));

        LinearLayout colorSwatch = (LinearLayout) v.findViewById(R.id.category_color);
        colorSwatch.setBackgroundColor(pc.getColorCode());

        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.category_border);
        if (mSelectedCategory == position) {
            rl.setBackgroundResource(R.drawable.no_content_with_border);
            nameView.setTypeface(null, Typeface.BOLD);
        } else {
            // Reset explicitly because a recycled view may still carry the selected styling.
            rl.setBackgroundResource(0);
            nameView.setTypeface(null, Typeface.NORMAL);
        }
        return v;
    }

    /**
     * Does not refresh the list; only rows bound after this call use the new position.
     */
    public void setSelected(int position) {
        mSelectedCategory = position;
    }
}
