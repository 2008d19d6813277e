package com.zentezo.android.heliar.weather;

import java.util.List;

public interface WeatherService {
	
	/**
	 * 获取所保存的多个城市
	 */
	List<WeatherCity> getWeatherCities();
	
	/**
	 * 同步天气预报数据
	 */
	void syncWeatherData();
	
	/**
	 * 获取某一个城市多天的预报
	 * @param cityId
	 * @return
	 */
	Weather getWeatherForcast(int cityId);
}
