/*
 * Fetches current weather for one WeatherReq on a background thread and reports it to the
 * request's listener on the main thread. doInBackground builds the query URL, reads the HTTP
 * response body straight into WeatherData through JsonHelper, and records the outcome in a
 * WeatherRes. Any exception leaves success false. onPostExecute then calls the listener's success
 * or failure method.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.weather;

import android.os.AsyncTask;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.helper.JsonHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WeatherTask extends AsyncTask<WeatherReq, Void, WeatherRes> {

	private static final String WEATHER_API_KEY = "YOUR_OPENWEATHERMAP_API_KEY";

	@Override
	protected WeatherRes doInBackground(WeatherReq... arg0) {
		// Only the first request passed to execute is used.
		WeatherReq req = arg0[0];
		WeatherRes res = new WeatherRes();
		res.setOnWeatherResponseListener(req.getOnWeatherResponseListener());
		res.setSuccess(false);
		// The triptrack.weather system property, when set, replaces the base address; the path and
		// query are appended to whichever base is used.
		String url = System.getProperty("triptrack.weather", "https://api.openweathermap.org") + "/data/2.5/weather?APPID="+ WEATHER_API_KEY +"&lat="+req.getLat()+"&lon="+req.getLng()+"&unit="+req.getUnit()+"&lang="+req.getLanguage();
		// Keep the API key out of the logs
		String logUrl = url.replace(WEATHER_API_KEY, "***");
		Log.d("triptrack", "URL to fetch weather data is:"+logUrl);
		try {
			// Create a URL for the desired page
			URL pUrl = new URL(url);

			HttpURLConnection urlConnection = (HttpURLConnection) pUrl.openConnection();
			InputStream in = urlConnection.getInputStream();
			// Chain is created, wrapping the original input stream
			InputStreamReader isw = new InputStreamReader(in);
			WeatherData wd = JsonHelper.fromJson(isw,
					WeatherData.class);
			res.setWeatherData(wd);
			res.setSuccess(true);
		} catch (Exception e) {
			Log.w("triptrack", "Unable to fetch weather data, for some reasons:"+e.getLocalizedMessage()+", URL is:"+logUrl);
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Triggered when download completed
	 */
	@Override
	protected void onPostExecute(WeatherRes resp) {
		// The listener copied from the request must be non-null, since both branches call it
		// without a check.
		if (resp.isSuccess()) {
			resp.getOnWeatherResponseListener().onResponseSuccess(
					resp.getWeatherData());
		} else {
			resp.getOnWeatherResponseListener().onResponseFailure();
		}
	}
};
