package com.zentezo.android.heliar.pub;

import android.os.Handler;
import android.util.Log;

import com.zentezo.android.heliar.Heliar;
import com.zentezo.android.heliar.HeliarApp;
import com.zentezo.android.heliar.activities.service.HeliarService;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.raw.RawDataManager;
import com.zentezo.android.heliar.raw.mms.MMS;
import com.zentezo.android.heliar.utils.ContextFactory;
import com.zentezo.android.heliar.utils.HandlerMessageUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * 公众账号同步服务
 * 
 *  负责完成MMS公众账号同步的工作
 * 
 */
public class SyncService {
	/**
	 * 进度条用途：新MMS的数量
	 */
	public static final String BUNLD_DATA_NEWBIE_MMS_COUNT = "BUNLD_DATA_NEWBIE_MMS_COUNT";
	/**
	 * 进度条用途：当前处理的MMS数量 
	 */
	public static final String BUNLD_DATA_CURRENT_HANDLE_COUNT = "BUNLD_DATA_CURRENT_HANDLE_COUNT";
	/**
	 * 进度条用途：同步步骤
	 */
	public static final String SYN_STEP = "SYN_STEP";

	
    public static final int HANDLER_MESSAGE_LOAD_LOCAL_PUB = 1;
	public static final int HANDLER_MESSAGE_GET_NEWBIE_MMS = 2;
	public static final int HANDLER_MESSAGE_STORE_PUB = 4;
	public static final int HANDLER_MESSAGE_SYN_COMPTETE = 6;
	public static final int HANDLER_MESSAGE_SDCARD_NOT_AVAILABLE = 10;

	/*
	 * 在同步前台MMS的服务期间，如果没有数据的状态，延迟2秒隐藏同步进度条
	 * */
	public static final long NO_SYNC_OPERATION_DELAY_TIME = 2000;
	
	private boolean isStartUp = false;

	private PubCache pubCache;

	private PubService pubService;

	private RawDataManager<MMS> manager;

	private Thread mSyncThread;

	/**
	 * 重新加载本地公众账号缓存
	 */
	public void loadLocalStorePubs() {
		// Locks on the cache, so reloads from the sync threads run one at a time. This throws if
		// setPubCache was never called.
		synchronized (pubCache) {
			Log.d("Heliar-Log", "reload cache");
			pubCache.reload();
		}
	}

	/*
	 * 没有新MMS时，需要延迟2秒，用于控制进度条
	 * */
	public void delayedDispear(int newbieMMSSize) {
		// The delay applies only when nothing is new, so the progress view stays visible for at
		// least 2 seconds. An interrupt cuts the delay short and is only logged.
		if (newbieMMSSize == 0) {
			try {
				Thread.sleep(NO_SYNC_OPERATION_DELAY_TIME);
			} catch (InterruptedException e) {
				Log.e("Heliar-Log", e.getMessage(), e);
			}
		}
	}

	/*为此方法参数为新MMS的数量
	 * 如果ＳＤ卡不可用，或新MMS的大小大于ＳＤ卡的可用容量，抛出ＳＤ卡不可用
	 * */
	public void checkSDCardAvailable(int newMMSCount)
			throws SDCardNotAvailableException {
		if (!ServiceManager.getInstance().getFileStorageService()
				.isExternalStorageAvailable()) {
			throw new SDCardNotAvailableException();
		}
		long sdCardAvailableSpace = ServiceManager.getInstance()
				.getFileStorageService().getSDCardAvailableSpace();
		long needSpace = ServiceManager.getInstance().getFileStorageService()
				.calculateMMSSize(newMMSCount);
		// Throws when free space is smaller than the estimate for all new MMS. Equal values pass.
		if (sdCardAvailableSpace < needSpace) {
			throw new SDCardNotAvailableException();
		}
	}

	/**
	 * 四个步骤：
	 * 1.从本地库中读取公众账号 
	 * 2.从ＭＭＳ中获取新ＭＭＳ 
	 * 3.如果ＳＤ卡不可用，抛出不可用异常，终止服务
	 * 4.将ＭＭＳ保存为公共账号
	 * 
	 * @return 新的ＭＭＳ列表
	 * @throws SDCardNotAvailableException
	 */
	public synchronized List<MMS> syncMMStoPubs(Handler handler)
			throws SDCardNotAvailableException {
		// Marks a foreground sync, so the step messages for loading and fetching are skipped and
		// each batch of six saves sends MESSAGE_STEP.
		isStartUp = false;

		reloadLocalData(handler);

		List<MMS> newbieMMS = getNewbieMMS(handler);

		// This runs before markUpdateTime, so when storage is missing or too small the last update
		// time stays unchanged and the same MMS are fetched again next time.
		checkSDCardAvailable(newbieMMS.size());

		// Saving happens on a background thread, so the reload below can run before any of these
		// MMS have been stored. saveNewbieMMS marks the update time only when it starts that thread.
		saveNewbieMMS(handler, newbieMMS);

		reloadLocalDataIfNewcoming(newbieMMS);

		return newbieMMS;
	}

