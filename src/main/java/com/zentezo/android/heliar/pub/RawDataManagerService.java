/*
 * Keeps raw data managers in a map keyed by name; the constructor registers a single
 * MMSDataManager under RAW_DATA_MANAGER_MMS, and getMMSDataManager fetches it by that key and
 * casts it.
 */
package com.zentezo.android.heliar.pub;

import com.zentezo.android.heliar.raw.Raw;
import com.zentezo.android.heliar.raw.RawDataManager;
import com.zentezo.android.heliar.raw.mms.MMS;
import com.zentezo.android.heliar.raw.mms.MMSDataManager;

import java.util.HashMap;
import java.util.Map;

public class RawDataManagerService {

	public static final String RAW_DATA_MANAGER_MMS = "mmsRawDataManager";
	private Map<String, RawDataManager<? extends Raw>> rawDataManagers = new HashMap<String, RawDataManager<? extends Raw>>();

	public RawDataManagerService() {
		loadRawDataManager();
	}

	public RawDataManager<MMS> getMMSDataManager() {

		// The unchecked cast holds because only an MMSDataManager is put under this key.
		return (RawDataManager<MMS>) this.getRawDataManager(RAW_DATA_MANAGER_MMS);
	}

	private RawDataManager<?> getRawDataManager(String name) {

		return rawDataManagers.get(name);
	}

	/**
	 * Calling this again replaces the manager with a new instance.
	 */
	public void loadRawDataManager() {
		rawDataManagers.put(RAW_DATA_MANAGER_MMS, new MMSDataManager());
	}
}
