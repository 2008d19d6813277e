/*
 * Declares the one callback that screens implement to refresh their UI and their data.
 */
package com.zentezo.android.heliar.activities.service;

public interface DataActivity {
	
	/**
	 * 刷新UI
	 */
	public void refreshUIAndData();
}
