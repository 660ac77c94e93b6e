/*
 * Computes trip statistics off the main thread for one ClientTripData and hands them to the
 * request's listener on the main thread. doInBackground walks the points once. In that pass it
 * sums point-to-point distance through DistanceHelper, but only when the trip has no positive
 * distance of its own, and it tracks the fastest point. The distance is then divided by the summed
 * driving and breaking durations to get the average speed. onPostExecute sends the filled result
 * to onStatsReady or onStatsError according to its success flag.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.geocoder;

import android.os.AsyncTask;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;
import com.velrator.triptrackercommon.common.DistanceHelper;

import java.util.ArrayList;

public class AdvancedStatsAsyncTask
		extends AsyncTask<AdvancedStatsAsyncTaskReq, Void, AdvancedStatsAsyncTaskRes> {

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected AdvancedStatsAsyncTaskRes doInBackground(AdvancedStatsAsyncTaskReq... params) {

		AdvancedStatsAsyncTaskReq req = params[0];
		AdvancedStatsAsyncTaskRes res = new AdvancedStatsAsyncTaskRes();

		ClientTripData tripData = req.getTripData();

		// Trip id and listener are copied before the try block, with success preset to false, so a
		// failed computation still reaches onStatsError carrying them.
		res.setTripId(req.getTripId());
		res.setOnStatsResponse(req.getOnStatsResponse());
		res.setSuccess(false);

		try {

			ArrayList<ClientTripPoint> list = tripData.getPoints();
			int len = list.size();

			Double tmpDist = 0.00;
			Float topSpeed = 0.0f;
			// An empty point list throws here, and the catch turns that into an error result.
			ClientTripPoint highestSpeedPoint = list.get(0);

			// A positive supplied distance takes precedence; the loop below still runs to find the
			// top speed.
			Boolean weHaveSuppliedDistance = tripData.getDistance() != null && tripData.getDistance() > 0;

			// determining distance using lat lngs
			for (int i = 0; i < len; i++) {
				if (!weHaveSuppliedDistance) {
					if (i > 0) {
						ClientTripPoint previousPoint = list.get(i - 1);
						ClientTripPoint currentPoint = list.get(i);

						tmpDist += DistanceHelper.calculateDistance(previousPoint.getLat(), previousPoint.getLng(),
								currentPoint.getLat(), currentPoint.getLng());
					}
				}

				// The strict comparison keeps the earliest point on ties; if no speed exceeds
				// zero, the first point stays the highest.
				if (list.get(i).getSpeed() > topSpeed) {
					topSpeed = list.get(i).getSpeed();
					highestSpeedPoint = list.get(i);
				}
			}

			Double distance = 0.00;

			if (weHaveSuppliedDistance) {
				distance = tripData.getDistance();
			} else {
				distance = tmpDist;
			}

			// determining average speed
			ClientTripData.DriveBreakGlobalDuration driveBreakDurations = tripData
					.getDriveBreakGlobalDuration(req.isLive());
			Long finalDuration = 0l;

			finalDuration = driveBreakDurations.breakingDuration + driveBreakDurations.drivingDuration;

			if (finalDuration > 0) {
				// For example, a distance of 5.0 over a duration of 3600 gives 5.0 / 3600 * 1000,
				// about 1.39.
				res.setAverageSpeed((float) (distance / finalDuration * 1000));
			} else {
				res.setAverageSpeed(0.0f);
			}

			res.setTripId(req.getTripId());

			res.setDistance(distance);

			res.setDuration(finalDuration);
			res.setHighestSpeed(highestSpeedPoint);
			res.setNbPoints(tripData.getNbPoints());
			res.setSuccess(true);

		} catch (Exception e) {
			Log.e("triptrack", "Error making stats for tripId=" + req.getTripId());
		}

		return res;
	}

	@Override
	protected void onPostExecute(AdvancedStatsAsyncTaskRes resp) {

		if (resp.isSuccess()) {
			resp.getOnStatsResponse().onStatsReady(resp);

		} else {
			resp.getOnStatsResponse().onStatsError(resp);
		}
	}

}