	public synchronized List<MMS> syncMMStoPubsOnStartup(Handler handler,
			int foregroundSyncCount) throws SDCardNotAvailableException {
		isStartUp = true;

		reloadLocalData(handler);

		List<MMS> newbieMMS = getNewbieMMS(handler);

		checkSDCardAvailable(newbieMMS.size());

		markUpdateTime(newbieMMS);

		// if there is no data, delay 2 seconds to dispear progress layout
		delayedDispear(newbieMMS.size());

		// Only the first foregroundSyncCount MMS are stored on this thread. With 10 new MMS and a
		// count of 3, items 1 to 3 are saved here and 4 to 10 are returned.
		List<MMS> unHandleMMS = handlePartNewbieMMS(handler,
				foregroundSyncCount, newbieMMS);

		// SYN_COMPTETE is sent after the foreground part, not after everything, so the progress
		// view can close while the rest is still being stored.
		firstSyncComplete(handler);

		reloadLocalDataIfNewcoming(newbieMMS);

		saveUnhandleMMS(unHandleMMS);

		return newbieMMS;
	}

	private void saveUnhandleMMS(List<MMS> unHandleMMS) {
		HandleMMSThread handleMMSThread = new HandleMMSThread();
		handleMMSThread.setUnHandleMMS(unHandleMMS);
		// These app-wide flags act as a lock between the two worker threads. If either is set, the
		// remaining MMS are not stored in this run: the update time goes back to the oldest of them,
		// the last in the list, so the next sync fetches them again (the stored ones are known by
		// their keys).
		boolean isRunning = HeliarApp.isSyncRunning
				|| HeliarApp.isStartUpRunning;
		if (!isRunning) {
			HeliarApp.isStartUpRunning = true;
			handleMMSThread.start();
		} else if (!unHandleMMS.isEmpty()) {
			Preferences.getInstance(ContextFactory.getInstance()).setLastUpdateTime(
					unHandleMMS.get(unHandleMMS.size() - 1).getDate().getTime() / 1000);
		}
	}

	private List<MMS> handlePartNewbieMMS(Handler handler,
			int foregroundSyncCount, List<MMS> newbieMMS) {
		// Starts at 1 so the progress message reports a one-based position.
		int handleCount = 1;
		List<MMS> unhandleMMSList = new LinkedList<MMS>();
		for (MMS mms : newbieMMS) {
			if (handleCount <= foregroundSyncCount) {
				saveMMStoPub(handler, newbieMMS, handleCount, mms);
				handleCount += 1;
			} else {
				unhandleMMSList.add(mms);
			}
		}
		return unhandleMMSList;
	}

	private void reloadLocalDataIfNewcoming(List<MMS> newbieMMS) {
		if (newbieMMS.size() > 0) {
			loadLocalStorePubs();
		}
	}

