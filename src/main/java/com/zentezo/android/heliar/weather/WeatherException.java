/*
 * Unchecked exception for the weather code, so callers need not declare it. All four constructors
 * pass straight to RuntimeException.
 */
package com.zentezo.android.heliar.weather;

public class WeatherException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WeatherException() {
		super();
	}

	public WeatherException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public WeatherException(String detailMessage) {
		super(detailMessage);
	}

	public WeatherException(Throwable throwable) {
		super(throwable);
	}
}
