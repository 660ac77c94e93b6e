/* Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting; no reachable registry serves it), written from the app's calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;

import java.util.List;

/** Each entry as a disc whose radius is its size against the largest size (half a slot); its size is the value written. */
public class BubbleChart extends BarLineChartBase<BubbleData> {

    public BubbleChart(Context context) {
        super(context);
    }

    public BubbleChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        float maxSize = 0;
        for (BubbleDataSet set : mData.getDataSets()) {
            for (BubbleEntry e : set.getYVals()) {
                maxSize = Math.max(maxSize, e.getSize());
            }
        }
        for (BubbleDataSet set : mData.getDataSets()) {
            List<BubbleEntry> vals = set.getYVals();
            for (int j = 0; j < vals.size(); j++) {
                BubbleEntry e = vals.get(j);
                float x = xPos(e.getXIndex()), y = yPos(e.getVal());
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getColor(j));
                canvas.drawCircle(x, y, maxSize > 0 ? e.getSize() / maxSize * slot() / 2 : 0, mPaint);
                if (drawsValues(set)) {
                    drawValue(canvas, set, e.getSize(), x, y);
                }
            }
        }
    }
}
