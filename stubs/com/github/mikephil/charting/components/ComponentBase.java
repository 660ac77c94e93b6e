/* Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting; no reachable registry serves it), written from the app's calls. */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
