/*
 * Receives the outcome of a weather upload, either the WeatherData on success or only the Context
 * on failure.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import android.content.Context;

import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherData;

public interface WeatherListener {

    void uploadWeatherDataSuccess(Context mContext, WeatherData weatherData);
    void uploadWeatherDataFailure(Context mContext);
}
