/*
 * Carries the position, unit and language for one WeatherTask run, plus the listener that
 * WeatherTask copies into its WeatherRes so that onPostExecute can call it back. The language
 * comes from the app locale at construction time.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.weather;

import com.velrator.fragmentedtriptracklib.app.settings.UserSettings;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.interfaces.OnWeatherResponseListener;

public class WeatherReq
{
	private Double mLat;
	private Double mLng;
	private String mUnit;
	private String mLang;

	private OnWeatherResponseListener mOnWeatherResponse;

	public WeatherReq(UserSettings.TempUnit tempUnit)
	{
		mLang = Const.getAppLocale();
		// TODO: Handle other types
		mUnit = "metric";
	}

	public WeatherReq(Double lat,
					  Double lng,
	                  UserSettings.TempUnit tempUnit,
	                  OnWeatherResponseListener onWeatherResponse)
	{
		this(tempUnit);
		mLat = lat;
		mLng = lng;
		mOnWeatherResponse = onWeatherResponse;
	}

	/**
	 * Unboxes mLat, so it throws NullPointerException when the request was built with the
	 * one-argument constructor, which leaves the position null.
	 */
	public double getLat()
	{
		return mLat;
	}

	public double getLng()
	{
		return mLng;
	}

	public String getUnit()
	{
		return mUnit;
	}

	public String getLanguage()
	{
		return mLang;
	}

	public OnWeatherResponseListener getOnWeatherResponseListener()
	{
		return mOnWeatherResponse;
	}
}
