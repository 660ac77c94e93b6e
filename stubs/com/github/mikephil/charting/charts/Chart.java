/* Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting; no reachable registry serves it), written from the app's calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;

/**
 * Keeps the data it is given and draws it plainly (no animation, zoom or drag). A tap selects the
 * value under it: the listener gets it, and the marker view, if any, is drawn there.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    protected T mData;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend mLegend = new Legend();
    private final DecimalFormat mDefaultFormat = new DecimalFormat("###,###,##0.0");
    private OnChartValueSelectedListener mListener;
    private MarkerView mMarkerView;
    private boolean mTouchEnabled = true, mHighlightEnabled = true;
    private Entry mSelected;
    private float mSelectedX, mSelectedY;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        mSelected = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setDescription(String description) {
    }

    public void setDragDecelerationFrictionCoef(float coef) {
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    public void setMarkerView(MarkerView markerView) {
        mMarkerView = markerView;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void animateY(int durationMillis) {
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
    }

    /** Draws the data; the legend and the marker go on top. */
    protected abstract void drawChart(Canvas canvas);

    /** Looks for the value at a touch point and passes it to select(). */
    protected abstract void pick(float x, float y);

    /** Selects a value shown at (x, y); stackIndex is -1 unless it is a segment of a stacked bar. */
    protected void select(Entry e, int dataSetIndex, int stackIndex, float x, float y) {
        mSelected = e;
        mSelectedX = x;
        mSelectedY = y;
        if (mMarkerView != null) {
            mMarkerView.refreshContent(e, dataSetIndex);
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mMarkerView.measure(unspecified, unspecified);
            mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());
        }
        if (mListener != null) {
            mListener.onValueSelected(e, dataSetIndex, new Highlight(e.getXIndex(), dataSetIndex, stackIndex));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && mHighlightEnabled) {
            mSelected = null;
            pick(event.getX(), event.getY());
            if (mSelected == null && mListener != null) {
                mListener.onNothingSelected();
            }
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            return;
        }
        drawChart(canvas);
        if (mLegend.isEnabled()) {
            drawLegend(canvas);
        }
        if (mSelected != null && mMarkerView != null) {
            canvas.save();
            canvas.translate(mSelectedX + mMarkerView.getXOffset(), mSelectedY + mMarkerView.getYOffset());
            mMarkerView.draw(canvas);
            canvas.restore();
        }
    }

    /** One square and label per data set; a set without a label lists its entries by x label. */
    private void drawLegend(Canvas canvas) {
        float x = dp(8), y = getHeight() - dp(6), form = dp(8);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(dp(10));
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            int count = set.getLabel() != null ? 1 : set.getYVals().size();
            for (int i = 0; i < count; i++) {
                String label = set.getLabel() != null ? set.getLabel()
                        : mData.getXVals().get(set.getYVals().get(i).getXIndex());
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(x, y - form, x + form, y, mPaint);
                x += form + dp(4);
                mPaint.setColor(Color.BLACK);
                canvas.drawText(label, x, y, mPaint);
                x += mPaint.measureText(label) + dp(8);
            }
        }
    }

    /** Writes a value centred at (x, y) with the set's formatter, text size and colour. */
    protected void drawValue(Canvas canvas, DataSet<? extends Entry> set, float value, float x, float y) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(set.getValueTextColor());
        mPaint.setTextSize(dp(set.getValueTextSize()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(format(set.getValueFormatter(), value), x, y, mPaint);
    }

    protected String format(ValueFormatter formatter, float value) {
        return formatter != null ? formatter.getFormattedValue(value) : mDefaultFormat.format(value);
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
