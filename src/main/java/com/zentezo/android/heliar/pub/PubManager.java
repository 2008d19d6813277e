/*
 * Exposes a single process-wide facade over the pub services. Every call is forwarded to
 * ColumnService, PubCache, PubService, SyncService or PubStorageManager, each looked up from the
 * ServiceManager singleton on every call rather than held in a field. Most methods are
 * synchronized on the one PubManager instance, so syncing, deleting, flag changes and cache
 * reloads from different threads run one at a time. Column queries, getUnreadedPubCount,
 * getPubById and getFullPubById skip that lock. Obtain the instance through getInstance, since the
 * constructor is private.
 */
package com.zentezo.android.heliar.pub;

import android.os.Handler;

import com.zentezo.android.heliar.pub.config.PubConfigColumn;
import com.zentezo.android.heliar.pub.storage.PubStorageManager;
import com.zentezo.android.heliar.pub.vo.ContentNode;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.raw.mms.MMS;

import java.util.List;
import java.util.Map;

public class PubManager {

	public synchronized PubStorageManager getPubStorageManager() {
		return ServiceManager.getInstance().getPubStorageManager();
	}

	public synchronized PubCache getPubCache() {
		return ServiceManager.getInstance().getPubCache();
	}

	public synchronized ColumnService getColumnService() {
		return ServiceManager.getInstance().getColumnService();
	}

	public synchronized PubService getPubService() {
		return ServiceManager.getInstance().getPubService();
	}

	public synchronized SyncService getSyncService() {
		return ServiceManager.getInstance().getSyncService();
	}

	/**
	 * Created lazily by getInstance and kept in this static field from then on.
	 */
	private static PubManager instance = null;

	public List<PubConfigColumn> getPubConfigColumns() {
		return getColumnService().getPubConfigColumns();
	}

	public List<String> getPubConfigColumnTitles() {
		return getColumnService().getPubConfigColumnTitles();
	}

	public List<ContentNode> getContentNodesByColumn(long pubConfigColumnId) {
		return getColumnService().getContentNodesById(pubConfigColumnId);
	}

	public List<ContentNode> getContentNodesByColumn(long pubConfigColumnId, int start, int offset) {
		return getColumnService().getContentNodesById(pubConfigColumnId, start, offset);
	}

	public int getContentNodeCountByColumn(long pubConfigColumnId) {
		return getColumnService().getContentNodeCountByColumn(pubConfigColumnId);
	}

	/**
	 * Returns the cache's live category index, not a copy, so its contents change when the cache
	 * is cleared, reloaded or a pub is removed.
	 */
	public synchronized Map<Integer, List<Long>> getPubsWithCategory() {
		return getPubCache().getPubCategoryIndex();
	}

	/**
	 * 从数据库中读取MMS并转换成内存中PUB对象
	 */
	public synchronized List<MMS> syncMMStoPubsOnStartup(Handler handler, int foregroundSyncCount) throws SDCardNotAvailableException {
		// The handler and foreground sync count are passed through unchanged to SyncService.
		return getSyncService().syncMMStoPubsOnStartup(handler, foregroundSyncCount);
	}

	/**
	 * 从数据库中读取MMS并转换成内存中PUB对象
	 */
	public synchronized List<MMS> syncMMStoPubs(Handler handler) throws SDCardNotAvailableException {
		return getSyncService().syncMMStoPubs(handler);
	}

	/**
	 * 删除Pub对象
	 * 
	 * @param pubs
	 */
	public synchronized void batchDeletePub(List<Pub> pubs, boolean isSyncRawData, boolean forceDelete) {
		// Both flags are forwarded as given; what they control is decided in PubService.
		getPubService().batchDeletePub(pubs, isSyncRawData, forceDelete);
	}

	/**
	 * 删除Pub对象
	 * 
	 * @param pub
	 */
	public synchronized void deletePub(Pub pub, boolean isSyncRawData, boolean forceDelete) {
		getPubService().deletePub(pub, isSyncRawData, forceDelete);
	}

	/**
	 * 删除Pub对象(不锁定短彩信接收器)
	 * 
	 * @param pub
	 */
	public synchronized void deleteWithoutLockReceiver(Pub pub, boolean isSyncRawData, boolean forceDelete) {
		getPubService().deleteWithoutLockReceiver(pub, isSyncRawData, forceDelete);
	}

	/**
	 * 设置Pub的已读/未读标记
	 * 
	 * @param pub
	 *            需要被设置的Pub
	 * @param readFlag
	 *            是否已读
	 */
	public synchronized void setPubReadFlag(Pub pub, boolean readFlag) {
		getPubService().setPubReadFlag(pub, readFlag);
	}

	/**
	 * 设置PUB的上锁状态
	 * 
	 * @param pub
	 */
	public synchronized void setPubLockFlag(Pub pub, boolean lockFlag) {
		getPubService().setPubLockFlag(pub, lockFlag);
	}

	public int getUnreadedPubCount() {
		// Read from storage, not from the unread counts that PubCache adds up per category during
		// reload.
		return getPubStorageManager().getUnreadPubCount();
	}

	public synchronized void loadLocalStorePubs() {
		getSyncService().loadLocalStorePubs();
	}

	/**
	 * 清空缓存数据并重新读取缓存
	 * 
	 */
	public synchronized void reloadCache() {
		getPubCache().reload();
	}

	/**
	 * 清空缓存数据
	 * 
	 */
	public synchronized void clearCache() {
		getPubCache().clear();
	}

	/**
	 * 删除缓存中的备忘录对象
	 * 
	 * @param pub
	 */
	public synchronized void removePubFromCache(Pub pub) {
		getPubCache().removePub(pub);
	}

	/**
	 * 取得备忘录的List
	 * 
	 * @return
	 */
	public synchronized List<Pub> getPubs() {
		return getPubCache().getPubList();
	}

	/**
	 * 根据备忘录id查找缓存中的对象
	 * 
	 * @param id
	 * @return 如果id不存在则返回null
	 */
	public Pub getPubById(Long id) {
		// Looks only in the cache, so a pub not loaded by the last reload yields null;
		// getFullPubById goes through PubService instead.
		return getPubCache().getPub(id);
	}

	/**
	 * 根据备忘录id取得完整的备忘录对象
	 * 
	 * @param id
	 * @return
	 */
	public Pub getFullPubById(Long id) {
		return getPubService().getFullPubById(id);
	}

	private PubManager() {

	}

	public synchronized static PubManager getInstance() {
		// The synchronized static method locks the class, so concurrent first calls still create
		// only one instance.
		if (null == instance) {
			instance = new PubManager();
		}
		return instance;
	}
}
