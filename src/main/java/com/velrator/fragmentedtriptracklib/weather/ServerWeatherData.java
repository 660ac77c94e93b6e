/*
 * Weather reading with temperature, description and icon id, all exposed to Gson.
 */
package com.velrator.fragmentedtriptracklib.weather;

import com.google.gson.annotations.Expose;

public class ServerWeatherData {
	
	@Expose
	public double temp;
	
	@Expose
	public String description;
	
	@Expose
	public String iconid;

}
