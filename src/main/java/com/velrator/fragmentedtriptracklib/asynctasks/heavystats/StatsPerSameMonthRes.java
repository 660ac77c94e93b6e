/*
 * Holds the result of a same-month run. By extending the request, it keeps the context, view and
 * callback that onPostExecute uses to answer. The Y map goes from calendar year, in ascending
 * order, to twelve monthly entries indexed by Calendar.MONTH, with January at 0.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.heavystats;

import java.util.ArrayList;
import java.util.TreeMap;

public class StatsPerSameMonthRes extends StatsPerSameMonthReq {

	private boolean mSuccess;
	private long mDayOffset;
	private ArrayList<String> mXvals;
	/**
	 * Stays null when there were no trips, even though the run then reports success.
	 */
	private TreeMap<Integer, ArrayList<StatsPerSameMonthTask.SameMonthBarEntry>> mYvals;
	
	public StatsPerSameMonthRes(StatsPerSameMonthReq req) {
		super(req.getContext(), req.getView(), req.getOnResponse());
	}

	public void setSuccess(boolean success) {
		this.mSuccess = success;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public void setDayOffset(long dayOffset) {
		this.mDayOffset = dayOffset;
	}

	public long getDayOffset() {
		return mDayOffset;
	}

	public void setX(ArrayList<String> xVals) {
		this.mXvals = xVals;
	}

	public void setY(TreeMap<Integer, ArrayList<StatsPerSameMonthTask.SameMonthBarEntry>> yearMonths) {
		this.mYvals = yearMonths;
	}

	public ArrayList<String> getXvals() {
		return mXvals;
	}

	public TreeMap<Integer, ArrayList<StatsPerSameMonthTask.SameMonthBarEntry>> getYvals() {
		return mYvals;
	}

}
