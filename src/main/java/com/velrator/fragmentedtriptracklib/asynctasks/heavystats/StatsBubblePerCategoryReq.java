/*
 * Request for StatsBubblePerCategoryTask, holding the Context, the chart view and the callback.
 * StatsBubblePerCategoryRes extends this class and copies all three. The context's application
 * context must be a TripTrackApp, because the task casts it. failure takes no arguments and is
 * called whenever the task's success flag is false.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.heavystats;

import android.content.Context;

import com.velrator.fragmentedtriptracklib.customviews.ChartBubbleView;

public class StatsBubblePerCategoryReq {

	private OnResponse mOnResponse;
	private ChartBubbleView mView;
	private Context mContext;

	public interface OnResponse {
		public void success(StatsBubblePerCategoryRes resp);

		public void failure();
	}

	public StatsBubblePerCategoryReq(Context context, ChartBubbleView view, OnResponse onResponse) {
		this.mContext = context;
		this.mOnResponse = onResponse;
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

	public ChartBubbleView getView() {
		return mView;
	}

	public void setView(ChartBubbleView view) {
		this.mView = view;
	}

}
