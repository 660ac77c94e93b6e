/*
 * Shows bar data in a chart from the chart_stacked_bar layout, without rotation. One setValues
 * overload draws one data set per TreeMap key, each in a template color; the other draws a single
 * set with a label from a string resource. Both refresh the chart, hide the right axis and replace
 * the placeholder left-axis formatter when given one. They read the line color through
 * TripTrackApp, and mChart stays null in edit mode.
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
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

public class ChartStackedBarView extends LinearLayout {

    private Context mContext;
    private BarChart mChart;

    public ChartStackedBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {

            mContext = context;

            // Shares its layout with the horizontal variant, but the chart is not rotated here.
            LayoutInflater.from(context).inflate(R.layout.chart_stacked_bar, this, true);
            mChart = (BarChart) findViewById(R.id.bar_chart);
            mChart.setDescription("");
            mChart.setPinchZoom(false);
            mChart.setDrawBarShadow(false);
            mChart.setDrawValueAboveBar(false);

            YAxis yLabels = mChart.getAxisLeft();
            // Placeholder labels such as 3.0 render as "Y-3.0" until a yValueFormatter replaces
            // them.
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

    /**
     * TreeMap keys iterate in ascending order, so data sets, their colors and legend entries
     * follow key order. For keys 3 and 7, set "3" gets template color 0 and set "7" gets color 1.
     */
    public void setValues(ArrayList<String> xVals, TreeMap<Integer, ArrayList<BarEntry>> ySeries, ArrayList<Integer> colors, ValueFormatter yValueFormatter, ValueFormatter valueFormatter, boolean drawValues) {

        TripTrackApp app = (TripTrackApp)mContext.getApplicationContext();

        Set<Integer> years = ySeries.keySet();
        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();

        int setId = 0;
        for (Integer year : years) {

            // The key's decimal text becomes the legend label for that set.
            BarDataSet set1 = new BarDataSet(ySeries.get(year), ""+year);
            // The post-increment makes the first set use index 0.
            set1.setColor(getColor(setId++));
            // drawValues applies to every set equally.
            set1.setDrawValues(drawValues);
            dataSets.add(set1);

        }

        BarData data = new BarData(xVals, dataSets);
        // The text size and color that follow apply across all the year sets at once.
        data.setValueFormatter(valueFormatter);
        data.setValueTextSize(11f);
        data.setValueTextColor(ChartUtils.getBestColor(Color.BLACK, app.getLineColor()));

        if (yValueFormatter != null) {
            YAxis yLabels = mChart.getAxisLeft();
            yLabels.setValueFormatter(yValueFormatter);
        }

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        mChart.setData(data);
        mChart.invalidate();

    }

    public BarChart getChart() {
        return mChart;
    }

    // colors repeat once there are more data sets than template colors
    private int getColor(int setId) {
        // Indices past the end of the template wrap back to the start of the array through the
        // modulo.
        return ColorTemplate.COLORFUL_COLORS[setId % ColorTemplate.COLORFUL_COLORS.length];
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener onChartValueSelectedListener) {
        // Only meaningful after setup outside edit mode, since mChart is null otherwise.
        mChart.setOnChartValueSelectedListener(onChartValueSelectedListener);
    }

    /**
     * label is a string resource id resolved through mContext; an invalid id makes getString throw
     * Resources.NotFoundException.
     */
    public void setValues(ArrayList<String> xVals, ArrayList<BarEntry> ys, ArrayList<Integer> colors, ValueFormatter yValueFormatter, ValueFormatter valueFormatter, boolean drawValues, int label) {

        TripTrackApp app = (TripTrackApp)mContext.getApplicationContext();

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        BarDataSet set1 = new BarDataSet(ys, mContext.getString(label));
        // Only the first color is used; with a null or empty list the set keeps the library's
        // default color.
        if (colors != null && colors.size() > 0) {
            set1.setColor(colors.get(0));
        }
        set1.setDrawValues(drawValues);
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        data.setValueFormatter(valueFormatter);
        data.setValueTextSize(11f);
        data.setValueTextColor(ChartUtils.getBestColor(Color.BLACK, app.getLineColor()));

        // A null formatter keeps the current left-axis formatter, which is the "Y-" placeholder if
        // none was set before.
        if (yValueFormatter != null) {
            YAxis yLabels = mChart.getAxisLeft();
            yLabels.setValueFormatter(yValueFormatter);
        }

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        // Setting data replaces whatever an earlier call of either overload drew.
        mChart.setData(data);
        mChart.invalidate();

    }

}
