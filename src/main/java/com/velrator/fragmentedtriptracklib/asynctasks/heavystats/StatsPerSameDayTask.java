/*
 * Counts trips per weekday in the background. Each trip id from the application object is looked
 * up, and its start time is placed on a Monday-first weekday in the device's default time zone.
 * The trip's count, distance and elapsed time are then added to that weekday's entry.
 * onPostExecute hands the response to the request's callback on the main thread.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.heavystats;

import android.content.Context;
import android.os.AsyncTask;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class StatsPerSameDayTask extends AsyncTask<StatsPerSameDayReq, Void, StatsPerSameDayRes> {

	@Override
	protected StatsPerSameDayRes doInBackground(StatsPerSameDayReq... params) {
		StatsPerSameDayReq req = params[0];
		StatsPerSameDayRes res = new StatsPerSameDayRes(req);
		// Stays false unless every step below finishes, so any exception reaches the callback as
		// failure().
		res.setSuccess(false);

		try {
			// Lets prepare some list of entries
			Context context = req.getContext();
			TripTrackApp app = (TripTrackApp) context.getApplicationContext();

			ArrayList<SameDayBarEntry> days = new ArrayList<SameDayBarEntry>();

			// Prepare an empty cell for every day of the week
			for (int i = 0; i < 7; i++) {
				days.add(new SameDayBarEntry());
			}

			// With no trips, the seven zeroed entries are still returned as a success.
			if ((app.getTrips() != null) && (app.getTrips().size() > 0)) {
				for (Integer key : app.getTripIds()) {
					ClientTripData ctd = app.getTripDataFromId(key);
					Long time = ctd.getFromTime();
					Calendar then = Calendar.getInstance();
					then.setTime(new Date(time));
					// For a trip starting on a Sunday, DAY_OF_WEEK gives Calendar.SUNDAY, which
					// the switch maps to index 6, the last bar.
					int day = then.get(Calendar.DAY_OF_WEEK);
					int NormalizedDayIdx = 0;
					// Map Calendar's Sunday-first week to a Monday-first index
					switch (day) {
					case Calendar.MONDAY:
						// Monday
						NormalizedDayIdx = 0;
						break;
					case Calendar.TUESDAY:
						// Tuesday
						NormalizedDayIdx = 1;
						break;
					case Calendar.WEDNESDAY:
						// Wednesday
						NormalizedDayIdx = 2;
						break;
					case Calendar.THURSDAY:
						// Thursday
						NormalizedDayIdx = 3;
						break;
					case Calendar.FRIDAY:
						// Friday
						NormalizedDayIdx = 4;
						break;
					case Calendar.SATURDAY:
						// Saturday
						NormalizedDayIdx = 5;
						break;
					case Calendar.SUNDAY:
						// Sunday
						NormalizedDayIdx = 6;
						break;
					}
					days.get(NormalizedDayIdx).nbTrips++;
					days.get(NormalizedDayIdx).distance += ctd.getDistance();
					days.get(NormalizedDayIdx).duration += (ctd.getToTime() - ctd.getFromTime());
				}
			}
			// Put a reference to data for async task response to know about
			res.setY(days);
			res.setSuccess(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	@Override
	protected void onPostExecute(StatsPerSameDayRes resp) {
		// Call the response implementation

		if (resp.isSuccess()) {
			resp.getOnResponse().success(resp);
		} else {
			resp.getOnResponse().failure();
		}
	}

	/**
	 * Mutable accumulator for one weekday. Its counters start at zero and are incremented in place
	 * through the list.
	 */
	public class SameDayBarEntry {
		public int nbTrips;
		public double distance;
		public long duration;
	}
}
