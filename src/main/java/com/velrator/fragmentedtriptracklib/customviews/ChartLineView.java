/*
 * Draws a filled line chart of one series with optional dashed horizontal limit lines for two
 * speed averages. The constructor inflates the chart_line_bar layout and starts an animation.
 * setValues rebuilds the data set and limit lines on each call, using the app's speed formatting
 * and line color, so the application context must be a TripTrackApp. getChart exposes the
 * underlying LineChart for further setup by callers.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.utils.ChartUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;

public class ChartLineView extends LinearLayout {


    private Context mContext;

    private LineChart mChart;

    public ChartLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In edit mode the chart is not created, so setValues and getChart would see null.
        if (!isInEditMode()) {

            LayoutInflater.from(context).inflate(R.layout.chart_line_bar, this, true);

            mChart = (LineChart) findViewById(R.id.line_chart);

            mChart.setDescription("");

            mChart.animateXY(2000, 1500);

            mContext = context;

        }
    }

    public void setValues(ArrayList<String> xVals, ArrayList<Entry> yVals1,
                          Float average1, Float average2, Integer color,
                          ValueFormatter yValueFormatter, ValueFormatter valueFormatter) {

        TripTrackApp app  = (TripTrackApp)mContext.getApplicationContext();

        LineDataSet set1 = new LineDataSet(yVals1, "DataSet 1");

        set1.setDrawValues(false);
        set1.setAxisDependency(YAxis.AxisDependency.RIGHT);

        LimitLine ll1 = null;

        if (average1 != null) {
            // The line sits at the raw average1 value on the axis. Its label joins the localized
            // prefix, the app's speed string for that value, a space and the unit.
            ll1 = new LimitLine(average1, this.mContext.getString(R.string.triptrack_average_spd_driving)+ app.getSpeedString(average1) + " " + app.getSpeedUnitString());
            ll1.setLineWidth(1.0f);
            ll1.enableDashedLine(5f, 10f, 0f);
            // The driving label goes on the right and the global label on the left, so the two
            // texts do not overlap when the lines are close.
            ll1.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
            ll1.setTextSize(10f);
            // Text and line share the red-based color from ChartUtils.getBestColor, so the label
            // matches its line.
            ll1.setTextColor(ChartUtils.getBestColor(Color.RED, app.getLineColor()));
            ll1.setLineColor(ChartUtils.getBestColor(Color.RED, app.getLineColor()));
        }

        LimitLine ll2 = null;

        // the global average is only drawn when it differs noticeably from the driving average
        if (average2 != null && (average1 == null || Math.abs(average1 - average2) > 1f)) {
            // Example: with averages of 50 and 50.8 the gap is 0.8, so only the driving line is
            // drawn, while 52 adds a second line. Any non-null average2 is drawn when average1 is
            // null.
            ll2 = new LimitLine(average2, this.mContext.getString(R.string.triptrack_average_spd_global)+ app.getSpeedString(average2) + " " + app.getSpeedUnitString());
            ll2.setLineWidth(1.0f);
            ll2.enableDashedLine(5f, 10f, 0f);
            ll2.setLabelPosition(LimitLine.LimitLabelPosition.POS_LEFT);
            ll2.setTextSize(10f);
            ll2.setTextColor(ChartUtils.getBestColor(Color.BLACK, app.getLineColor()));
            ll2.setLineColor(ChartUtils.getBestColor(Color.BLACK, app.getLineColor()));
        }

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines

        if (ll1 != null) {
            leftAxis.addLimitLine(ll1);
        }
        if (ll2 != null) {
            leftAxis.addLimitLine(ll2);
        }
        // Starting at zero keeps the filled area anchored at the baseline, so fill heights are
        // comparable.
        leftAxis.setStartAtZero(true);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);

        leftAxis.setValueFormatter(yValueFormatter);

        mChart.getAxisRight().setEnabled(false);

        set1.setColor(Color.BLACK);
        set1.setCircleColor(Color.BLACK);

        set1.setLineWidth(1f);
        set1.setCircleSize(1f);
        set1.setDrawCircleHole(false);
        set1.setValueTextSize(9f);
        // An alpha of 255 makes the fill fully opaque beneath the black line.
        set1.setFillAlpha(255);
        // color is unboxed to an int here, so passing null throws a NullPointerException.
        set1.setFillColor(color);
        set1.setDrawFilled(true);
        // The same formatter drives both the left-axis labels and the data-set values.
        set1.setValueFormatter(yValueFormatter);

        // create line data object with the dataset
        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        dataSets.add(set1); // add the datasets

        LineData data = new LineData(xVals, dataSets);

        mChart.setData(data);
        mChart.invalidate();

    }

    /**
     * Returns null when the view was built in edit mode.
     */
    public LineChart getChart() {
        return mChart;
    }
}
