/* Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting; no reachable registry serves it), written from the app's calls. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** Value axis: label formatter, range settings and limit lines. Grid settings are not used. */
public class YAxis extends ComponentBase {

    public enum AxisDependency { RIGHT }

    private ValueFormatter mValueFormatter;
    private boolean mStartAtZero = true;
    private float mSpaceTop = 10f, mSpaceBottom = 10f;
    private final List<LimitLine> mLimitLines = new ArrayList<LimitLine>();

    /** A null formatter is ignored. */
    public void setValueFormatter(ValueFormatter formatter) {
        if (formatter != null) {
            mValueFormatter = formatter;
        }
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
    }

    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }

    public boolean isStartAtZero() {
        return mStartAtZero;
    }

    /** Percent of the value range added above the highest value. */
    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public float getSpaceTop() {
        return mSpaceTop;
    }

    /** Percent of the value range added below the lowest value (unless starting at zero). */
    public void setSpaceBottom(float percent) {
        mSpaceBottom = percent;
    }

    public float getSpaceBottom() {
        return mSpaceBottom;
    }

    public void addLimitLine(LimitLine line) {
        mLimitLines.add(line);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }
}
