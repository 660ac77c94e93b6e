/*
 * Result of one WeatherTask run: the parsed WeatherData, a success flag that WeatherTask sets true
 * only after parsing completes, and the listener carried over from the request. onPostExecute
 * picks onResponseSuccess or onResponseFailure from the flag, so the weather data is only
 * meaningful when isSuccess is true.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.weather;

import com.velrator.fragmentedtriptracklib.interfaces.OnWeatherResponseListener;

public class WeatherRes
{
	private WeatherData mWeatherData;
	private OnWeatherResponseListener mOnWeatherResponseListener;
	private boolean mSuccess;

	public OnWeatherResponseListener getOnWeatherResponseListener()
	{
		return mOnWeatherResponseListener;
	}

	public void setOnWeatherResponseListener(OnWeatherResponseListener mOnWeatherResponseListener)
	{
		this.mOnWeatherResponseListener = mOnWeatherResponseListener;
	}

	public WeatherData getWeatherData()
	{
		return mWeatherData;
	}

	public void setWeatherData(WeatherData mWeatherData)
	{
		this.mWeatherData = mWeatherData;
	}

	public boolean isSuccess()
	{
		return mSuccess;
	}

	public void setSuccess(boolean success)
	{
		this.mSuccess = success;
	}
}
