/*
 * Converts between dates and text using three shared static formats: full timestamps, plain days,
 * and a Chinese year-month-day form used for weather display.
 */
package com.zentezo.android.heliar.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static DateFormat weatherUIDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static DateFormat weatherUIChineseDateFormat = new SimpleDateFormat("yyyy年M月d日");
	
	/**
	 * 将日期字符串转换成日期
	 *
	 * @param dateStr
	 * @return
	 */
	public static Date parseStringToDate(String dateStr) {
		Date date;
		try {
			date = dateFormat.parse(dateStr);
		} catch (ParseException e) {
			// Text that does not match yyyy-MM-dd HH:mm:ss yields the current time instead of an
			// error, so callers cannot tell a bad value from now.
			date = new Date();
		}

		return date;
	}

	/**
	 * 将日期转换成日期字符串
	 * 
	 * @param date
	 * @return
	 */
	public static String parseDateToText(Date date) {
		return dateFormat.format(date);
	}

    /**
     * 获取 yyyy年M月d日 格式的日期
     * @param weatherForecastDay
     * @return
     */
    public static String getWeatherUIDate(String weatherForecastDay) {

        try {
            Date date = weatherUIDateFormat.parse(weatherForecastDay);
            weatherForecastDay = weatherUIChineseDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Converts yyyy-MM-dd into the Chinese form without leading zeros, so month 05 becomes 5;
        // on a parse failure the input string is returned unchanged.
        return weatherForecastDay;
    }

}
