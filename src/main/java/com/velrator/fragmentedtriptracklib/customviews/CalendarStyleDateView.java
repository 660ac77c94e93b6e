/*
 * Compact view that shows either a date as separate year, short month name and day texts, or a
 * single mode icon. setDate and setMode store their value and then call syncView. syncView picks
 * the date form only when the mode is NONE and a date is set; any other mode, or a missing date,
 * hides the texts and shows the mode's icon instead.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;

import java.util.Calendar;
import java.util.Date;

public class CalendarStyleDateView extends RelativeLayout {
    /**
     * Indexed by Calendar.MONTH, which runs from 0 for January to 11 for December, so the array
     * must keep twelve entries in that order.
     */
    private static final int[] sMONTH = new int[] {
            R.string.month_short_00, R.string.month_short_01, R.string.month_short_02, R.string.month_short_03,
            R.string.month_short_04, R.string.month_short_05, R.string.month_short_06, R.string.month_short_07,
            R.string.month_short_08, R.string.month_short_09, R.string.month_short_10, R.string.month_short_11
    };
    // GUI
    private TextView mYear;
    private TextView mMonth;
    private TextView mDay;
    private ImageView mModeImage;

    public enum Mode {
        NONE, AT, FROM, TO
    }

    private Mode mMode = Mode.NONE;

    private Date mDate;

    public CalendarStyleDateView(Context context) {
        super(context);
        // In the layout editor nothing is inflated, so the child view fields stay null.
        if (!isInEditMode()) {
            init();
        }
    }

    public CalendarStyleDateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    public CalendarStyleDateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        inflate(getContext(), R.layout.calendar_style_date_layout, this);

        // find all the sub widgets
        mYear = (TextView) findViewById(R.id.year);
        mMonth = (TextView) findViewById(R.id.month);
        mDay = (TextView) findViewById(R.id.day);
        mModeImage = (ImageView) findViewById(R.id.modeImage);
    }

    public void setDate(Date date) {
        mDate = date;
        syncView();
    }

    private void syncView() {
        // With mode NONE but no date, the else branch runs and modeToRes gives 0.
        if (mMode.equals(Mode.NONE) && mDate != null) {
            mYear.setVisibility(VISIBLE);
            mMonth.setVisibility(VISIBLE);
            mDay.setVisibility(VISIBLE);
            mModeImage.setVisibility(GONE);
            // Fields are read in the device's default time zone and locale; month 2, for example,
            // selects sMONTH[2], the third short name.
            Calendar cal = Calendar.getInstance();
            cal.setTime(mDate);

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            // The numbers are concatenated into strings because an int passed to setText would be
            // taken as a resource id.
            mYear.setText("" + year);
            mMonth.setText(sMONTH[month]);
            mDay.setText("" + day);
        } else {
            mYear.setVisibility(GONE);
            mMonth.setVisibility(GONE);
            mDay.setVisibility(GONE);
            mModeImage.setVisibility(VISIBLE);

            mModeImage.setImageResource(modeToRes());
        }
    }

    /**
     * Returns 0 for NONE, which has no icon.
     */
    private int modeToRes() {
        int drawableRes = 0;
        switch (mMode) {
            case AT:
                drawableRes = R.drawable.ic_date_at;
                break;
            case FROM:
                drawableRes = R.drawable.ic_date_from;
                break;
            case TO:
                drawableRes = R.drawable.ic_date_to;
                break;
            default:
                break;
        }
        return drawableRes;
    }

    /**
     * The Long is unboxed, so a null time throws NullPointerException.
     */
    public void setDate(Long time) {
        mDate = new Date(time);
        syncView();
    }

    public void setMode(Mode mode) {
        mMode = mode;
        syncView();
    }
}
