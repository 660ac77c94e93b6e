/*
 * Search filter panel where the user ticks trip categories; the ticked set is what it returns as
 * its criteria value. Once the activity exists, one checkable item is built per PredefCategory
 * constant, pre-checked from any filter given to the constructor. Each tick updates the shared
 * set, rewrites a comma-separated summary and asks the base class for a delayed search.
 * getCriteriaValue reports an empty set as null.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.customviews.SelectableCategoryItem;
import com.velrator.fragmentedtriptracklib.interfaces.OnCategoryChecked;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SearchPanelCategoriesFragment extends SearchPanelCriteriaFragment<Set<PredefCategory>> {

    private static final String sCATEGORY_SEPARATOR = ", ";

    private LinearLayout mAllCategories;
    private TextView mSelectedCategories;
    /**
     * Items keyed by the category's enum name, filled in onActivityCreated.
     */
    private HashMap<String, SelectableCategoryItem> mCategoryCheckBox = new HashMap<String, SelectableCategoryItem>();

    /**
     * The live filter set. The constructor may replace it with the caller's set, which the tick
     * listeners then change in place.
     */
    private Set<PredefCategory> mCategories = new HashSet<>();

    public SearchPanelCategoriesFragment() {
        super();
    }

    public SearchPanelCategoriesFragment(Set<PredefCategory> initFilterCategories) {
        super();
        if(initFilterCategories != null) {
            mCategories = initFilterCategories;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(
                R.layout.fragment_search_panel_categories, container, false);
        mAllCategories = (LinearLayout)rootView.findViewById(R.id.all_categories);
        mSelectedCategories = (TextView)rootView.findViewById(R.id.selected_categories);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a non-empty initial set counts as a previous filter. In that case the items get
        // their checked state and a search runs at the end; otherwise the items keep their default
        // checked state.
        boolean hasPreviousFilter = mCategories.size() > 0;
        PredefCategory[] categorys = PredefCategory.values();
        for(PredefCategory pc : categorys) {
            SelectableCategoryItem sci = new SelectableCategoryItem(getActivity(), null);
            sci.setCategory(pc);
            if(hasPreviousFilter) {
                sci.setChecked(mCategories.contains(pc));
            }
            mCategoryCheckBox.put(pc.name(), sci);
            sci.setOnCategoryChecked(new OnCategoryChecked() {

                @Override
                public void onCategorySelected(PredefCategory category,
                                               boolean isSelected) {
                    if(isSelected) {
                        mCategories.add(category);
                    } else {
                        mCategories.remove(category);
                    }
                    syncSelectedCategories(mCategories);
                    // Each toggle starts a search again through the base class's delayed search.
                    doDelayedSearch();
                }
            });
            mAllCategories.addView(sci);
        }

        if(hasPreviousFilter) {
            // Runs the search once for the restored filter, without waiting for a tick.
            doDelayedSearch();
        }
    }

    /**
     * Builds the summary in enum declaration order, not tick order. For example, ticking the third
     * constant and then the first gives "first, third", using their string resources. A null or
     * empty set sets the text to null.
     */
    private void syncSelectedCategories(Set<PredefCategory> categories) {
        String txt = null;
        if(categories != null && categories.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for(PredefCategory pc : PredefCategory.values()) {
                if(categories.contains(pc)) {
                    if(sb.length()>0) {
                        sb.append(sCATEGORY_SEPARATOR);
                    }
                    sb.append(getString(pc.getStringRes()));
                }
            }
            txt = sb.toString();
        }
        mSelectedCategories.setText(txt);
    }

    @Override
    public Set<PredefCategory> getCriteriaValue() {
        // An empty set is reported as null; otherwise the live set itself is returned.
        return mCategories.size() > 0 ? mCategories : null;
    }
}
