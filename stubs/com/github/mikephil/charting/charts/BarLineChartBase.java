/* Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting; no reachable registry serves it), written from the app's calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * Charts on x slots (one per x label) and one value scale, taken from the left axis settings
 * and covering every data set and the left axis limit lines.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {

    /**
     * The right axis is only handed out: labels and scaling come from the left axis alone, whereas
     * MPAndroidChart draws the right axis and scales sets against it too.
     */
    private final YAxis mAxisLeft = new YAxis(), mAxisRight = new YAxis();
    private final XAxis mXAxis = new XAxis();
    private int mMaxVisibleCount = 100;
    private float mYMin, mYMax;
    /** Content area, set by prepare(). */
    protected float mLeft, mTop, mRight, mBottom;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /** Values of a set with more entries than this are not written. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    /**
     * Drag, scale and pinch-zoom settings are ignored, so the chart never pans or zooms, unlike
     * MPAndroidChart, which applies them to its touch handling.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /** Draws the data sets between mLeft..mRight and mTop..mBottom. */
    protected abstract void drawData(Canvas canvas);

    /** Sets the content area and the value range for the current size and data. */
    protected void prepare() {
        // Margins are fixed dp values, unlike MPAndroidChart, which measures the axis labels and
        // legend to size its offsets.
        mLeft = dp(48);
        mTop = dp(24);
        mRight = getWidth() - dp(16);
        mBottom = getHeight() - dp(40);
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            for (Entry e : set.getYVals()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            min = Math.min(min, line.getLimit());
            max = Math.max(max, line.getLimit());
        }
        if (min > max) {
            min = 0;
            max = 1;
        }
        boolean fromZero = mAxisLeft.isStartAtZero() && min >= 0;
        if (fromZero) {
            min = 0;
        }
        float range = max > min ? max - min : 1;
        mYMin = fromZero ? 0 : min - range * mAxisLeft.getSpaceBottom() / 100f;
        mYMax = max + range * mAxisLeft.getSpaceTop() / 100f;
    }

    protected float slot() {
        return (mRight - mLeft) / Math.max(1, mData.getXVals().size());
    }

    protected float xPos(int xIndex) {
        return mLeft + (xIndex + 0.5f) * slot();
    }

    protected float yPos(float val) {
        return mBottom - (val - mYMin) / (mYMax - mYMin) * (mBottom - mTop);
    }

    protected boolean drawsValues(DataSet<? extends Entry> set) {
        return set.isDrawValuesEnabled() && set.getYVals().size() <= mMaxVisibleCount;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        prepare();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(dp(10));
        if (mAxisLeft.isEnabled()) {
            mPaint.setTextAlign(Paint.Align.RIGHT);
            // Five left-axis labels at even quarters of the value range, not the rounded label
            // intervals MPAndroidChart computes.
            for (int i = 0; i <= 4; i++) {
                float val = mYMin + (mYMax - mYMin) * i / 4;
                canvas.drawText(format(mAxisLeft.getValueFormatter(), val), mLeft - dp(4), yPos(val), mPaint);
            }
        }
        List<String> xVals = mData.getXVals();
        mPaint.setTextAlign(Paint.Align.CENTER);
        float labelY = mXAxis.getPosition() == XAxis.XAxisPosition.TOP ? mTop - dp(6) : mBottom + dp(14);
        int step = Math.max(1, (int) Math.ceil(dp(60) / slot()));
        for (int i = 0; i < xVals.size(); i += step) {
            canvas.drawText(xVals.get(i), xPos(i), labelY, mPaint);
        }
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            float y = yPos(line.getLimit());
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(line.getLineColor());
            mPaint.setStrokeWidth(dp(line.getLineWidth()));
            mPaint.setPathEffect(line.getDashPathEffect());
            canvas.drawLine(mLeft, y, mRight, y, mPaint);
            mPaint.setPathEffect(null);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(line.getTextColor());
            mPaint.setTextSize(dp(line.getTextSize()));
            boolean left = line.getLabelPosition() == LimitLine.LimitLabelPosition.POS_LEFT;
            mPaint.setTextAlign(left ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(line.getLabel(), left ? mLeft + dp(4) : mRight - dp(4), y - dp(4), mPaint);
        }
        drawData(canvas);
    }

    /** Selects the entry drawn nearest to the touch point. */
    @Override
    protected void pick(float x, float y) {
        prepare();
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        Entry nearest = null;
        int nearestSet = 0;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = 0; i < sets.size(); i++) {
            for (Entry e : sets.get(i).getYVals()) {
                double distance = Math.hypot(xPos(e.getXIndex()) - x, yPos(e.getVal()) - y);
                if (distance < nearestDistance) {
                    nearest = e;
                    nearestSet = i;
                    nearestDistance = distance;
                }
            }
        }
        if (nearest != null) {
            select(nearest, nearestSet, -1, xPos(nearest.getXIndex()), yPos(nearest.getVal()));
        }
    }
}
