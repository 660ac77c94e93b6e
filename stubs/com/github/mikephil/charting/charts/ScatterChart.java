/* Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting; no reachable registry serves it), written from the app's calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;

import java.util.List;

/** Each entry as a dot of the set's shape size. */
public class ScatterChart extends BarLineChartBase<ScatterData> {

    /**
     * Only CIRCLE exists here, and this stub draws every dot as a circle, whereas MPAndroidChart's
     * enum also has SQUARE, TRIANGLE and CROSS.
     */
    public enum ScatterShape { CIRCLE }

    public ScatterChart(Context context) {
        super(context);
    }

    public ScatterChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (ScatterDataSet set : mData.getDataSets()) {
            List<Entry> vals = set.getYVals();
            float radius = dp(set.getScatterShapeSize()) / 2;
            for (int j = 0; j < vals.size(); j++) {
                Entry e = vals.get(j);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getColor(j));
                canvas.drawCircle(xPos(e.getXIndex()), yPos(e.getVal()), radius, mPaint);
                if (drawsValues(set)) {
                    drawValue(canvas, set, e.getVal(), xPos(e.getXIndex()), yPos(e.getVal()) - radius - dp(2));
                }
            }
        }
    }
}
