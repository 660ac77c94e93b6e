/*
 * Holds one weather reading (coordinates, a single condition entry and a temperature in Kelvin).
 * It is either parsed from the HTTP response by WeatherTask, or rebuilt from a ServerWeatherData
 * JSON string given directly or taken from a TripPoint's message. The getters read only the first
 * condition entry, and the temperature is converted from Kelvin for display. stringify writes the
 * same JSON form that the String constructor reads, so a reading can be stored and restored, but
 * without its coordinates or date. uploadWeatherData broadcasts the same three values plus a
 * position as Intent extras.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.weather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.app.settings.UserSettings;
import com.velrator.fragmentedtriptracklib.helper.JsonHelper;
import com.velrator.fragmentedtriptracklib.utils.WeatherIconMapper;
import com.velrator.fragmentedtriptracklib.weather.ServerWeatherData;
import com.velrator.triptrackercommon.common.TripPoint;
import com.google.gson.annotations.Expose;

import java.text.DecimalFormat;
import java.util.Date;

public class WeatherData {

	@Expose
	private Coord coord;

	@Expose
	private Weather[] weather;

	@Expose
	private Main main;

	/**
	 * Set when either constructor here runs; getDate returns it as is.
	 */
	private Date mDate = new Date();

	/**
	 * Parses the trip point's message as ServerWeatherData and takes latitude and longitude from
	 * the trip point itself; the getters read index 0, so the one-entry weather array must exist.
	 */
	public WeatherData(TripPoint tp) {
		ServerWeatherData wd = JsonHelper.fromJson(tp.getMsg(),
				ServerWeatherData.class);
		this.coord = new Coord();
		coord.lat = tp.getLat();
		coord.lon = tp.getLng();

		this.weather = new Weather[1];
		this.weather[0] = new Weather();
		this.weather[0].description = wd.description;

		this.weather[0].icon = wd.iconid;

		this.main = new Main();
		this.main.temp = wd.temp;
	}

	/**
	 * Same as the TripPoint constructor but with no position: coord is created with both fields
	 * left at 0.0.
	 */
	public WeatherData(String serverString) {
		ServerWeatherData wd = JsonHelper.fromJson(serverString,
				ServerWeatherData.class);
		this.coord = new Coord();
		this.weather = new Weather[1];
		this.weather[0] = new Weather();
		this.weather[0].description = wd.description;
		this.weather[0].icon = wd.iconid;
		this.main = new Main();
		this.main.temp = wd.temp;
	}

	private class Coord {
		@Expose
		private double lon;

		@Expose
		private double lat;
	}

	private class Weather {
		@Expose
		private int id;

		@Expose
		private String main;

		@Expose
		private String description;

		@Expose
		private String icon;

		private Bitmap mIconBitmap;

	}

	private class Main {
		@Expose
		private double temp;

		@Expose
		private double pressure;

		@Expose
		private int humidity;

		@Expose
		private double temp_min;

		@Expose
		private double temp_max;

		public double getTemperatureKelvin() {
			return temp;
		}

	}

	/**
	 * Returns the raw stored value, in Kelvin, with no unit conversion; stringify and
	 * uploadWeatherData send this value.
	 */
	public double getCurrentTemperature() {
		return main.getTemperatureKelvin();
	}

	/**
	 * Retrieve current temperature, in Celsius if metric, otherwise in Fahrenheit
	 */
	public double getCurrentTemperature(boolean metric) {
		// Kelvin to Celsius, then to Fahrenheit when not metric: 293.15 K gives 20.0 °C, and 9 *
		// 20 / 5 + 32 gives 68 °F.
		double temperature = main.getTemperatureKelvin() - 273.15;
		if (!metric) {
			temperature = 9 * temperature / 5 + 32;
		}

		return temperature;
	}

	

	public String getIconId() {
		return weather[0].icon;
	}
	public int getIconRes(Context c) {
		return WeatherIconMapper.getIconRes(c, getIconId());
	}

	public String getIconUrl() {
		return weather[0].icon.startsWith("http://")?weather[0].icon
				:"http://openweathermap.org/img/w/" + weather[0].icon + ".png";
	}

	/**
	 * Decodes the icon resource once and keeps it in the first weather entry, so later calls
	 * return the same Bitmap; returns null when there are no weather entries. If decoding yields
	 * null, nothing is kept and the next call decodes again.
	 */
	public Bitmap getWeatherBitmapIcon(Context c) {
		Bitmap b;
		if (weather != null && weather.length != 0) {
			if (weather[0].mIconBitmap != null) {
				b = weather[0].mIconBitmap;
			} else {
				int iconRes = getIconRes(c);
				b = BitmapFactory.decodeResource(c.getResources(), iconRes);
				weather[0].mIconBitmap = b;
			}
		} else {
			b = null;
		}
		return b;
	}

	public Date getDate() {
		return mDate;
	}

	public String getDescription() {
		return weather[0].description;
	}

	public void uploadWeatherData(Context c, Double lat, Double lng) {
		Intent i = new Intent();
		i.setAction("com.velrator.triptracker.APP_WEATHER_UPDATE_UPLOAD");
		// Sends the Kelvin value, not the unit the user picked for display.
		i.putExtra("temp", this.getCurrentTemperature());
		i.putExtra("iconid", this.getIconId());
		i.putExtra("description", this.getDescription());
		i.putExtra("lat", lat);
		i.putExtra("lng", lng);
		c.sendBroadcast(i);
	}

	/**
	 * Writes the three fields the String constructor reads back, so new WeatherData(stringify())
	 * restores description, icon and temperature but not coordinates or date.
	 */
	public String stringify() {
		ServerWeatherData swd = new ServerWeatherData();
		swd.description = this.getDescription();
		swd.iconid = this.getIconId();
		swd.temp = this.getCurrentTemperature();
		return JsonHelper.toJson(swd);
	}

	public String getFormatedTemperature(Context c) {
		DecimalFormat df = new DecimalFormat("#.#");
		// The cast requires the application object behind the given context to be a TripTrackApp.
		TripTrackApp app = (TripTrackApp) c.getApplicationContext();
		int res;
		boolean metric;
		if (app.getUserSettings().getTempUnit()
				.equals(UserSettings.TempUnit.C)) {
			res = R.string.triptrack_weather_temp_celcius;
			metric = true;
		} else {
			res = R.string.triptrack_weather_temp_fahrenheit;
			metric = false;
		}

		// Stays "?" when reading or formatting the temperature throws, for example when main was
		// never set.
		String tempValue = "?";
		try {
			// The #.# pattern keeps at most one decimal: 294.15 K shows as "21" in Celsius and
			// "69.8" in Fahrenheit.
			tempValue = df.format(getCurrentTemperature(metric));
		} catch (Exception e) {

		}

		return c.getString(res, tempValue);
	}
}
