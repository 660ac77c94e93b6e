/*
 * Writes a trip's points into a KML file off the UI thread. doInBackground loads the raw
 * kml_template resource, fills its ##name## and ##points## placeholders, and stores the text
 * through ClientTripData.localStoreTripKml. Success is set only when that call returns a path.
 * onPostExecute then passes the trip and path, or only the trip on failure, to the request's
 * OnResponse if one was given.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.tokml;

import android.os.AsyncTask;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData.OnResponse;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class ToKmlFileTask extends AsyncTask<ToKmlFileReq, Void, ToKmlFileRes> {

	public ToKmlFileTask() {
		
	}

	@Override
	protected ToKmlFileRes doInBackground(ToKmlFileReq... params) {
		ToKmlFileReq req = params[0];
		ToKmlFileRes res = new ToKmlFileRes(req);
		ClientTripData ctd = req.getTripData();
		String filePath;

		try {
			// getIdentifier finds the resource by name at run time. If kml_template is absent it
			// returns 0 and openRawResource throws, which the catch below reports as a failure.
			InputStream ins = req.mContext.getResources().openRawResource(
					req.mContext.getResources().getIdentifier("kml_template",
							"raw", req.mContext.getPackageName()));

			String tmplt = readTextFile(ins);

			ArrayList<ClientTripPoint> points = ctd.getPoints();
			
			StringBuilder sb = new StringBuilder();
			boolean firstDone = false;
			// Each point is written as lng,lat,0, since KML puts longitude first, with altitude
			// zero, joined by a comma and CRLF. Two points give "2.35,48.85,0,\r\n2.36,48.86,0";
			// an empty trip gives an empty string.
			for (ClientTripPoint ctp : points) {
				if (firstDone) {
					sb.append(",\r\n");
				}
				sb.append(ctp.getLng()).append(",").append(ctp.getLat()).append(",0");
				firstDone = true;
			}
			
			// quoteReplacement keeps '$' or '\' in a trip name from being read as group
			// references. A trip without a name is written under the "no name" text.
			String name = ctd.getTripName() != null ? ctd.getTripName()
					: req.mContext.getString(R.string.triptrack_no_name);
			tmplt = tmplt.replaceAll("##name##", Matcher.quoteReplacement(name));
			// replaceAll replaces every occurrence of the placeholder, not just the first.
			tmplt = tmplt.replaceAll("##points##", sb.toString());
			
			filePath = ClientTripData.localStoreTripKml(req.mContext, tmplt, ctd);
			// A null path from storage leaves success false, so the callback gets onFailure.
			if (filePath != null) {
				res.setDestinationFile(filePath);
				res.setSuccess(true);
			}
		}
		catch (Exception ex) {
			// Any failure, from resource lookup through storage, is printed and reported as
			// failure.
			ex.printStackTrace();
		}

		return res;
	}

	@Override
	protected void onPostExecute(ToKmlFileRes res) {
		OnResponse myOnResponse = res.getOnResponse();
		
		// Without a callback the result is simply dropped.
		if (myOnResponse != null) {
			if (res.isSuccess()) {
				myOnResponse.onSuccess(res.getTripData(), res.getDestinationFile());
			}
			else {
				myOnResponse.onFailure(res.getTripData());
			}
		}
	}

	/**
	 * Reads the whole stream in 1024-byte chunks and decodes it with the platform default charset.
	 * On an IOException it returns whatever was read before the error.
	 */
	private String readTextFile(InputStream inputStream) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte buf[] = new byte[1024];
		int len;
		try {
			while ((len = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}
			outputStream.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outputStream.toString();
	}
}
