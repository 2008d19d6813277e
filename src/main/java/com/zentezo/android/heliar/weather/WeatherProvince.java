/*
 * Holds one province of the city catalogue: its number, its name, and its cities keyed by region
 * number in insertion order, as WeatherManager fills it while scanning cities.xml.
 */
package com.zentezo.android.heliar.weather;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeatherProvince {

	private String provinceNumber;
	private String provinceName;
	private Map<String, WeatherCity> cities;
	
	public WeatherProvince(){
		cities = new LinkedHashMap<String, WeatherCity>();
	}
	
	public String getProvinceNumber() {
		return provinceNumber;
	}
	public void setProvinceNumber(String provinceNumber) {
		this.provinceNumber = provinceNumber;
	}
	public String getProvinceName() {
		return provinceName;
	}
	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}
	
	/**
	 * A region number that is already present replaces the earlier city but keeps that city's
	 * original position in iteration order.
	 */
	public void addCity(WeatherCity weatherCity){
		cities.put(weatherCity.getRegionNumber(), weatherCity);
	}
	
	public WeatherCity getWeatherCity(String regionNumber){
		return cities.get(regionNumber);
	}

	@Override
	public String toString() {
		return "WeatherProvince [provinceNumber=" + provinceNumber
				+ ", provinceName=" + provinceName;
	}

	public Map<String, WeatherCity> getCities() {
		return cities;
	}
}
