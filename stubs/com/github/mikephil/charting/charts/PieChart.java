/* Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting; no reachable registry serves it), written from the app's calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

/**
 * One slice per entry of the (single) data set, in list order, slice i in the set's colour i.
 * With percent values on, values are written (and formatted) as percent of the total.
 */
public class PieChart extends PieRadarChartBase<PieData> {

    private boolean mUsePercentValues;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    /** The pie's bounds, leaving room for the legend below. */
    private RectF circle() {
        float cx = getWidth() / 2f, cy = (getHeight() - dp(24)) / 2f;
        float r = Math.max(0, Math.min(cx, cy) - dp(8));
        return new RectF(cx - r, cy - r, cx + r, cy + r);
    }

    private static float total(List<Entry> vals) {
        float total = 0;
        for (Entry e : vals) {
            total += e.getVal();
        }
        return total;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        PieDataSet set = mData.getDataSets().get(0);
        List<Entry> vals = set.getYVals();
        RectF oval = circle();
        float total = total(vals), angle = getRotationAngle(), r = oval.width() * 0.3f;
        for (int i = 0; i < vals.size(); i++) {
            float val = vals.get(i).getVal(), sweep = val / total * 360f;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, mPaint);
            if (set.isDrawValuesEnabled()) {
                double mid = Math.toRadians(angle + sweep / 2);
                drawValue(canvas, set, mUsePercentValues ? val / total * 100f : val,
                        oval.centerX() + r * (float) Math.cos(mid), oval.centerY() + r * (float) Math.sin(mid));
            }
            angle += sweep;
        }
    }

    /** Selects the slice under the touch point, if it is inside the pie. */
    @Override
    protected void pick(float x, float y) {
        List<Entry> vals = mData.getDataSets().get(0).getYVals();
        RectF oval = circle();
        float dx = x - oval.centerX(), dy = y - oval.centerY();
        if (Math.hypot(dx, dy) > oval.width() / 2) {
            return;
        }
        float fromStart = (((float) Math.toDegrees(Math.atan2(dy, dx)) - getRotationAngle()) % 360f + 360f) % 360f;
        float total = total(vals), start = 0, r = oval.width() * 0.3f;
        for (int i = 0; i < vals.size(); i++) {
            float sweep = vals.get(i).getVal() / total * 360f;
            if (fromStart < start + sweep) {
                double mid = Math.toRadians(getRotationAngle() + start + sweep / 2);
                select(vals.get(i), 0, -1, oval.centerX() + r * (float) Math.cos(mid), oval.centerY() + r * (float) Math.sin(mid));
                return;
            }
            start += sweep;
        }
    }
}
