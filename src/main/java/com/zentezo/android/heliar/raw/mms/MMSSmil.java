/*
 * Declares an empty class with no fields or methods.
 */
package com.zentezo.android.heliar.raw.mms;

public class MMSSmil {

}
