/*
 * Date-range search panel: the user picks a start date and, with the checkbox ticked, an end date
 * through DatePickerFragment dialogs tagged SEARCH_FROM_DATE or SEARCH_TO_DATE. The picked dates
 * come back through SearchPanelFragment.setSearchDate into setFromDate or setToDate, which only
 * store them, so refreshView must follow to redraw and, if the range is valid, schedule a search.
 * syncView redraws labels, launcher modes and the error message from mFromDate, mToDate and the
 * checkbox, and reports whether the criteria are valid. getCriteriaValue turns the same state into
 * a DateSpan.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.customviews.CalendarStyleDateView;
import com.velrator.fragmentedtriptracklib.util.ViewUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class SearchPanelDatesFragment extends SearchPanelCriteriaFragment<SearchPanelDatesFragment.DateSpan> implements View.OnClickListener {
    /**
     * Used both as the dialog's fragment tag and as its "tag" argument, so a picked date can be
     * routed back to setFromDate or setToDate by matching this value.
     */
    public static final String SEARCH_FROM_DATE="pickSortDateFROM";
    public static final String SEARCH_TO_DATE="pickSortDateTO";
    private Date mFromDate=null;
    private Date mToDate=null;
    private CheckBox mCbToTime;
    private ImageView mClearFromDate;
    private ImageView mClearToDate;
    private TextView mDateCheckStatus;
    private CalendarStyleDateView mFromDateLauncher;
    private TextView mFromDateValue;
    private TextView mToDateValue;
    private CalendarStyleDateView mToDateLauncher;

    public SearchPanelDatesFragment() {
    }

    /**
     * Initial dates from the hosting panel; a non-null start makes onCreateView tick the end
     * checkbox when an end is also given, and schedule a search.
     */
    public SearchPanelDatesFragment(Date initFilterFromDate, Date initFilterToDate) {
        mFromDate = initFilterFromDate;
        mToDate = initFilterToDate;
    }

    /**
     * Inner, non-static class, so each instance is bound to a fragment; from and to are both null
     * when no start date is set.
     */
    public class DateSpan {
        public Date from;
        public Date to;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base result is discarded, but the call still makes the base class set
        // setRetainInstance.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_search_panel_dates, container, false);
        mCbToTime = (CheckBox) view.findViewById(R.id.toEndDateCheckbox);
        mCbToTime.setOnClickListener(this);

        mClearFromDate= (ImageView) view.findViewById(R.id.clearStartDate);
        mClearFromDate.setOnClickListener(this);
        mClearToDate= (ImageView) view.findViewById(R.id.clearEndDate);
        mClearToDate.setOnClickListener(this);

        mDateCheckStatus = (TextView) view.findViewById(R.id.dateSelectionStatus);
        mFromDateLauncher = (CalendarStyleDateView) view.findViewById(R.id.fromDateLauncher);
        mFromDateLauncher.setOnClickListener(this);
        mFromDateValue = (TextView) view.findViewById(R.id.startDateValue);
        mFromDateValue.setOnClickListener(this);

        mToDateValue = (TextView) view.findViewById(R.id.endDateValue);
        mToDateValue.setOnClickListener(this);
        mToDateLauncher = (CalendarStyleDateView) view.findViewById(R.id.toDateLauncher);
        mToDateLauncher.setOnClickListener(this);

        // With an initial start date, the list is filtered without any user input; with no start
        // date nothing is searched here.
        if (mFromDate != null) {
            mCbToTime.setChecked(mToDate != null);
            syncView(view);
            doDelayedSearch();
        } else {
            syncView(view);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance){
        super.onActivityCreated(savedInstance);

        View v = getView();
        syncView(v);
    }

    /**
     * Returns false, and shows the matching message, when the start lies in the future, or when
     * the end is enabled and either missing or earlier than the start. Otherwise the message is
     * hidden but keeps its space, because it is INVISIBLE rather than GONE.
     */
    private boolean syncView(View v) {

        boolean bCriteriaOK = true;
        LinearLayout ll = (LinearLayout) v.findViewById(R.id.containerEndDate);
        // The end date counts only when the checkbox is ticked and a start exists; a stored
        // mToDate is otherwise ignored but kept.
        boolean isEndDateEnabled = mCbToTime.isChecked()&&(mFromDate!=null);

        if (mFromDate != null) {
            String s = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(mFromDate);
            mFromDateValue.setText(s);
            mCbToTime.setEnabled(true);
        } else {
            mFromDateValue.setText("-");
            mCbToTime.setEnabled(false);
        }

        if ((mToDate != null)&&isEndDateEnabled) {
            String s = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(mToDate);
            mToDateValue.setText(s);
        } else {
            mToDateValue.setText("-");
        }

        ViewUtils.enableDisableView(ll,isEndDateEnabled);

        if (isEndDateEnabled) {
            mFromDateLauncher.setMode(CalendarStyleDateView.Mode.FROM);
            mToDateLauncher.setMode(CalendarStyleDateView.Mode.TO);
        } else {
            mFromDateLauncher.setMode(CalendarStyleDateView.Mode.AT);
            mToDateLauncher.setMode(CalendarStyleDateView.Mode.NONE);
        }


        if (mFromDate != null) {
            // Compared with the current instant: a start set through setFromDate for today is
            // midnight, so it is not after now and passes.
            Date today = new Date();

            if (mFromDate.after(today)) {
                mDateCheckStatus.setText(R.string.triptrack_filter_date_no_trip_in_future);
                bCriteriaOK = false;
            } else if (isEndDateEnabled) {
                // An end one day before the start shows the "last before first" message. Equal
                // days pass, because setToDate moves the end to 23:59:59.999.
                if ((mToDate != null)&&(mToDate.before(mFromDate))) {
                    mDateCheckStatus.setText(R.string.triptrack_filter_date_last_before_first);
                    bCriteriaOK = false;
                } else if (mToDate == null) {
                    mDateCheckStatus.setText(R.string.triptrack_filter_date_select_end_date);
                    bCriteriaOK = false;
                }
            }
        }
        mDateCheckStatus.setVisibility(bCriteriaOK?View.INVISIBLE:View.VISIBLE);
        mClearFromDate.setVisibility(mFromDate != null ? View.VISIBLE : View.GONE);
        mClearToDate.setVisibility(mToDate!=null&&isEndDateEnabled ? View.VISIBLE : View.GONE);
        return bCriteriaOK;
    }

    @Override
    public DateSpan getCriteriaValue() {
        // Without a start date both fields stay null, meaning no date filter. Otherwise the end is
        // the last millisecond of the end day when the range is active and an end exists, and of
        // the start day when it is not. A lone start at 00:00 therefore yields a span ending at
        // 23:59:59.999 the same day.
        DateSpan ds = new DateSpan();
        if (mFromDate != null) {
            Calendar c = Calendar.getInstance();
            ds.from = mFromDate;
            if (mCbToTime.isChecked()&&(mToDate != null)) {
                c.setTime(mToDate);
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 59);
                c.set(Calendar.MILLISECOND, 999);
            }
            else {
                c.setTime(mFromDate);
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 59);
                c.set(Calendar.MILLISECOND, 999);
            }
            ds.to = c.getTime();
        }
        return ds;
    }

    @Override
    public void onClick(View view){

        // Opening a picker with no date first stores today, or for the end the start date, so the
        // field is set as soon as the picker opens.
        if (view.getId()==R.id.fromDateLauncher || view.getId()==R.id.startDateValue) {
            if (mFromDate == null) {
                mFromDate = new Date();
            }
            launchDatePickerFrom(mFromDate);
        } else if (view.getId()==R.id.toDateLauncher || view.getId()==R.id.endDateValue) {
            if (mToDate == null) {
                mToDate = mFromDate;
            }
            launchDatePickerTo(mToDate);
        } else if (view.getId()==R.id.clearStartDate) {
            mFromDate= null;
            doDelayedSearch();
        }else if (view.getId()==R.id.clearEndDate) {
            mToDate= null;
            doDelayedSearch();
        }else if (view.getId()==R.id.toEndDateCheckbox) {
            doDelayedSearch();
        }
        // Every click, including one that only opens a picker, redraws the panel.
        View v = this.getView();
        syncView(v);
    }

    private void launchDatePickerFrom(Date d) {
        launchDatePicker(d,SEARCH_FROM_DATE);
    }

    private void launchDatePickerTo(Date d) {
        launchDatePicker(d,SEARCH_TO_DATE);
    }

    /**
     * The date travels as epoch milliseconds under "date" and the tag under "tag"; the dialog is
     * shown under the same tag on the activity's fragment manager.
     */
    private void launchDatePicker(Date d, String tag) {
        Bundle args = new Bundle();
        args.putLong("date",d.getTime());
        args.putString("tag",tag);

        DialogFragment newFragment=new DatePickerFragment();
        newFragment.setArguments(args);
        newFragment.show(getActivity().getSupportFragmentManager(), tag);
    }

    /**
     * Truncates to midnight in the default time zone so the whole start day is included. It only
     * stores the value; refreshView redraws.
     */
    public void setFromDate(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        mFromDate = c.getTime();
    }

    /**
     * Moves to 23:59:59.999 of the same day, so a time of 08:15 becomes the last millisecond of
     * that day and the whole end day is included.
     */
    public void setToDate(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        mToDate = c.getTime();
    }

    public void refreshView() {
        View v = getView();
        // A search is scheduled only when syncView reports valid criteria, so an invalid range
        // shows its message without filtering.
        if (syncView(v)) {
            doDelayedSearch();
        }
    }

}
