/*
 * Live trip callbacks: a new ClientTripPoint, new WeatherData, a formatted address with its update
 * Date, three boolean display toggles, and a notice that weather is being requested.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherData;
import com.velrator.fragmentedtriptracklib.trip.ClientTripPoint;

import java.util.Date;

public interface LiveTripListener
{
    public void notifyNewTripPoint(ClientTripPoint tp);
    public void notifyNewWeatherPoint(WeatherData data);
    public void notifNewPostalAddress(String formattedAddress, Date lastUpdate);
    void showAddress(boolean enabled);
    void showBatterySaving(boolean enabled);
    void showSatelliteView(boolean enabled);
    void weatherBeingRequested();
}
