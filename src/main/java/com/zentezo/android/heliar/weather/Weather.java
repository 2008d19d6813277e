package com.zentezo.android.heliar.weather;

import java.util.ArrayList;
import java.util.List;

/**
 * The weather file: its date, update time and the cities it holds, in file order.
 */
public class Weather {
	private String date;
	private String updateTime;
	private List<WeatherCity> weatherCity = new ArrayList<WeatherCity>();

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public void addWeatherCity(WeatherCity city) {
		weatherCity.add(city);
	}

	public List<WeatherCity> getWeatherCity() {
		return weatherCity;
	}
}
