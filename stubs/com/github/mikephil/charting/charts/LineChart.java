/* Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting; no reachable registry serves it), written from the app's calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/** Each data set as a line through its entries in list order, filled down to the bottom if asked. */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (LineDataSet set : mData.getDataSets()) {
            List<Entry> vals = set.getYVals();
            if (vals.isEmpty()) {
                continue;
            }
            Path line = new Path();
            line.moveTo(xPos(vals.get(0).getXIndex()), yPos(vals.get(0).getVal()));
            for (Entry e : vals) {
                line.lineTo(xPos(e.getXIndex()), yPos(e.getVal()));
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(xPos(vals.get(vals.size() - 1).getXIndex()), mBottom);
                fill.lineTo(xPos(vals.get(0).getXIndex()), mBottom);
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            // The whole line takes the set's first colour, whereas MPAndroidChart colours each
            // segment by its own entry's colour when a set has several colours.
            mPaint.setColor(set.getColor(0));
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, mPaint);
            if (drawsValues(set)) {
                for (Entry e : vals) {
                    drawValue(canvas, set, e.getVal(), xPos(e.getXIndex()), yPos(e.getVal()) - dp(4));
                }
            }
        }
    }
}
