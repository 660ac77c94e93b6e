/*
 * Groups trips by start year and month in the background. Each trip's start time, read in the
 * default time zone, selects a year entry in a sorted map. A year entry is created on first use
 * with twelve empty months, and the matching month's trip count and distance are increased. The
 * callback then gets success or failure on the main thread.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.heavystats;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TreeMap;

public class StatsPerSameMonthTask extends AsyncTask<StatsPerSameMonthReq, Void, StatsPerSameMonthRes> {

	@Override
	protected StatsPerSameMonthRes doInBackground(StatsPerSameMonthReq... params) {
		StatsPerSameMonthReq req = params[0];
		StatsPerSameMonthRes res = new StatsPerSameMonthRes(req);
		// Only set to true after the loop, so an exception leads to failure().
		res.setSuccess(false);

		try {
			// Lets prepare some list of entries
			Context context = req.getContext();
			TripTrackApp app = (TripTrackApp) context.getApplicationContext();

			// We want to keep the years sorted
			TreeMap<Integer, ArrayList<SameMonthBarEntry>> yearMonths = new TreeMap<Integer, ArrayList<SameMonthBarEntry>>(new AscendingComparator());

			if ((app.getTrips() != null) && (app.getTrips().size() > 0)) {
				for (Integer key : app.getTripIds()) {
					ClientTripData ctd = app.getTripDataFromId(key);
					Long time = ctd.getFromTime();
					Calendar then = Calendar.getInstance();
					then.setTime(new Date(time));
					int year = then.get(Calendar.YEAR);
					ArrayList<SameMonthBarEntry> monthsOfYear = yearMonths.get(year);
					if (monthsOfYear == null) {
						monthsOfYear = createYear();
						yearMonths.put(year, monthsOfYear);
						Log.d("triptrack", "Putting new year for year=" + year);
					}
					// Calendar.MONTH is zero-based, so a trip started in March lands at index 2 of
					// the twelve entries.
					SameMonthBarEntry be = monthsOfYear.get(then.get(Calendar.MONTH));
					be.nbTrips++;
					be.distance += ctd.getDistance();
				}
				// Put a reference to data for async task response to know about
				res.setY(yearMonths);
			}
			// Reached with or without trips, so no trips means success with getYvals() still null.
			res.setSuccess(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	@Override
	protected void onPostExecute(StatsPerSameMonthRes resp) {
		// Call the response implementation

		if (resp.isSuccess()) {
			resp.getOnResponse().success(resp);
		} else {
			resp.getOnResponse().failure();
		}
	}

	public class SameMonthBarEntry {
		public int nbTrips;
		public double distance;
	}

	private ArrayList<SameMonthBarEntry> createYear() {
		ArrayList<SameMonthBarEntry> returned = new ArrayList<SameMonthBarEntry>();
		for (int i = 0; i < 12; i++) {
			returned.add(new SameMonthBarEntry());
		}
		return returned;
	}

	private class AscendingComparator implements Comparator<Integer> {

		@Override
		public int compare(Integer i0, Integer i1) {
			// A negative difference puts the smaller year first; comparing 5 with 7 gives -2, so 5
			// sorts before 7.
			return i0 - i1;
		}

	}

}
