/*
 * A numeric meter display that renders a double as fixed-width digits over a back line, with a
 * unit label and an optional click handler. Setters cache their text and listener in fields and
 * apply them at once if the views are already bound. onActivityCreated finds the views, sets the
 * digital typeface and re-applies whatever was cached, so values set before the view exists, or
 * kept across recreation, still show.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;

import java.text.DecimalFormat;

public class DigitalMeterFragment extends TripTrackerFragment {

    /**
     * "####" is used only for values of 1000 and up, where the decimal is dropped to keep four
     * characters, e.g. 1234.6 becomes "1235".
     */
    private DecimalFormat mDfLarge = new DecimalFormat("####");
    private DecimalFormat mDfSmall = new DecimalFormat("##0.0");
    private TextView mUnitField;
    private TextView mValueField;
    private TextView mBackField;
    private String mBackString;
    private String mValueString;
    private String mUnitString;
    private View.OnClickListener mOnClick;
    private LinearLayout mTouchable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_digital_meter_layout, container, false);

        // The instance is retained, so the cached strings and listener survive a configuration
        // change and are re-applied in onActivityCreated.
        setRetainInstance(true);
        return rootView;    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();

        mBackField = (TextView) v.findViewById(R.id.meter_line_font_bck);
        mValueField = (TextView) v.findViewById(R.id.meter_line);
        mUnitField = (TextView) v.findViewById(R.id.meter_line_unit);
        mTouchable = (LinearLayout) v.findViewById(R.id.meter_touchable);
        mValueField.setTypeface(mApp.getDigitalTypeface());
        mBackField.setTypeface(mApp.getDigitalTypeface());

        // Each cached value is applied only if a setter ran before the views existed; otherwise
        // the layout defaults stay.
        if (mUnitString != null) {
            mUnitField.setText(mUnitString);
        }
        if (mBackString != null) {
            mBackField.setText(mBackString);
        }
        if (mValueString != null) {
            mValueField.setText(mValueString);
        }
        if (mOnClick != null) {
            mTouchable.setOnClickListener(mOnClick);
        }
    }

    /**
     * Pads the text to the width of the back string, so digits line up with the "888.8" or "8888"
     * behind them.
     */
    public void setValue(double value) {
        String valueString;
        String backString;
        // Worked widths: 7.4 gives "  7.4" and 42 gives " 42.0", both five characters like
        // "888.8"; 512.3 needs no padding.
        if (value < 10) {
            valueString = "  " + mDfSmall.format(value);
            backString = "888.8";
        } else if (value < 100) {
            valueString = " " + mDfSmall.format(value);
            backString = "888.8";
        } else if (value < 1000) {
            valueString = mDfSmall.format(value);
            backString = "888.8";
        } else {
            valueString = mDfLarge.format(value);
            backString = "8888";
        }
        // Cached first so that onActivityCreated can show the latest value if the views are not
        // bound yet.
        mBackString = backString;
        mValueString = valueString;
        if (mBackField != null) {
            mBackField.setText(backString);
        }
        if (mValueField != null) {
            mValueField.setText(valueString);
        }
    }

    public void setUnit(String unit) {
        mUnitString= unit;
        if (mUnitField != null) {
            mUnitField.setText(unit);
        }
    }

    /**
     * Unlike setValue, this writes to the views without a null check, so it must only run after
     * onActivityCreated has bound them.
     */
    public void reset() {
        mValueString = "---.-";
        mBackString = "888.8";
        mValueField.setText("---.-");
        mBackField.setText("888.8");
    }

    /**
     * Kept in mTouchable's listener slot if the layout is already there, and cached for
     * onActivityCreated otherwise.
     */
    public void setOnClickListener(View.OnClickListener clickListener) {
        mOnClick = clickListener;
        if (mTouchable != null) {
            mTouchable.setOnClickListener(clickListener);
        }
    }
}
