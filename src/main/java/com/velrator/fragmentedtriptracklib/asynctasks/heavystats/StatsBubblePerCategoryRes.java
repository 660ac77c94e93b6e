/*
 * Response of StatsBubblePerCategoryTask: the request fields plus a success flag, the category
 * labels and the bubble entries.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.heavystats;

import com.github.mikephil.charting.data.BubbleEntry;

import java.util.ArrayList;

public class StatsBubblePerCategoryRes extends StatsBubblePerCategoryReq {

	private boolean mSuccess;
	private ArrayList<String> mXvals;
	private ArrayList<BubbleEntry> mYvals;
	private long mDayOffset;

	/**
	 * Copies the request's context, view and callback, so onPostExecute can call back through the
	 * response alone.
	 */
	public StatsBubblePerCategoryRes(StatsBubblePerCategoryReq req) {
		super(req.getContext(), req.getView(), req.getOnResponse());

	}

	public void setSuccess(boolean success) {
		this.mSuccess = success;

	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public void setDayOffset(long dayOffset) {
		mDayOffset = dayOffset;

	}

	public long getDayOffset() {
		return mDayOffset;
	}

	/**
	 * The task fills x and y in parallel, so the entry at index i belongs to the label at index i.
	 */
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
