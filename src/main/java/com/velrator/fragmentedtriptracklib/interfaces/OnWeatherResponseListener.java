/*
 * The success callback carries the WeatherData result; the failure callback carries no details.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherData;

public interface OnWeatherResponseListener
{

    public void onResponseSuccess (WeatherData data);
    public void onResponseFailure();

}
