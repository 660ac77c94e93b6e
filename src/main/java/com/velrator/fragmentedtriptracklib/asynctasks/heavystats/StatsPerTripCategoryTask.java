package com.velrator.fragmentedtriptracklib.asynctasks.heavystats;

import android.os.AsyncTask;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Builds one scatter series per trip category. Each point is a trip's distance against its
 * duration in whole seconds, with the trip id attached as data.
 */
public class StatsPerTripCategoryTask extends AsyncTask<StatsPerTripCategoryReq, Void, StatsPerTripCategoryRes> {

	@Override
	protected StatsPerTripCategoryRes doInBackground(StatsPerTripCategoryReq... params) {
		StatsPerTripCategoryReq req = params[0];
		StatsPerTripCategoryRes res = new StatsPerTripCategoryRes(req);
		res.setSuccess(false);

		try {
			// Lets prepare some list of entries
			TripTrackApp app = (TripTrackApp) req.getContext().getApplicationContext();

			if ((app.getTrips() != null) && (app.getTrips().size() > 0)) {

				// Stays -1 if no trip qualifies, which leaves xVals empty.
				int maxDuration = -1;
				ArrayList<Integer> keys = app.getTripIds();
				ArrayList<String> xVals = new ArrayList<String>();
				// Entries grouped by category: distance as value, duration in seconds as X index
				HashMap<String, ArrayList<Entry>> entriesByCategory = new HashMap<String, ArrayList<Entry>>();
				for (Integer key : keys) {
					ClientTripData ctd = app.getTripDataFromId(key);
					String cat = ctd.getCategory();
					ArrayList<Entry> list = entriesByCategory.get(cat);
					if (list == null) {
						list = new ArrayList<Entry>();
						// The list is created before the distance and duration check, so a
						// category whose trips all fail that check still appears with an empty
						// list.
						entriesByCategory.put(cat, list);
					}
					long duration = (ctd.getToTime() - ctd.getFromTime());
					// If it doesn't have distance or the trip is not yet
					// finished don't add
					if ((ctd.getDistance() != null) && (duration > 0)) {
						float distanceInMeters = (float)ctd.getDistance().doubleValue(); 
						// Whole seconds from the millisecond difference, so 90500 ms gives 90.
						int durationInSeconds = (int)(duration / 1000);
						Entry e = new Entry(distanceInMeters,
								durationInSeconds, (Object) ctd.getId());
						list.add(e);
						if (durationInSeconds > maxDuration) {
							maxDuration = durationInSeconds;
						}
					}
				}

				// Set X
				for (int i = 0; i <= maxDuration; i++) {
					// One label per second, where label i is the duration string for i*1000 ms, up
					// to the longest trip's own index. For example, maxDuration 3 gives labels for
					// 0, 1000, 2000 and 3000 ms.
					xVals.add(app.getDurationString((long) (i * 1000)));
				}

				// Set Y
				LinkedHashMap<String, ArrayList<Entry>> yVals = new LinkedHashMap<String, ArrayList<Entry>>();
				// Iterating the enum fixes series order to PredefCategory declaration order.
				// Category strings that match no enum value are left out.
				for (PredefCategory category : PredefCategory.values()) {
					String ca = category.toString();
					if(entriesByCategory.get(ca) != null){
						yVals.put(ca, entriesByCategory.get(ca));
					}
				}// for each category sorted

				// Sort each category
				Set<String> categories =  yVals.keySet();
				for(String cat : categories){
					// Ascending by x index, that is, by duration in seconds.
					Collections.sort(yVals.get(cat), new Comparator<Entry>() {
	
						@Override
						public int compare(Entry lhs, Entry rhs) {
							return lhs.getXIndex() - rhs.getXIndex();
						}
					});
				}
				res.setX(xVals);
				res.setY(yVals);
			}
			// With no trips, X and Y stay null, yet success is true.
			res.setSuccess(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	@Override
	protected void onPostExecute(StatsPerTripCategoryRes resp) {
		// Call the response implementation

		if (resp.isSuccess()) {
			resp.getOnResponse().success(resp);
		} else {
			resp.getOnResponse().failure();
		}
	}

}
