/*
 * Response of HeavyStatsBubbleTask: the request fields plus a success flag, the x labels, the
 * bubble entries and a day offset.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.heavystats;

import com.github.mikephil.charting.data.BubbleEntry;

import java.util.ArrayList;

public class HeavyStatsBubbleRes extends HeavyStatsBubbleReq {

	private boolean mSuccess;
	private ArrayList<String> mXvals;
	private ArrayList<BubbleEntry> mYvals;
	private long mDayOffset;

	/**
	 * Copies the request's context, view, time range and callback, so onPostExecute can reach the
	 * callback from the response alone.
	 */
	public HeavyStatsBubbleRes(HeavyStatsBubbleReq req) {
		super(req.getContext(), req.getView(), req.getFromDateTime(), req.getToDateTime(), req.getOnResponse());

	}

	public void setSuccess(boolean success) {
		this.mSuccess = success;

	}

	public boolean isSuccess() {
		return mSuccess;
	}

	/**
	 * The task sets this to a whole number of days since the epoch.
	 */
	public void setDayOffset(long dayOffset) {
		mDayOffset = dayOffset;

	}

	public long getDayOffset() {
		return mDayOffset;
	}

	public void setX(ArrayList<String> xVals) {
		mXvals = xVals;

	}

	public void setY(ArrayList<BubbleEntry> yVals) {
		mYvals = yVals;

	}

	public ArrayList<String> getXvals() {
		return mXvals;
	}

	public ArrayList<BubbleEntry> getYvals() {
		return mYvals;
	}

}
