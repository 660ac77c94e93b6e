/*
 * A row with a colour swatch and a checkbox for one PredefCategory. setCategory must be called
 * before use, because a tap on the swatch shows the category's name in a toast. Toggling the
 * checkbox enables or disables the swatch and then reports the category and the new state to the
 * OnCategoryChecked listener, if one is set.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.interfaces.OnCategoryChecked;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

public class SelectableCategoryItem extends LinearLayout {
    private LinearLayout mCategoryColor;
    private CheckBox mCheckBox;
    private Context mContext;
    private PredefCategory mCategory;

    private OnCategoryChecked mOnCategoryChecked;

    public SelectableCategoryItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The layout is inflated with attachToRoot true, so v is this view, and the lookups below
        // search its inflated children.
        View v = LayoutInflater.from(context).inflate(R.layout.selectable_category_item, this, true);
        mCategoryColor = (LinearLayout) v.findViewById(R.id.category_color);
        mCategoryColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dereferences mCategory, so it relies on setCategory having been called.
                Toast.makeText(mContext, mContext.getString(mCategory.getStringRes()),Toast.LENGTH_SHORT).show();
            }
        });

        mCheckBox = (CheckBox) v.findViewById(R.id.category_check_box);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The swatch's enabled state follows the checkbox. A disabled view does not
                // deliver clicks, so the name toast appears only while the category is checked.
                syncView();
                if (mOnCategoryChecked != null) {
                    mOnCategoryChecked.onCategorySelected(mCategory, isChecked);
                }
            }
        });
    }

    public void setCategory(PredefCategory category){
        mCategory = category;
        // The colour code is applied directly as the swatch's background colour.
        mCategoryColor.setBackgroundColor(category.getColorCode());
    }

    private void syncView() {
        mCategoryColor.setEnabled(mCheckBox.isChecked());
    }

    public void setOnCategoryChecked(OnCategoryChecked onCategoryChecked) {
        mOnCategoryChecked = onCategoryChecked;
    }

    public void setChecked(boolean selected) {
        // CompoundButton calls the checked-change listener when the state actually changes, so a
        // programmatic check also reaches mOnCategoryChecked if one is already set.
        mCheckBox.setChecked(selected);
    }
}
