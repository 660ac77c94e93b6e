/* Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting; no reachable registry serves it), written from the app's calls. */
package com.github.mikephil.charting.data;

public class BubbleEntry extends Entry {

    private final float mSize;

    public BubbleEntry(int xIndex, float val, float size) {
        super(val, xIndex);
        mSize = size;
    }

    public float getSize() {
        return mSize;
    }
}
