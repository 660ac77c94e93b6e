package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.utils.DateTimeUtils;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;

/**
 * Custom implementation of the MarkerView.
 *
 */
public class ChartMakerView extends MarkerView {

    private TextView timeContent, speedContent;
    private Context mContext;
    private long[] xs;
    private long mSampleDuration;

    public ChartMakerView(Context context, int layoutResource) {
        super(context, layoutResource);
        mContext = context;

        timeContent = (TextView)findViewById(R.id.timeContent);
        speedContent = (TextView)findViewById(R.id.speedContent);

    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, int dataSetIndex) {

        // xs must be set through setIndexes before any value is highlighted. A null array throws
        // NullPointerException, and an array shorter than the chart's x values throws
        // ArrayIndexOutOfBoundsException.
        TripTrackApp app  = (TripTrackApp)mContext.getApplicationContext();
        long time = xs[e.getXIndex()];
        String formattedTime = DateTimeUtils.getFormattedTime(app, time);
        String formattedSpeed = app.getFullSpeedString(e.getVal());

        timeContent.setText(formattedTime);
        speedContent.setText(formattedSpeed);
    }

    /**
     * For example, a width of 120 gives an offset of -60.
     */
    @Override
    public int getXOffset() {
        // this will center the marker-view horizontally
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset() {
        // this will cause the marker-view to be above the selected value
        return -getHeight();
    }

    /**
     * Keeps the caller's array itself, so later changes to it show in the marker.
     */
    public void setIndexes(long[] xs) {
        this.xs = xs;
    }

    public void setSampleDuration(long sampleDuration) {
        mSampleDuration = sampleDuration;
    }
}
