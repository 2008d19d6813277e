package com.zentezo.android.heliar.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Application settings, read once from the properties file at the classpath root (the same way
 * PubConfig reads /pubConfig.xml), so that code with no Context can reach them.
 */
public class Configuration {

	private static final String CONFIG_FILE = "/config.properties";

	private static Configuration instance = null;

	private Properties properties = new Properties();

	private Configuration() {
		InputStream in = getClass().getResourceAsStream(CONFIG_FILE);
		try {
			properties.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (IOException e) {
			Log.e("Heliar-Log", e.getMessage(), e);
		}
	}

	public static synchronized Configuration getInstance() {
		if (instance == null) {
			instance = new Configuration();
		}
		return instance;
	}

	/**
	 * Returns the value stored under key, or null when the file has no such key.
	 */
	public String getConfiguration(String key) {
		return properties.getProperty(key);
	}

	public long getLongConfiguration(String key) {
		return Long.parseLong(getConfiguration(key).trim());
	}
}
