package com.zentezo.android.heliar.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.pub.PubManager;

/**
 * Configuration util.
 * 
 *
 */
public class HeliarUtils {
	/**
	 * Heliar version key which was read from config properties file. property
	 * key was "heliar.version"
	 */
	public static String CONFIG_HELIAR_VERSION = "heliar.version";

	/**
	 * Heliar app version key which was read from config properties file. property
	 * key was "heliar.app.version"
	 */
	public static String CONFIG_HELIAR_APP_VERSION = "heliar.app.version";
	
	/**
	 * Heliar channel key which was read from config properties file.
	 */
	public static String CONFIG_HELIAR_CHANNEL = "heliar.channel";
	
	/**
	 * Local DB version key which was read from config properties file. 
	 */
	public static String CONFIG_HELIAR_LOCALDB_VERSION = "heliar.localdb.version";
	
	/**
	 * Get publisher phone number.
	 * 
	 * @return
	 */
	public static String getPhoneNumber(Context context) {
		String phoneNumber = null;
		
		try {
			phoneNumber = Preferences.getInstance(context).getPhoneNumber();
			// A stored number shorter than 11 characters is treated as missing and replaced from
			// the first pub's authorize value.
			if (phoneNumber == null || phoneNumber.length() < 11){
				if (PubManager.getInstance().getPubs().size()>0){
					phoneNumber = PubManager.getInstance().getPubs().get(0).getAuthorize();
					// Only the last 11 characters are kept; for example "+8613800000000" becomes
					// "13800000000". The result is written back so later calls use the stored
					// value.
					if(phoneNumber.length() > 11) {
						phoneNumber = phoneNumber.substring(phoneNumber.length() - 11);
					}
					Preferences.getInstance(context).setPhoneNumber(phoneNumber);
				}
			}
		} catch (Exception e) {
			Log.e("Heliar-Log", e.getMessage(), e);
			// Any failure, including a null authorize value, makes this return null.
			phoneNumber = null;
		}
		
		return phoneNumber;
	}
	
	public static String getChannel() {
		return Configuration.getInstance().getConfiguration(CONFIG_HELIAR_CHANNEL);
	}

	public static String getVersion() {
		return Configuration.getInstance().getConfiguration(CONFIG_HELIAR_VERSION);
	}
	
	public static String getAppVersion() {
		return Configuration.getInstance().getConfiguration(CONFIG_HELIAR_APP_VERSION);
	}

	public static String getUserAgent() {
		return "";
	}

	public static String getDeviceModel() {
		return Build.BRAND + " " + Build.MODEL;
	}
	
	public static int getLocalDBVersion() {
		String localDBVersion = Configuration.getInstance().getConfiguration(CONFIG_HELIAR_LOCALDB_VERSION);
		// A missing or non-numeric config value throws NumberFormatException.
		return Integer.valueOf(localDBVersion);
	}
}
