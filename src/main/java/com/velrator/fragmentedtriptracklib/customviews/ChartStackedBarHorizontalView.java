/*
 * Renders a bar chart from the chart_stacked_bar layout rotated by 90 degrees, so bars run
 * horizontally on screen. The constructor sets the legend, the axis positions and a placeholder
 * left-axis formatter. setValues builds one BarDataSet with per-bar colors, applies value
 * formatting, and replaces the placeholder formatter only when one is supplied. The application
 * context must be a TripTrackApp.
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
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;

public class ChartStackedBarHorizontalView extends LinearLayout {

    private Context mContext;
    private BarChart mChart;

    public ChartStackedBarHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {

            mContext = context;

            LayoutInflater.from(context).inflate(R.layout.chart_stacked_bar, this, true);
            mChart = (BarChart) findViewById(R.id.bar_chart);
            // View.setRotation turns the whole chart, axes and labels included, so the TOP x axis
            // appears at a side of the rotated view.
            mChart.setRotation(90);
            mChart.setDescription("");
            // Value labels are drawn only while fewer than 60 values are visible.
            mChart.setMaxVisibleValueCount(60);
            mChart.setPinchZoom(false);
            mChart.setDrawBarShadow(false);
            mChart.setDrawValueAboveBar(false);

            YAxis yLabels = mChart.getAxisLeft();
            // Placeholder axis labels such as 12.0 become "Y-12.0" and stay unless setValues
            // receives a yValueFormatter.
            yLabels.setValueFormatter(new ValueFormatter() {

                @Override
                public String getFormattedValue(float value) {
                    return "Y-" + value;
                }
            });

            YAxis rightAxis = mChart.getAxisRight();
            rightAxis.setDrawGridLines(false);

            XAxis xLabels = mChart.getXAxis();
            xLabels.setPosition(XAxis.XAxisPosition.TOP);

            Legend l = mChart.getLegend();
            l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
            l.setFormSize(8f);
            l.setFormToTextSpace(4f);
            l.setXEntrySpace(6f);

            mChart.animateY(1500);

        }

    }

    public void setValues(ArrayList<String> xVals, ArrayList<BarEntry> yVals1, ArrayList<Integer> colors, ValueFormatter yValueFormatter, ValueFormatter valueFormatter) {

        TripTrackApp app = (TripTrackApp)mContext.getApplicationContext();

        // The legend label is a fixed string.
        BarDataSet set1 = new BarDataSet(yVals1, "blah");
        set1.setColors(colors);

        ValueFormatter vf = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {

                // The cast applies before the division, so fractional seconds are dropped: 125.7
                // becomes 2 minutes and 5 seconds, shown as "2 m5 s".
                int m = (int)value / 60;
                int s = (int)value % 60;

                return m + " m"+s+" s";
            }
        };

        set1.setValueFormatter(vf);

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        // valueFormatter is applied through the BarData after the set's own formatter above.
        data.setValueFormatter(valueFormatter);
        data.setValueTextSize(11f);
        data.setValueTextColor(ChartUtils.getBestColor(Color.BLACK, app.getLineColor()));

        // Twenty percent of each bar slot is left empty as the gap between bars.
        set1.setBarSpacePercent(20f);

        if (yValueFormatter != null) {
            YAxis yLabels = mChart.getAxisLeft();
            yLabels.setValueFormatter(yValueFormatter);
        }

        YAxis rightAxis = mChart.getAxisRight();
        // Only the left axis keeps labels once data is set.
        rightAxis.setEnabled(false);

        mChart.setData(data);
        mChart.invalidate();

    }

    public BarChart getChart() {
        return mChart;
    }

}
