/*
 * Packs parallel key and value arrays into a Bundle and sends it as the data of a Message taken
 * from the given Handler, with loadDataToBundle storing each pair by its value type.
 */
package com.zentezo.android.heliar.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Handler message format utils
 * 
 *
 */
public class HandlerMessageUtils {
	/**
	 * Send a handler message
	 * @param handler
	 * @param key
	 * @param value
	 */
	public static void sendMessage(Handler handler, String[] key, Object[] value) {
		// Nothing is sent if the handler is null or the arrays differ in length, so value[i] in
		// loadDataToBundle stays in range.
		if (null != handler && (key.length == value.length)) {
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			loadDataToBundle(key, value, bundle);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	private static void loadDataToBundle(String[] key, Object[] value, Bundle bundle) {
		for (int i = 0; i < key.length; i++) {
			// Only Integer, String, Long and Boolean values are stored; any other type, null
			// included, is skipped, so the receiver finds no such key.
			if (value[i] instanceof Integer) {
				bundle.putInt(key[i], (Integer) value[i]);
			} else if (value[i] instanceof String) {
				bundle.putString(key[i], (String) value[i]);
			} else if (value[i] instanceof Long) {
				bundle.putLong(key[i], (Long) value[i]);
			} else if (value[i] instanceof Boolean) {
				bundle.putBoolean(key[i], (Boolean) value[i]);
			}
		}
	}
}
