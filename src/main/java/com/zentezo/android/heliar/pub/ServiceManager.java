/*
 * Builds and wires the app's service objects lazily behind one process-wide instance. Each getter
 * creates its object on first call and injects dependencies by calling the other getters, so the
 * first getSyncService call builds, in turn, the raw data managers, the SQLite storage manager,
 * the cache (which reloads from storage) and the PubService. Later calls return the same objects,
 * so PubService, SyncService and ColumnService share one storage manager, and the first two share
 * one PubCache.
 */
package com.zentezo.android.heliar.pub;

import com.zentezo.android.heliar.pub.storage.FileStorageService;
import com.zentezo.android.heliar.pub.storage.PubStorageManager;
import com.zentezo.android.heliar.pub.storage.SDCardFileStorageService;
import com.zentezo.android.heliar.pub.storage.SQLitePubStorageManager;
import com.zentezo.android.heliar.utils.ContextFactory;

public class ServiceManager {

	private static ServiceManager instance = null;

	private SyncService syncService = null;

	private ColumnService columnService = null;

	private PubService pubService = null;

	private PubCache pubCache = null;

	private FileStorageService fileStorageService = null;

	private RawDataManagerService rawDataManagerService = null;

	private PubStorageManager pubStorageManager = null;

	private ServiceManager() {

	}

	/**
	 * Getters are synchronized on this instance and the lock is reentrant, so the nested getter
	 * calls made while wiring do not block.
	 */
	public synchronized SyncService getSyncService() {
		if (syncService == null) {
			syncService = new SyncService();
			syncService.setManager(getRawDataManagerService().getMMSDataManager());
			syncService.setPubCache(getPubCache());
			syncService.setPubService(getPubService());
		}
		return syncService;
	}

	public synchronized ColumnService getColumnService() {
		if (columnService == null) {
			columnService = new ColumnService();
			columnService.setStorageManager(getPubStorageManager());

		}
		return columnService;
	}

	public synchronized PubService getPubService() {
		if (pubService == null) {
			pubService = new PubService();
			pubService.setPubCache(getPubCache());
			pubService.setPubStorageManager(getPubStorageManager());
			pubService.setRawDataManager(getRawDataManagerService().getMMSDataManager());
		}
		return pubService;
	}

	public synchronized PubCache getPubCache() {
		if (pubCache == null) {
			pubCache = new PubCache();
			pubCache.setPubStorageManager(getPubStorageManager());
			// Storage must be set before reload, which fills the cache once at creation; later
			// calls do not reload.
			pubCache.reload();
			
		}
		return pubCache;
	}

	public synchronized FileStorageService getFileStorageService() {
		if (fileStorageService == null) {
			// Not used by PubService, which makes its own SDCardFileStorageService on each call.
			fileStorageService = new SDCardFileStorageService();
		}
		return fileStorageService;
	}

	public synchronized RawDataManagerService getRawDataManagerService() {
		if (rawDataManagerService == null) {
			rawDataManagerService = new RawDataManagerService();
		}
		return rawDataManagerService;
	}

	public synchronized PubStorageManager getPubStorageManager() {
		if (pubStorageManager == null) {
			// Uses ContextFactory.getInstance(), so the application context must be available
			// before the first call.
			pubStorageManager = new SQLitePubStorageManager(ContextFactory.getInstance());
		}
		return pubStorageManager;
	}

	/**
	 * Static synchronized, so it locks on the class, not on the instance the getters lock.
	 */
	public static synchronized ServiceManager getInstance() {

		if (instance == null) {
			instance = new ServiceManager();
		}
		return instance;
	}

}
