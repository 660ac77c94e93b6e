/*
 * Reverse-geocodes one trip point with the platform Geocoder in the background and reports the
 * outcome to the request's listener on the main thread. The first three address lines of the
 * single best match become the address, city and country of a TripPointAddress. That address is
 * stamped with the time of the lookup.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.geocoder;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;
import com.velrator.fragmentedtriptracklib.trip.TripPointAddress;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class GeocoderAsyncTask extends AsyncTask<GeocoderReq, Void, GeocoderResp> {

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected GeocoderResp doInBackground(GeocoderReq... params) {
		GeocoderResp resp = new GeocoderResp();

		GeocoderReq req = params[0];
		Geocoder geocoder = new Geocoder(req.getContext());

		// Set before the try so the listener is reachable even when the lookup fails.
		resp.setGeocoderResponseInterface(req.getGeocoderResponseInterface());

		try {

			ClientTripPoint tripPoint = req.getTripPoint();

			Date currentTime = new Date();

			// Asks for at most one result. An empty list makes the get(0) calls below throw
			// IndexOutOfBoundsException, which is reported as a failure.
			List<Address> addresses = geocoder.getFromLocation(tripPoint.getLat(), tripPoint.getLng(), 1);

			TripPointAddress tpAddress = new TripPointAddress();
			tpAddress.setAddress(addresses.get(0).getAddressLine(0));
			tpAddress.setCity(addresses.get(0).getAddressLine(1));
			tpAddress.setCountry(addresses.get(0).getAddressLine(2));
			tpAddress.setDate(currentTime);

			resp.setTripPointAddress(tpAddress);

			resp.setSuccess(true);
			Log.i("triptrack", "Resolving geoloc success=" + tpAddress);

		} catch (IndexOutOfBoundsException e) {
			resp.setSuccess(false);
			Log.e("triptrack", "Error resolving geoloc=" + e.getMessage());

		} catch (IOException e) {
			resp.setSuccess(false);
			Log.e("triptrack", "Error resolving geoloc=" + e.getMessage());
		}

		return resp;
	}

	@Override
	protected void onPostExecute(GeocoderResp result) {

		// On failure the address passed is null, because it was never set.
		result.getGeocoderResponseInterface().onResponse(result.isSuccess(), result.getTripPointAddress());

	}

}
