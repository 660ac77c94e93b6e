/*
 * Plots one scatter series per category in a chart inflated from the chart_scatter layout, with
 * touch, drag and pinch zoom enabled. The constructor fixes the left axis at zero with 30 percent
 * padding, hides the right axis and puts x labels at the bottom. setValues maps each series key to
 * a PredefCategory for its legend text and color, then replaces the chart data and animates.
 * mChart and mContext stay null in edit mode.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

public class ChartScatterView extends LinearLayout {

    private Context mContext;
    private ScatterChart mChart;

    public ChartScatterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skipped in edit mode, leaving both fields null.
        if (!isInEditMode()) {

            mContext = context;

            LayoutInflater.from(context).inflate(R.layout.chart_scatter, this, true);

            mChart = (ScatterChart) findViewById(R.id.scatter_chart);
            mChart.setDescription("");

            mChart.setDragDecelerationFrictionCoef(0.95f);

            mChart.setTouchEnabled(true);
            mChart.setHighlightEnabled(true);
            mChart.setDragEnabled(true);
            mChart.setScaleEnabled(true);
            mChart.setPinchZoom(true);

            mChart.getAxisLeft().setStartAtZero(true);
            mChart.getAxisRight().setStartAtZero(true);

            // Y labels on LEFT
            YAxis yl = mChart.getAxisLeft();

            yl.setSpaceTop(30f);
            // Unlike the bubble chart, the left axis stays anchored at zero, and only the top
            // space takes effect above the data.
            yl.setStartAtZero(true);
            yl.setSpaceBottom(30f);

            mChart.getAxisRight().setEnabled(false);

            // x-axis labels at the bottom
            XAxis xl = mChart.getXAxis();
            xl.setPosition(XAxis.XAxisPosition.BOTTOM);

        }

    }

    /**
     * Series are read in the map's insertion order, which sets the order of data sets and legend
     * entries.
     */
    public void setValues(ArrayList<String> xVals, LinkedHashMap<String, ArrayList<Entry>> series, ValueFormatter yVf) {

        ArrayList<ScatterDataSet> dataSets = new ArrayList<ScatterDataSet>();

        Set<String> keys = series.keySet();
        for (String key : keys) {

            // Each key must resolve to a PredefCategory; the category supplies the string resource
            // for the legend label and the point color.
            PredefCategory pc = PredefCategory.findCategoryFromString(key);
            ScatterDataSet set1 = new ScatterDataSet(series.get(key), mContext.getString(pc.getStringRes()));
            set1.setColor(pc.getColorCode());
            set1.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
            set1.setScatterShapeSize(10f);
            // Point values are hidden, so the text size and color set on the data below only show
            // up if a set re-enables values.
            set1.setDrawValues(false);

            dataSets.add(set1);

        }

        // create a data object with the datasets
        ScatterData data = new ScatterData(xVals, dataSets);
        data.setValueTextSize(8f);
        data.setValueTextColor(Color.BLACK);

        // A null formatter leaves the left axis with whatever formatter it already had.
        if (yVf != null) {
            YAxis yl = mChart.getAxisLeft();
            yl.setValueFormatter(yVf);
        }

        mChart.setData(data);
        mChart.invalidate();
        // Each call replays a one-second animation on both axes.
        mChart.animateXY(1000, 1000);

    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener onChartValueSelectedListener) {
        mChart.setOnChartValueSelectedListener(onChartValueSelectedListener);
    }

}
