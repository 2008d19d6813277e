/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters; any failure
 * is logged and yields null.
 */
package com.zentezo.android.heliar.utils;

import android.util.Log;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

/**
 * <p>Crypt.java</p>
 * <p>
 * 加密工具类 
 * </p>
 *
 */
public class Crypt {
	public static String getMD5Str(String str) {
		MessageDigest messageDigest = null;
		String ret = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");

			// Bytes come from the platform default charset, so non-ASCII input can hash
			// differently where that charset differs.
			messageDigest.update(str.getBytes(), 0, str.getBytes().length);
			// Hex.encodeHex returns char[], so convert it to String
			ret = new String(Hex.encodeHex(messageDigest.digest()));

		} catch (Exception e) {
			Log.e("Heliar-Log", e.getMessage(), e);
		}

		return ret;
	}
}
