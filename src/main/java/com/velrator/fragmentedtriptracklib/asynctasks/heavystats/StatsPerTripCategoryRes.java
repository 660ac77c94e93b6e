/*
 * Holds the result of a per-category run and extends the request, so the same context, view and
 * callback travel with it. X holds one duration label per second, up to the longest trip. Y maps
 * each category that has entries, in PredefCategory order, to its entries sorted by that second
 * index.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.heavystats;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class StatsPerTripCategoryRes extends StatsPerTripCategoryReq {

	private boolean mSuccess;
	private ArrayList<String> mXvals;
	private LinkedHashMap<String, ArrayList<Entry>> mYvals;

	public StatsPerTripCategoryRes(StatsPerTripCategoryReq req) {
		super(req.getContext(), req.getView(), req.getOnResponse());
	}

	public void setSuccess(boolean success) {
		this.mSuccess = success;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public void setX(ArrayList<String> xVals) {
		this.mXvals = xVals;
	}

	public void setY(LinkedHashMap<String, ArrayList<Entry>> yVals) {
		this.mYvals = yVals;
	}

	public ArrayList<String> getXvals() {
		return mXvals;
	}

	public LinkedHashMap<String, ArrayList<Entry>> getYvals() {
		return mYvals;
	}

}
