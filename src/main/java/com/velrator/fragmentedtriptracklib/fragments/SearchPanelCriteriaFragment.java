/*
 * Base for search criteria panels that debounce change notifications. Subclasses call
 * doDelayedSearch on each edit, which cancels any pending callback and posts a new one. The
 * listener's onCriteriaChanged then fires once, one second after the last edit.
 */
package com.velrator.fragmentedtriptracklib.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrator.fragmentedtriptracklib.interfaces.OnCriteriaChangedListener;

public abstract class SearchPanelCriteriaFragment<T> extends TripTrackerFragment {

    protected OnCriteriaChangedListener mOnCriteriaChangedListener;
    private Handler mSearchHandler = new Handler();
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            doSearch();
        }
    };
    /**
     * Delay in milliseconds between the last edit and the listener call.
     */
    private static final long sSEARCH_DELAY=1000;

    public abstract T getCriteriaValue();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Keeps the instance, and with it the handler, listener and subclass state, across
        // configuration changes.
        setRetainInstance(true);
        return v;
    }

    public void setOnCriteriaChangedListener(OnCriteriaChangedListener onCriteriaChangedListener) {
        mOnCriteriaChangedListener = onCriteriaChangedListener;
    }

    protected void doDelayedSearch() {
        // Removing the pending callback first means rapid edits restart the one-second wait
        // instead of queuing several searches.
        mSearchHandler.removeCallbacks(mSearchRunnable);
        mSearchHandler.postDelayed(mSearchRunnable, sSEARCH_DELAY);
    }

    private void doSearch() {
        if (mOnCriteriaChangedListener != null) {
            this.mOnCriteriaChangedListener.onCriteriaChanged();
        }
    }
}
