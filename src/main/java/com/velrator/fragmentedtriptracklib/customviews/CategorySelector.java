/*
 * Compound view that shows a trip category as a color swatch and a label, and lets the user pick
 * another from a single-choice dialog opened by tapping the swatch. setCategory records the
 * starting category in both mCategory and mCurrentCategory. The dialog's handler updates only
 * mCurrentCategory, so hasChanged compares the two fields and getCategory returns the latest pick.
 * Opening the dialog fills mCategories in enum order, and the dialog handler maps the clicked
 * index back through that array, so a pick can only come after the dialog has been opened this
 * way.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

import java.util.ArrayList;
import java.util.Arrays;

public class CategorySelector extends LinearLayout implements DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Sized to the number of categories and refilled on each dialog open, with index i holding the
     * i-th enum constant.
     */
    private PredefCategory[] mCategories = new PredefCategory[PredefCategory.values().length];
    private PredefCategory mCategory;
    private PredefCategory mCurrentCategory;
    private AlertDialog mCategorySelector;


    private LinearLayout mCategoryColor;
    private TextView mCategorySubLabel;
    private Context mContext;

    public CategorySelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }

        mContext = context;
        // Inflate the views from XML
        View v = LayoutInflater.from(context).inflate(R.layout.category_selector, this, true);

        mCategoryColor = (LinearLayout) v.findViewById(R.id.category_color);
        mCategoryColor.setOnClickListener(this);
        mCategorySubLabel = (TextView) v.findViewById(R.id.category_sub_label);
    }

    public void setCategory(PredefCategory category) {
        mCategory = category;
        mCurrentCategory = category;
        mCategoryColor.setBackgroundColor(category.getColorCode());
        mCategorySubLabel.setText(mContext.getString(R.string.triptrack_select_category_sub_label,
                mContext.getString(category.getStringRes())));
    }

    /**
     * Requires setCategory to have run first; with mCategory null this throws
     * NullPointerException.
     */
    public boolean hasChanged(){
        return !mCategory.equals(mCurrentCategory);
    }

    public PredefCategory getCategory() {
        return mCurrentCategory;
    }

    /**
     * Converts the string with PredefCategory.findCategoryFromString and then behaves like the
     * enum overload.
     */
    public void setCategory(String category) {
        PredefCategory pc = PredefCategory.findCategoryFromString(category);
        setCategory(pc);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // which is the clicked row index, in the same order used to fill mCategories.
        mCurrentCategory = mCategories[which];
        mCategoryColor.setBackgroundColor(mCurrentCategory.getColorCode());
        mCategorySubLabel.setText(mContext.getString(R.string.triptrack_select_category_sub_label,
                mContext.getString(mCurrentCategory.getStringRes())));
        // Dismissed after one tap, so a pick takes effect without a confirm button.
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Which button
        int viewId = v.getId();

        if (viewId == R.id.category_color) {
            TripTrackApp app = (TripTrackApp) mContext.getApplicationContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.action_assign_category);
            int ti = 0;
            int n = PredefCategory.values().length;
            String[] choiceList = new String[n];
            // Stays -1 if the current category is null or not found, so no row is preselected and
            // the adapter highlights none.
            int selected = -1;
            for (PredefCategory pc : PredefCategory.values()) {
                choiceList[ti] = app.getString(pc.getStringRes());
                mCategories[ti] = pc;
                if (pc.equals(mCurrentCategory)) {
                    selected = ti;
                }
                ti++;
            }

            // The adapter lists PredefCategory.values() in the same order as mCategories, so row
            // positions match the indexes used in the dialog handler.
            CategoryListAdapter cla = new CategoryListAdapter(mContext, new ArrayList<>(
                    Arrays.asList(PredefCategory.values())));
            builder.setSingleChoiceItems(cla, selected, this);
            // The adapter gets the same index as the dialog's checked item, so the highlighted row
            // matches the checked one.
            cla.setSelected(selected);
            mCategorySelector = builder.create();
            mCategorySelector.show();
        }
    }


}
