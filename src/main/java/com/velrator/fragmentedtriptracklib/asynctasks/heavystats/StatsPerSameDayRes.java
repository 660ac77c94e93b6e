/*
 * Holds the result of a same-day statistics run. Because it extends the request, it keeps the same
 * context, view and callback, so onPostExecute can answer from the response alone. The task fills
 * the Y list with seven per-weekday totals, Monday first, and then marks success.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.heavystats;

import java.util.ArrayList;

public class StatsPerSameDayRes extends StatsPerSameDayReq {

	private boolean mSuccess;
	private long mDayOffset;
	private ArrayList<String> mXvals;
	private ArrayList<StatsPerSameDayTask.SameDayBarEntry> mYvals;
	

	public StatsPerSameDayRes(StatsPerSameDayReq req) {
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

	public void setY(ArrayList<StatsPerSameDayTask.SameDayBarEntry> days) {
		this.mYvals = days;
	}

	public ArrayList<String> getXvals() {
		return mXvals;
	}

	public ArrayList<StatsPerSameDayTask.SameDayBarEntry> getYvals() {
		return mYvals;
	}

}
