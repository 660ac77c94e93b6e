/*
 * Compares the current position with every point of a reference trip to find the nearest one, then
 * derives replay timing from point timestamps. On the first update of a replay it stores the
 * nearest index as the trip's replay start, so later updates measure the original time from that
 * same point. The result carries the request's callback and direction. onPostExecute hands it to
 * onSuccess, or to onFailure with the exception message as reason if anything threw.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.tripreplay;

import android.os.AsyncTask;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.constants.Direction;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;
import com.velrator.triptrackercommon.common.DistanceHelper;

import java.util.ArrayList;

public class TripReplayUpdateTask extends
		AsyncTask<TripReplayUpdateReq, Void, TripReplayUpdateRes> {
	

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected TripReplayUpdateRes doInBackground(TripReplayUpdateReq... params) {
		int i;
		TripReplayUpdateReq req = params[0];
		TripReplayUpdateRes res = new TripReplayUpdateRes();
		
		Double lat = req.getLat();
		Double lng = req.getLng();
		ClientTripData referenceTripData = req.getReferenceTripData();
		
		ClientTripPoint tp;
		Double distance;
		// Largest values as starting points, so any real distance compared below is smaller.
		Double closestDistance = Double.MAX_VALUE;
		int indexClosestDistance = Integer.MAX_VALUE;

		res.setSuccess(false);
		res.setOnTripReplayUpdateResponse(req.getOnTripReplayUpdateResponse());
		res.setDirection(req.getDir());

		try {
			int len = referenceTripData.getNbPoints();
			// An empty trip has no nearest point: time and distance are reported as zero and the
			// closest index stays 0.
			if (len == 0) {
				res.setRemainingTime(0l);
				res.setDistanceToClosestTripPoint(0.0);
			}
			else {
				ArrayList<ClientTripPoint> list = referenceTripData.getPoints();
				int startIndex = referenceTripData.getReplayFromIndex();
				for (i = 0; i < len; i++) {
					tp = list.get(i);
					distance = (double) DistanceHelper.calculateDistance(tp.getLat(), tp
							.getLng(), lat, lng);
					// Strict less-than keeps the earliest index on ties, so a trip that passes the
					// same spot twice picks the first pass.
					if (distance < closestDistance) {
						closestDistance = distance;
						indexClosestDistance = i;
					}
				}
				
				// first update of the replay: start from the closest point
				if (startIndex == -1) {
					// Written into the shared trip object, so the start index persists across
					// updates for the same trip.
					referenceTripData.setReplayFromIndex(indexClosestDistance);
					startIndex = indexClosestDistance;
				}

				res.setClosestPointIndex(indexClosestDistance);
				res.setDistanceToClosestTripPoint(closestDistance);
				if (req.getDir().equals(Direction.FORWARD)) {
					// Forward: time from the nearest point to the last point. With point times 0,
					// 60, 120, nearest index 1 and start index 0, remaining is 60 and original
					// time is 60.
					long deltaTime = list.get(list.size() - 1).getTime()
							- list.get(indexClosestDistance).getTime();
					res.setRemainingTime(deltaTime);
					long originalTimeToGetThere = list.get(indexClosestDistance).getTime() - list.get(startIndex).getTime();
					res.setOriginalTimeToGetThere(originalTimeToGetThere);
					
				} else if (req.getDir().equals(Direction.REVERSE)) {
					// Reverse: time from the first point up to the nearest. With times 0, 60, 120,
					// start index 2 and nearest 1, remaining is 60 and original time is 60.
					long deltaTime = list.get(indexClosestDistance).getTime()
							- list.get(0).getTime();
					res.setRemainingTime(deltaTime);
					long originalTimeToGetThere = list.get(startIndex).getTime() - list.get(indexClosestDistance).getTime();
					res.setOriginalTimeToGetThere(originalTimeToGetThere);
				}
			}
			
			// Also reached for an empty trip and for a direction other than the two handled above,
			// where the times stay null.
			res.setSuccess(true);
		} catch (Exception e) {
			// String.valueOf logs a null message as the text "null"; the reason itself may still
			// be null.
			Log.e("triptrack", String.valueOf(e.getMessage()));
			
			res.setReason(e.getMessage());
		}

		return res;
	}

	@Override
	protected void onPostExecute(TripReplayUpdateRes resp) {
		if (resp.isSuccess()) {
			// Runs on the UI thread and needs the callback set on the request.
			resp.getOnTripReplayUpdateResponse().onSuccess(resp);
		} else {
			resp.getOnTripReplayUpdateResponse().onFailure(resp);
		}
	}
}
