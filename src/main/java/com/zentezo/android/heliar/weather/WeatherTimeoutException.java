/*
 * Marks a weather sync that failed through a connect or read timeout, so callers can handle it
 * apart from other WeatherException failures.
 */
package com.zentezo.android.heliar.weather;

public class WeatherTimeoutException extends WeatherException {

	private static final long serialVersionUID = 1L;

	public WeatherTimeoutException() {
		super();
	}

	public WeatherTimeoutException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public WeatherTimeoutException(String detailMessage) {
		super(detailMessage);
	}

	public WeatherTimeoutException(Throwable throwable) {
		super(throwable);
	}

}
