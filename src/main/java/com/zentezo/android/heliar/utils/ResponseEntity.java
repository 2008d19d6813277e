/*
 * Plain holder for a response's headers, body text and status code; toString shows only status and
 * body.
 */
package com.zentezo.android.heliar.utils;

import org.apache.http.Header;

public class ResponseEntity {
	public Header[] headers;
	public String responseContent;
	public int responseStatusCode;

	@Override
	public String toString() {
		return super.toString() + "[responseStatusCode:" + responseStatusCode + "; responseContent:"
				+ responseContent + "]";
	}
}
