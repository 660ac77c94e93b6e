/*
 * Carries the inputs of a same-day statistics request: the context whose application object holds
 * the trips, a stacked bar view that is only carried along, and the callback. StatsPerSameDayTask
 * reads it in the background and answers through success with a StatsPerSameDayRes, or through
 * failure.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.heavystats;

import android.content.Context;

import com.velrator.fragmentedtriptracklib.customviews.ChartStackedBarView;

public class StatsPerSameDayReq {
	private Context mContext;
	private OnResponse mOnResponse;
	private ChartStackedBarView mView;

	public StatsPerSameDayReq(Context context, ChartStackedBarView view, OnResponse response) {
		this.mContext = context;
		this.mOnResponse = response;
		this.mView = view;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	public OnResponse getOnResponse() {
		return mOnResponse;
	}

	public void setOnResponse(OnResponse onResponse) {
		this.mOnResponse = onResponse;
	}

	public ChartStackedBarView getView() {
		return mView;
	}

	public void setView(ChartStackedBarView view) {
		this.mView = view;
	}

	public interface OnResponse {
		abstract void success(StatsPerSameDayRes resp);

		abstract void failure();
	}

}
