/* Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting; no reachable registry serves it), written from the app's calls. */
package com.github.mikephil.charting.components;

/** Drawn along the bottom of the chart while enabled; the layout settings are not used. */
public class Legend extends ComponentBase {

    public enum LegendPosition { BELOW_CHART_CENTER }

    public void setPosition(LegendPosition position) {
    }

    public void setFormSize(float size) {
    }

    public void setFormToTextSpace(float space) {
    }

    public void setXEntrySpace(float space) {
    }
}
