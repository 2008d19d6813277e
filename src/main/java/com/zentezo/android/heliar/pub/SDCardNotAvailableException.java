/*
 * A checked exception with no state or behaviour of its own, so only its type tells callers what
 * went wrong.
 */
package com.zentezo.android.heliar.pub;

public class SDCardNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;
	
}
