package com.zentezo.android.heliar.pub.storage;

import android.database.Cursor;

/**
 * map result to object
 *
 */
public interface ObjectMapper<T> {
	
	/**
	 * Called once per cursor row; it reads the current row and must not move the cursor.
	 */
	public T map(Cursor c);
}
