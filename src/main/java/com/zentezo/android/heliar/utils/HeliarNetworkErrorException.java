/*
 * Checked exception for network failures, whose constructors pass a message, a cause or both
 * straight to Exception.
 */
package com.zentezo.android.heliar.utils;

public class HeliarNetworkErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public HeliarNetworkErrorException() {
		super();
	}

	public HeliarNetworkErrorException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public HeliarNetworkErrorException(String detailMessage) {
		super(detailMessage);
	}

	public HeliarNetworkErrorException(Throwable throwable) {
		super(throwable);
	}

}
