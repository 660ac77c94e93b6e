/*
 * Tabbed search panel that hosts five criteria fragments (text, categories, weekdays, dates and
 * images) in a ViewPager linked to a TabLayout. Each child gets this fragment as its listener. On
 * any change, onCriteriaChanged reads every child's value and passes them all to the host
 * activity's filterOn. The setFilterOn methods store initial values for the adapter to hand to the
 * children it creates, then select the matching tab a second later. Date picker results reach the
 * dates child through setSearchDate, followed by triggerSearchByDate.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.customviews.WrapContentHeightViewPager;
import com.velrator.fragmentedtriptracklib.db.dao.DbTripDAO;
import com.velrator.fragmentedtriptracklib.interfaces.OnCriteriaChangedListener;
import com.velrator.fragmentedtriptracklib.interfaces.SearchActionListener;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class SearchPanelFragment extends TripTrackerFragment implements OnCriteriaChangedListener {
    private TabLayout mTabLayout;
    private WrapContentHeightViewPager mViewPager;
    SearchPanelImageFragment mSearchByImages;
    SearchPanelCategoriesFragment mSearchByCategories;
    SearchPanelDaysOfWeekFragment mSearchByDaysOfWeek;
    SearchPanelDatesFragment mSearchByDates;
    SearchPanelTextFragment mSearchByTextFragment;
    /**
     * Tab ids; tabId2Index maps them to positions in mTabs.
     */
    private static final int sSEARCH_TAB_TEXT=0;
    private static final int sSEARCH_TAB_CATEGORIES=1;
    private static final int sSEARCH_TAB_DAYS_OF_WEEKS=2;
    private static final int sSEARCH_TAB_DATES=3;
    private static final int sSEARCH_TAB_IMAGES=4;
    private Set<PredefCategory> mInitFilterCategories;
    private DbTripDAO.ImageFiltering mInitFilterImages = DbTripDAO.ImageFiltering.ALL;
    private Date mInitFilterFromDate;
    private Date mInitFilterToDate;
    private ArrayList<Integer> mInitFilterWeekDays;
    private int defaultTab =sSEARCH_TAB_TEXT;
    private ArrayList<String> mDisabledTabs;

    private class SearchTab {
        private int mResId;
        private int mTabId;

        SearchTab(int resId, int tabId) {
            mResId = resId;
            mTabId = tabId;
        }

        public String getLabel(Context c) {
            return c.getString(mResId);
        }
    }

    /**
     * The order of this array is the order of the tabs and pager pages; the adapter uses it to map
     * a position to the child it creates.
     */
    private SearchTab [] mTabs = {
        new SearchTab(R.string.triptrack_filter_on_text, sSEARCH_TAB_TEXT),
        new SearchTab(R.string.triptrack_filter_on_cat,  sSEARCH_TAB_CATEGORIES),
        new SearchTab(R.string.triptrack_filter_on_days,  sSEARCH_TAB_DAYS_OF_WEEKS),
        new SearchTab(R.string.triptrack_filter_on_dates,sSEARCH_TAB_DATES),
        new SearchTab(R.string.triptrack_filter_on_images,sSEARCH_TAB_IMAGES)
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Retained so the child references and initial filters survive configuration changes.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.fragment_search_panel, container, false);
        mTabLayout = (TabLayout) view.findViewById(R.id.tab_layout);

        for (SearchTab st : mTabs) {
            mTabLayout.addTab(mTabLayout.newTab().setText(st.getLabel(inflater.getContext())));
        }

        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mViewPager = (WrapContentHeightViewPager) view.findViewById(R.id.pager);
        PagerAdapter adapter = new PagerAdapter
                (getChildFragmentManager(), mTabLayout.getTabCount());
        // An offscreen limit equal to the tab count keeps every page alive. onCriteriaChanged
        // reads all five child fields, so every child must have been created.
        mViewPager.setOffscreenPageLimit(mTabLayout.getTabCount());
        mViewPager.setAdapter(adapter);

        // Linked both ways: swiping updates the selected tab, and selecting a tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return view;
    }

    @Override
    public void onCriteriaChanged() {
        // The weekday list is null when no day is ticked. The date span is always an object, but
        // its fields are null without a start date.
        String searchString = mSearchByTextFragment.getCriteriaValue();
        Set<PredefCategory> categories = mSearchByCategories.getCriteriaValue();
        ArrayList<Integer> weekOfDays = mSearchByDaysOfWeek.getCriteriaValue();
        SearchPanelDatesFragment.DateSpan dateSpan = mSearchByDates.getCriteriaValue();
        DbTripDAO.ImageFiltering images = mSearchByImages.getCriteriaValue();

        // Casts the host activity, so it must implement SearchActionListener.
        SearchActionListener sal = (SearchActionListener) getActivity();
        sal.filterOn(searchString, dateSpan.from, dateSpan.to, categories, weekOfDays, images);
    }

    private class PagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        public PagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

        // Each call creates a new child seeded with the current initial filter and overwrites the
        // field, so each field refers to the most recently created child of its kind.
        switch (mTabs[position].mTabId) {
            case sSEARCH_TAB_TEXT:
                mSearchByTextFragment = new SearchPanelTextFragment();
                mSearchByTextFragment.setOnCriteriaChangedListener(SearchPanelFragment.this);
                return mSearchByTextFragment;
            case sSEARCH_TAB_CATEGORIES:
                mSearchByCategories = new SearchPanelCategoriesFragment(mInitFilterCategories);
                mSearchByCategories.setOnCriteriaChangedListener(SearchPanelFragment.this);
                return mSearchByCategories;
            case sSEARCH_TAB_DAYS_OF_WEEKS:
                mSearchByDaysOfWeek = new SearchPanelDaysOfWeekFragment(mInitFilterWeekDays);
                mSearchByDaysOfWeek.setOnCriteriaChangedListener(SearchPanelFragment.this);
                return mSearchByDaysOfWeek;
            case sSEARCH_TAB_DATES:
                mSearchByDates = new SearchPanelDatesFragment(mInitFilterFromDate,mInitFilterToDate);
                mSearchByDates.setOnCriteriaChangedListener(SearchPanelFragment.this);
                return mSearchByDates;
            case sSEARCH_TAB_IMAGES:
                mSearchByImages = new SearchPanelImageFragment(mInitFilterImages);
                mSearchByImages.setOnCriteriaChangedListener(SearchPanelFragment.this);
                return mSearchByImages;
            default:
                break;
        }
            return null;
        }

        @Override
        public int getCount() {
            return this.mNumOfTabs;
        }
    }

    /**
     * The tag is expected to be the one given to the date picker; any value other than the two
     * date tags is ignored. This only stores the date, so triggerSearchByDate must follow to
     * redraw and search.
     */
    public void setSearchDate(Date d, Object tag) {
        String pickSortDate=(String)tag;

        if (pickSortDate.equals(SearchPanelDatesFragment.SEARCH_FROM_DATE)) {
            mSearchByDates.setFromDate(d);
        } else if (pickSortDate.equals(SearchPanelDatesFragment.SEARCH_TO_DATE)) {
            mSearchByDates.setToDate(d);
        }
    }

    public void triggerSearchByDate() {
        mSearchByDates.refreshView();
    }




    /**
     * Initial values reach only children the adapter creates afterwards; a child that already
     * exists is not updated by these setters.
     */
    public void setFilterOnCategories(Set<PredefCategory> cats) {
        mInitFilterCategories = cats;
        delayedTabSet(sSEARCH_TAB_CATEGORIES);
    }

    public void setFilterOnDates(Date d1, Date d2) {
        mInitFilterFromDate=d1;
        mInitFilterToDate=d2;
        delayedTabSet(sSEARCH_TAB_DATES);
    }

    public void setFilterWeekDays(ArrayList<Integer> dow) {
        mInitFilterWeekDays = dow;
        delayedTabSet(sSEARCH_TAB_DAYS_OF_WEEKS);
    }

    /**
     * Unknown ids fall back to position 0, the text tab.
     */
    private int tabId2Index(int id) {
        int idx =0;
        for (SearchTab st : mTabs) {
            if (st.mTabId==id) {
                return idx;
            }
            idx++;
        }
        return 0;
    }


    /**
     * Selection is posted a second later on the calling thread's looper instead of being done now,
     * so it can run after onCreateView has built mTabLayout. defaultTab is read when the runnable
     * runs, so if several are pending, the tab from the last call wins.
     */
    private void delayedTabSet(int tabToSet) {
        defaultTab = tabToSet;
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                TabLayout.Tab tab = mTabLayout.getTabAt(tabId2Index(defaultTab));
                tab.select();
            }
        };
        handler.postDelayed(r, 1000);
    }

}
