/*
 * Weekday search panel: seven checkboxes are tagged with Calendar day constants from Monday to
 * Sunday and optionally pre-ticked from the list passed in. Each click rewrites the summary text
 * as the ticked boxes' labels joined by commas, then schedules a debounced search.
 * getCriteriaValue collects the tags of the ticked boxes.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;

import java.util.ArrayList;
import java.util.Calendar;

public class SearchPanelDaysOfWeekFragment extends SearchPanelCriteriaFragment<ArrayList<Integer>> implements View.OnClickListener {
    protected static final String sSEARCH_SEPARATOR=", ";
    private ArrayList<CheckBox> mCbs=null;
    private ArrayList<Integer> mInitWeekDays;

    public SearchPanelDaysOfWeekFragment(ArrayList<Integer> initFilterWeekDays) {
        mInitWeekDays = initFilterWeekDays;
    }

    public SearchPanelDaysOfWeekFragment() {
    }

    private class DayMapping {
        int resId;
        Integer dayValue;

        DayMapping(int id, Integer d) {
            resId = id;
            dayValue = d;
        }
    }

    /**
     * The order of this array sets the order of both the summary text and the returned list,
     * Monday first.
     */
    private final DayMapping[] mDayMapping =
            {
                    new DayMapping(R.id.checkboxday_00, Calendar.MONDAY),
                    new DayMapping(R.id.checkboxday_01, Calendar.TUESDAY),
                    new DayMapping(R.id.checkboxday_02, Calendar.WEDNESDAY),
                    new DayMapping(R.id.checkboxday_03, Calendar.THURSDAY),
                    new DayMapping(R.id.checkboxday_04, Calendar.FRIDAY),
                    new DayMapping(R.id.checkboxday_05, Calendar.SATURDAY),
                    new DayMapping(R.id.checkboxday_06, Calendar.SUNDAY)
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_search_panel_days_of_week, container, false);

        mCbs = new ArrayList<CheckBox>();
        for ( DayMapping dm : mDayMapping) {
            CheckBox cb = (CheckBox) view.findViewById(dm.resId);
            cb.setTag(dm.dayValue);
            // Without initial days the boxes keep the state the layout gives them.
            if (mInitWeekDays != null) {
                cb.setChecked(mInitWeekDays.contains(dm.dayValue));
            }
            cb.setOnClickListener(this);
            mCbs.add(cb);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        syncView();
    }

    @Override
    public ArrayList<Integer> getCriteriaValue() {
        ArrayList<Integer> days = null;
        if (mCbs != null) {
            days = new ArrayList<Integer>();
            for (CheckBox cb : mCbs) {
                if (cb.isChecked()) {
                    days.add((Integer) cb.getTag());
                }
            }
            if (days.size() <= 0) {
                days = null;
            }
        }
        return days;
    }

    @Override
    public void onClick(View view){
        syncView();
        doDelayedSearch();
    }

    /**
     * Needs mCbs filled by onCreateView and an existing view; ticking Tuesday and Sunday shows
     * their two labels joined by ", ".
     */
    private void syncView() {
        StringBuilder s=new StringBuilder();
        for ( CheckBox cb : mCbs) {
            if ( cb.isChecked()) {
                if (s.length()>0) {
                    s.append(sSEARCH_SEPARATOR);
                }
                s.append(cb.getText());
            }
        }
        TextView tv= (TextView) getView().findViewById(R.id.textSelectedDays);
        tv.setText(s);
    }
}
