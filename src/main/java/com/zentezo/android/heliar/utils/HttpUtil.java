/*
 * Empty class with no fields or methods to call.
 */
package com.zentezo.android.heliar.utils;

public class HttpUtil {
}
