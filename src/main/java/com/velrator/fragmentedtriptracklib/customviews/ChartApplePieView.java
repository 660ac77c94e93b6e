/*
 * Hosts a pie chart inflated from the chart_apple_pie layout and fills it from caller-supplied
 * labels, entries and colors. The constructor configures the chart once, and setValues later
 * builds a single data set and hands it to the chart. Outside edit mode, the application context
 * must be a TripTrackApp, because setValues reads the line color from it. In edit mode the chart
 * and context fields stay null, so neither public method can run there.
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
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.PercentFormatter;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;

public class ChartApplePieView extends LinearLayout {

    private PieChart chart;
    private Context mContext;

    public ChartApplePieView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Layout preview tools construct views in edit mode; skipping setup there avoids inflation
        // and the chart calls, but leaves chart and mContext null.
        if (!isInEditMode()) {

            mContext = context;

            LayoutInflater.from(context).inflate(R.layout.chart_apple_pie, this, true);

            chart = (PieChart) findViewById(R.id.pie_chart);
            chart.setDescription("");

            chart.setDragDecelerationFrictionCoef(0.95f);

            chart.setRotationAngle(0);
            chart.setRotationEnabled(true);
            // The animation is started before any data exists, so it plays against whatever data
            // is present when the chart first draws.
            chart.animateY(1500, Easing.EasingOption.EaseInOutQuad);
            chart.setDrawHoleEnabled(true);
            chart.setDrawHoleEnabled(false);
        }
    }

    public void setUsePercentValues(boolean usePercentValues) {
        chart.setUsePercentValues(usePercentValues);
    }

    public void setValues(ArrayList<String> xVals, ArrayList<Entry> yVals1, ArrayList<Integer> colors, ValueFormatter vf) {

        // The data set gets a null label; the colors list is applied to slices in entry order.
        PieDataSet dataSet = new PieDataSet(yVals1, null);
        dataSet.setColors(colors);

        // create pie data object with the dataset
        PieData data = new PieData(xVals, dataSet);

        // When the caller gives no formatter, values fall back to the library's PercentFormatter.
        if (vf != null) {
            data.setValueFormatter(vf);
        } else {
            data.setValueFormatter(new PercentFormatter());
        }

        TripTrackApp app = (TripTrackApp)mContext.getApplicationContext();
        data.setValueTextSize(11f);
        // The text color is chosen by ChartUtils.getBestColor from black and the app's configured
        // line color.
        data.setValueTextColor(ChartUtils.getBestColor(Color.BLACK, app.getLineColor()));

        chart.setData(data);

    }

}