	private void saveNewbieMMS(final Handler handler,
			final List<MMS> newbieMMS) {
		mSyncThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// handleCount counts only stored MMS, since skipped titles do not advance it. i
				// counts stores since the last refresh.
				int handleCount = 1;
				int i = 0;
				for (MMS mms : newbieMMS) {
					Heliar.isLoadMMSFromMMSDB = true;
					// MMS whose subject is in delPubTitles are skipped entirely and are not
					// reported to the progress handler.
					boolean isDelTitle = HeliarApp.delPubTitles.contains(mms
							.getSubject());
					if (!isDelTitle) {
						saveMMStoPub(handler, newbieMMS, handleCount, mms);
						++i;
						// Refreshes after every sixth store (i goes 1 to 6), which keeps reloads
						// and broadcasts fewer than the number of messages.
						if (i > 5) {
							loadLocalStorePubs();
							UIService.refreshUIList();
							if(!isStartUp){
								sendMessage(handler, new String[]{HeliarService.SINGLE_HANDLE_KEY_MESSAGE_STEP},
										new Object[]{HeliarService.SINGLE_HANDLE_STEP_SYNC_RAW_DATA});
							}
							i = 0;
						}
						handleCount += 1;
					}
				}
				Heliar.isLoadMMSFromMMSDB = false;
				// This clears the flag set when this thread is started below, and it is only
				// reached when the loop finishes without throwing.
				HeliarApp.isSyncRunning = false;
				firstSyncComplete(handler);
			}
		});
		// The thread is created every time, but it only starts when no other sync is running.
		// Otherwise these MMS are not stored in this run, and the update time stays where it was,
		// so the next sync fetches them again.
		boolean isRunning = HeliarApp.isSyncRunning
				|| HeliarApp.isStartUpRunning;
		if (!isRunning) {
			// Records the date of element 0 in whole seconds. For example, 1700000000123 ms is
			// stored as 1700000000.
			markUpdateTime(newbieMMS);
			HeliarApp.isSyncRunning = true;
			mSyncThread.start();
		}
	}

	private void firstSyncComplete(Handler handler) {
		if (isStartUp) {
			sendMessage(handler, new String[] { SYN_STEP },
					new Object[] { HANDLER_MESSAGE_SYN_COMPTETE });
		} else {
			loadLocalStorePubs();
			sendMessage(handler, new String[]{HeliarService.SINGLE_HANDLE_KEY_MESSAGE_STEP},
					new Object[]{HeliarService.SINGLE_HANDLE_STEP_SYNC_RAW_DATA});
		}
	}

	private MMS saveMMStoPub(Handler handler, List<MMS> newbieMMS,
			int handleCount, MMS mms) {
		sendMessage(handler, new String[] { SYN_STEP,
				BUNLD_DATA_NEWBIE_MMS_COUNT, BUNLD_DATA_CURRENT_HANDLE_COUNT },
				new Object[] { HANDLER_MESSAGE_STORE_PUB, newbieMMS.size(),
						handleCount });
		// Loads the full MMS again by its id instead of using the list element, and only that
		// reloaded object is stored.
		MMS fullMMS = manager.get(String.valueOf(mms.getId()));
		pubService.storeMMSToPub(fullMMS);
		return fullMMS;
	}

	private void markUpdateTime(List<MMS> newbieMMS) {
		if (newbieMMS.size() > 0) {
			// Takes the first element as the newest, so the list is expected to be ordered newest
			// first.
			MMS lastMMS = newbieMMS.get(0);
			Preferences
					.getInstance(ContextFactory.getInstance())
					.setLastUpdateTime(lastMMS.getDate().getTime() / 1000);
		}
	}

	private List<MMS> getNewbieMMS(Handler handler) {
		if (isStartUp) {
			sendMessage(handler, new String[] { SYN_STEP },
					new Object[] { HANDLER_MESSAGE_GET_NEWBIE_MMS });
		}
		List<MMS> newbieMMS = pubService.getNewbieMMS();
		return newbieMMS;
	}

	private void reloadLocalData(Handler handler) {
		if (isStartUp) {
			sendMessage(handler, new String[] { SYN_STEP },
					new Object[] { HANDLER_MESSAGE_LOAD_LOCAL_PUB });
		}
		loadLocalStorePubs();
	}

	public void sendMessage(Handler handler, String[] keys, Object[] values) {
		HandlerMessageUtils.sendMessage(handler, keys, values);
	}

	public PubCache getPubCache() {
		return pubCache;
	}

	public void setPubCache(PubCache pubCache) {
		this.pubCache = pubCache;
	}

	public PubService getPubService() {
		return pubService;
	}

	public void setPubService(PubService pubService) {
		this.pubService = pubService;
	}

	public RawDataManager<MMS> getManager() {
		return manager;
	}

	public void setManager(RawDataManager<MMS> manager) {
		this.manager = manager;
	}

	class HandleMMSThread extends Thread {
		private List<MMS> unHandleMMS;

		@Override
		public void run() {
			int i = 0;
			for (MMS mms : unHandleMMS) {
				Heliar.isLoadMMSFromMMSDB = true;
				MMS fullMMS = manager.get(String.valueOf(mms.getId()));
				pubService.storeMMSToPub(fullMMS);
				++i;
				if (i > 5) {
					reloadDataAndRefreshUI();
					i = 0;
				}
			}
			// A final reload covers the 0 to 5 stores left after the last batch of six.
			reloadDataAndRefreshUI();
			Heliar.isLoadMMSFromMMSDB = false;
			// This clears the flag set in saveUnhandleMMS, but only when every store completes
			// without throwing.
			HeliarApp.isStartUpRunning = false;
		}

		private void reloadDataAndRefreshUI() {
			loadLocalStorePubs();
			UIService.refreshUIList();
		}

		public List<MMS> getUnHandleMMS() {
			return unHandleMMS;
		}

		public void setUnHandleMMS(List<MMS> unHandleMMS) {
			this.unHandleMMS = unHandleMMS;
		}
	}
}
