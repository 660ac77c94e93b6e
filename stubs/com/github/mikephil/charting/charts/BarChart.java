/* Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting; no reachable registry serves it), written from the app's calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Bars grouped per x slot, one per data set. A stacked entry is drawn segment by segment from
 * zero, segment k in the set's colour k; a plain entry takes the colour of its position.
 */
public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    /** Left edge of the group at an x index; the first set's bar space applies to all. */
    private float groupLeft(int xIndex) {
        return mLeft + xIndex * slot() + slot() * mData.getDataSets().get(0).getBarSpacePercent() / 200f;
    }

    private float barWidth() {
        float space = mData.getDataSets().get(0).getBarSpacePercent();
        return slot() * (1 - space / 100f) / mData.getDataSets().size();
    }

    @Override
    protected void drawData(Canvas canvas) {
        List<BarDataSet> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            BarDataSet set = sets.get(i);
            List<BarEntry> vals = set.getYVals();
            for (int j = 0; j < vals.size(); j++) {
                BarEntry e = vals.get(j);
                float left = groupLeft(e.getXIndex()) + i * barWidth(), right = left + barWidth();
                float[] stack = e.getVals() != null ? e.getVals() : new float[] {e.getVal()};
                float sum = 0;
                for (int k = 0; k < stack.length; k++) {
                    float top = yPos(sum + stack[k]), bottom = yPos(sum);
                    mPaint.setColor(set.getColor(e.getVals() != null ? k : j));
                    canvas.drawRect(left, top, right, bottom, mPaint);
                    if (drawsValues(set)) {
                        drawValue(canvas, set, stack[k], (left + right) / 2, (top + bottom) / 2);
                    }
                    sum += stack[k];
                }
            }
        }
    }

    /** Selects the bar in the touched column, and the touched segment of a stack (else -1). */
    @Override
    protected void pick(float x, float y) {
        prepare();
        List<BarDataSet> sets = mData.getDataSets();
        if (sets.isEmpty()) {
            return;
        }
        int xIndex = (int) Math.floor((x - mLeft) / slot());
        int setIndex = Math.max(0, Math.min(sets.size() - 1, (int) Math.floor((x - groupLeft(xIndex)) / barWidth())));
        for (BarEntry e : sets.get(setIndex).getYVals()) {
            if (e.getXIndex() != xIndex) {
                continue;
            }
            int stackIndex = -1;
            if (e.getVals() != null) {
                float sum = 0;
                for (int k = 0; k < e.getVals().length; k++) {
                    if (y <= yPos(sum) && y >= yPos(sum + e.getVals()[k])) {
                        stackIndex = k;
                    }
                    sum += e.getVals()[k];
                }
            }
            select(e, setIndex, stackIndex, groupLeft(xIndex) + (setIndex + 0.5f) * barWidth(), yPos(e.getVal()));
            return;
        }
    }
}
