/*
 * Wraps a bubble chart inflated from the chart_bubble layout that supports touch, drag, pinch zoom
 * and value selection. The constructor fixes the axis layout: the left axis has padded bounds, the
 * right axis is hidden and x labels sit at the bottom. Either setValues overload then builds one
 * BubbleDataSet, wraps it in BubbleData and redraws. All public methods touch mChart, which stays
 * null in edit mode.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.velrator.fragmentedtriptracklib.R;
import com.github.mikephil.charting.charts.BubbleChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;

public class ChartBubbleView extends LinearLayout {

    private Context mContext;
    private BubbleChart mChart;

    public ChartBubbleView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // In edit mode nothing is inflated and mChart and mContext stay null.
        if (!isInEditMode()) {

            mContext = context;

            LayoutInflater.from(context).inflate(R.layout.chart_bubble, this, true);

            mChart = (BubbleChart) findViewById(R.id.bubble_chart);

            mChart.setDescription("");
            mChart.setDragDecelerationFrictionCoef(0.95f);

            mChart.setTouchEnabled(true);
            mChart.setHighlightEnabled(true);
            mChart.setDragEnabled(true);
            mChart.setScaleEnabled(true);
            mChart.setPinchZoom(true);

            mChart.getAxisLeft().setStartAtZero(true);
            mChart.getAxisRight().setStartAtZero(true);

            // y-axis range
            YAxis yl = mChart.getAxisLeft();

            yl.setSpaceTop(30f);
            // This later call overrides the left-axis setStartAtZero(true) made above, so the
            // range fits the bubbles instead of starting at zero.
            yl.setStartAtZero(false);
            // With top and bottom space of 30 each, the axis range is widened by that percentage
            // of the data range on each side, so large bubbles near the extremes are not clipped.
            yl.setSpaceBottom(30f);

            mChart.getAxisRight().setEnabled(false);

            // x-axis labels at the bottom
            XAxis xl = mChart.getXAxis();
            xl.setPosition(XAxis.XAxisPosition.BOTTOM);


        }
    }

    /**
     * This overload uses a fixed legend label and a single template color. The highlight circle
     * width is 0, and unlike the other overload it does not animate.
     */
    public void setValues(ArrayList<String> xVals, ArrayList<BubbleEntry> yVals1, ValueFormatter vf) {
        BubbleDataSet set1 = new BubbleDataSet(yVals1, "DS 1");
        // The second argument is an alpha of 130 out of 255, so bubbles are partly transparent and
        // overlaps stay visible.
        set1.setColor(ColorTemplate.COLORFUL_COLORS[0], 130);
        set1.setDrawValues(true);

        ArrayList<BubbleDataSet> dataSets = new ArrayList<BubbleDataSet>();
        dataSets.add(set1);

        // create bubble data object with the dataset
        BubbleData data = new BubbleData(xVals, dataSets);
        data.setValueTextSize(8f);
        data.setValueTextColor(Color.BLACK);
        data.setHighlightCircleWidth(0f);

        mChart.setData(data);
        mChart.invalidate();
    }

    /**
     * legend is a string resource id resolved through mContext; the colors are applied to bubbles
     * in entry order, and vf formats this set's values.
     */
    public void setValues(ArrayList<String> xVals, ArrayList<BubbleEntry> yVals1,
                          ArrayList<Integer> colors, ValueFormatter vf, int legend) {


        ArrayList<BubbleDataSet> dataSets = new ArrayList<BubbleDataSet>();

        // getString throws Resources.NotFoundException if legend is not a valid string id.
        BubbleDataSet set1 = new BubbleDataSet(yVals1, mContext.getString(legend));
        set1.setColors(colors);
        set1.setValueFormatter(vf);
        dataSets.add(set1);

        // create bubble data object with the dataset
        BubbleData data = new BubbleData(xVals, dataSets);
        data.setValueTextSize(8f);
        data.setValueTextColor(Color.BLACK);
        data.setHighlightCircleWidth(1.0f);

        mChart.setData(data);
        mChart.invalidate();
        // Every call replays a one-second animation on both axes over the new data.
        mChart.animateXY(1000, 1000);

    }

    /**
     * Forwards the listener to the chart, so it can only be called after setup outside edit mode.
     */
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener onChartValueSelectedListener) {
        mChart.setOnChartValueSelectedListener(onChartValueSelectedListener);
    }


}
