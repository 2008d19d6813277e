/*
 * Holds one region's number, name, province number, province object and forecasts.
 * addWeatherForecast puts each forecast by its date string into a LinkedHashMap, so iteration
 * follows the order of insertion. A second forecast for the same date replaces the first and keeps
 * the first one's place.
 */
package com.zentezo.android.heliar.weather;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One region of a province, with its forecasts keyed by date in file order.
 */
public class WeatherCity {
	private String regionNumber;
	private String regionName;
	private String provinceNumber;
	/**
	 * Set apart from provinceNumber. Nothing here ties the two together.
	 */
	private WeatherProvince weatherProvince;
	private Map<String, WeatherForecast> weatherForecasts = new LinkedHashMap<String, WeatherForecast>();

	public String getRegionNumber() {
		return regionNumber;
	}

	public void setRegionNumber(String regionNumber) {
		this.regionNumber = regionNumber;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public String getProvinceNumber() {
		return provinceNumber;
	}

	public void setProvinceNumber(String provinceNumber) {
		this.provinceNumber = provinceNumber;
	}

	public WeatherProvince getWeatherProvince() {
		return weatherProvince;
	}

	public void setWeatherProvince(WeatherProvince weatherProvince) {
		this.weatherProvince = weatherProvince;
	}

	public void addWeatherForecast(String date, WeatherForecast forecast) {
		weatherForecasts.put(date, forecast);
	}

	public Map<String, WeatherForecast> getWeatherForecasts() {
		return weatherForecasts;
	}
}
