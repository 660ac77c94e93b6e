/*
 * Groups every trip held by TripTrackApp by category, summing trip counts and distances. The
 * totals become bubble-chart data, with trip count as the value and total distance as the size.
 * Output follows the declaration order of PredefCategory, and trip categories that match no
 * PredefCategory name are left out. If the app has no trips, or any step throws, success stays
 * false and the failure callback runs.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.heavystats;

import android.os.AsyncTask;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;
import com.github.mikephil.charting.data.BubbleEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class StatsBubblePerCategoryTask extends AsyncTask<StatsBubblePerCategoryReq, Void, StatsBubblePerCategoryRes> {

	@Override
	protected StatsBubblePerCategoryRes doInBackground(StatsBubblePerCategoryReq... params) {

		StatsBubblePerCategoryReq req = params[0];
		StatsBubblePerCategoryRes res = new StatsBubblePerCategoryRes(req);

		res.setSuccess(false);

		try {

			TripTrackApp app = ((TripTrackApp) req.getContext().getApplicationContext());

			if (app.getTrips() != null && app.getTrips().size() > 0) {

				ArrayList<Integer> keys = app.getTripIds();

				ArrayList<String> xVals = new ArrayList<String>();
                ArrayList<BubbleEntry> yVals = new ArrayList<BubbleEntry>();
				ClientTripData ctd;

				// Local holder for one category's running trip count and distance sum.
				class TripEntry {
					Integer nbTrips;
					Double distance;
				}
				HashMap<String, TripEntry> map = new HashMap<String, TripEntry>();

				for (Integer key : keys) {
					ctd = app.getTripDataFromId(key);

					String cat = ctd.getCategory();

					TripEntry te = map.get(cat);
					// The first trip of a category seeds the entry and later trips add to it. A
					// null distance makes that addition throw, which aborts the whole computation.
					if (te == null) {
						te = new TripEntry();
						te.distance = ctd.getDistance();
						te.nbTrips = 1;
						map.put(cat, te);
					} else {
						te.distance = te.distance + ctd.getDistance();
						te.nbTrips = te.nbTrips + 1;
					}
				}

				int i = 0;

				for (PredefCategory ca : PredefCategory.values()) {
					String cat = ca.toString();

					if (map.get(cat) != null) {
                        // x positions count up from 0 over the categories actually emitted, so
                        // skipped categories leave no gaps.
                        BubbleEntry be = new BubbleEntry(i,Float.valueOf("" + map.get(cat).nbTrips ), Float.valueOf("" + map.get(cat).distance ));

						xVals.add(cat);
						yVals.add(be);
						Log.d("triptrack", "Cat=" + cat + ", nbTrips =" + be.getVal());
						Log.d("triptrack", "Cat=" + cat + ", distance=" + be.getSize());
						i++;
					}
				}

				res.setX(xVals);
				res.setY(yVals);
				res.setSuccess(true);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	protected void onPostExecute(StatsBubblePerCategoryRes resp) {

		if (resp.isSuccess()) {
			resp.getOnResponse().success(resp);

		} else {
			resp.getOnResponse().failure();
		}
	}

}
