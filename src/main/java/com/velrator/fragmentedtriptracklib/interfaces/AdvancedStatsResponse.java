/*
 * Callback contract with ready and error methods, each overloaded with and without a Dialog, all
 * taking an AdvancedStatsAsyncTaskRes.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import android.app.Dialog;

import com.velrator.fragmentedtriptracklib.asynctasks.geocoder.AdvancedStatsAsyncTaskRes;

public interface AdvancedStatsResponse {
    void onStatsReady(AdvancedStatsAsyncTaskRes res);
    void onStatsError(AdvancedStatsAsyncTaskRes res);
    void onStatsReady(Dialog d,AdvancedStatsAsyncTaskRes res);
    void onStatsError(Dialog d, AdvancedStatsAsyncTaskRes res);

}
