/*
 * Holds one day's forecast as display strings plus an int icon type, each set through a setter.
 */
package com.zentezo.android.heliar.weather;

/**
 * One day's forecast: weather, its icon type, temperature and wind.
 */
public class WeatherForecast {
	private String date;
	private String weatherDescription;
	/**
	 * Defaults to 0 when never set, while the String fields default to null.
	 */
	private int imageType;
	private String temperatureDescription;
	private String windDescription;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getWeatherDescription() {
		return weatherDescription;
	}

	public void setWeatherDescription(String weatherDescription) {
		this.weatherDescription = weatherDescription;
	}

	public int getImageType() {
		return imageType;
	}

	public void setImageType(int imageType) {
		this.imageType = imageType;
	}

	public String getTemperatureDescription() {
		return temperatureDescription;
	}

	public void setTemperatureDescription(String temperatureDescription) {
		this.temperatureDescription = temperatureDescription;
	}

	public String getWindDescription() {
		return windDescription;
	}

	public void setWindDescription(String windDescription) {
		this.windDescription = windDescription;
	}
}
