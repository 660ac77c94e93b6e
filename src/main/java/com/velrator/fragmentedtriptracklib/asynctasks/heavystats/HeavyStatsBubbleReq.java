/*
 * Request for HeavyStatsBubbleTask, holding the Context, the chart view, a time range and the
 * callback that receives the result. HeavyStatsBubbleRes extends this class and copies every field
 * through this constructor. The response therefore carries the same view and callback back to the
 * caller.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.heavystats;

import android.content.Context;

import com.velrator.fragmentedtriptracklib.customviews.ChartBubbleView;

public class HeavyStatsBubbleReq {

	private OnResponse mOnResponse;
	private ChartBubbleView mView;
	private Context mContext;
	private Long mFromDateTime;
	private Long mToDateTime;

	/**
	 * success receives the filled response; failure takes no arguments and is called whenever the
	 * task's success flag is false.
	 */
	public interface OnResponse {
		public void success(HeavyStatsBubbleRes resp);

		public void failure();
	}

	/**
	 * The context's application context must be a TripTrackApp, because the task casts it.
	 */
	public HeavyStatsBubbleReq(Context context, ChartBubbleView view, Long fromDateTime, Long toDateTime,
			OnResponse onResponse) {
		this.mContext = context;
		this.mOnResponse = onResponse;
		this.mView = view;
		this.mFromDateTime = fromDateTime;
		this.mToDateTime = toDateTime;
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

	public Long getFromDateTime() {
		return mFromDateTime;
	}

	public void setFromDateTime(Long fromDateTime) {
		mFromDateTime = fromDateTime;
	}

	public Long getToDateTime() {
		return mToDateTime;
	}

	public void setToDateTime(Long toDateTime) {
		mToDateTime = toDateTime;
	}

}
