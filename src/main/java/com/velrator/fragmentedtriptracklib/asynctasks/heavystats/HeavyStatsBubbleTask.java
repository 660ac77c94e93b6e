/*
 * Builds bubble-chart data from the trips held by TripTrackApp. Each trip started within the last
 * ten days becomes one bubble, with its average speed as the value and its distance as the size,
 * labelled with its short date. doInBackground does the work, and onPostExecute picks the callback
 * from the success flag. When the app has no trips the flag is still set to true, but the x and y
 * lists stay null.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.heavystats;

import android.os.AsyncTask;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.github.mikephil.charting.data.BubbleEntry;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

public class HeavyStatsBubbleTask extends AsyncTask<HeavyStatsBubbleReq, Void, HeavyStatsBubbleRes> {

	@Override
	protected HeavyStatsBubbleRes doInBackground(HeavyStatsBubbleReq... params) {

		HeavyStatsBubbleReq req = params[0];
		HeavyStatsBubbleRes res = new HeavyStatsBubbleRes(req);

		Vector<String> dateLabels = new Vector<String>();
		res.setSuccess(false);

		try {

			String stringDate = "";
			TripTrackApp app = ((TripTrackApp) req.getContext().getApplicationContext());

			if (app.getTrips() != null && app.getTrips().size() > 0) {

				ArrayList<Integer> keys = app.getTripIds();

				// Read before the reverse below, so this is the last id in getTripIds order; its
				// start time becomes the day offset.
				int firstDay = timeToDayNb(app.getTripDataFromId(keys.get(keys.size() - 1)).getFromTime());

				ArrayList<String> xVals = new ArrayList<String>();
                ArrayList<BubbleEntry> yVals = new ArrayList<BubbleEntry>();
				ClientTripData ctd;

				Collections.reverse(keys);

				// only trips from the last ten days are shown
                Long ignoreBefore = new Date().getTime() - 10 * 24 * 3600 * 1000L;

				for (Integer key : keys) {
					// A failure on one trip is logged and skipped, so the remaining trips are
					// still charted.
					try {
						ctd = app.getTripDataFromId(key);

                        if (ctd.getFromTime() > ignoreBefore) {
							long fromTime = ctd.getFromTime();
							stringDate = DateFormat.getDateInstance(DateFormat.SHORT).format(fromTime);

							Double distance = ctd.getDistance();
							long duration = ctd.getCompatibilityTripDuration(false);

							float averageSpeed = (distance.floatValue() * 1000) / duration;

							int idx = idFromDate(dateLabels, stringDate);

							xVals.add(stringDate);
							yVals.add(new BubbleEntry(idx, averageSpeed, distance.floatValue()));

						}

					} catch (Exception e) {
			e.printStackTrace();
						Log.e("triptrack", "Problem processing entry key=" + key);
					}

				}
				res.setDayOffset(firstDay);
				res.setX(xVals);
				res.setY(yVals);

			}

			res.setSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	private int idFromDate(Vector<String> dateLabels, String stringDate) {
		int idx = dateLabels.indexOf(dateLabels);
		if (idx < 0) {
			idx = dateLabels.size();
			dateLabels.add(stringDate);
		}
		return idx;
	}

	@Override
	protected void onPostExecute(HeavyStatsBubbleRes resp) {

		if (resp.isSuccess()) {
			resp.getOnResponse().success(resp);

		} else {
			resp.getOnResponse().failure();
		}
	}

	/**
	 * Whole days since the epoch; for example, 259,200,000 ms divided by 86,400,000 gives day 3.
	 */
	private int timeToDayNb(long time) {
		return (int) (time / (3600 * 1000L * 24L));
	}

}
