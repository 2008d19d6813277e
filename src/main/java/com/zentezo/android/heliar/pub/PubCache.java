/*
 * Keeps an in-memory copy of all pubs read from PubStorageManager, indexed three ways: by id, by
 * key to id, and by category to a list of ids. reload clears everything and replaces the list with
 * the storage result. It then walks the list once to build each index and to add per-pub totals
 * and unread counts to the matching PubConfig category. removePub updates the list and all three
 * indexes together for a single pub, and the key and category indexes are handed out as live maps.
 */
package com.zentezo.android.heliar.pub;

import android.util.Log;

import com.zentezo.android.heliar.pub.config.PubConfig;
import com.zentezo.android.heliar.pub.config.PubConfigCategory;
import com.zentezo.android.heliar.pub.storage.PubStorageManager;
import com.zentezo.android.heliar.pub.vo.Pub;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 缓存
 * 
 * @class PubCache
 */
public class PubCache {
	private List<Pub> pubList = new LinkedList<Pub>();
	private Map<Long, Pub> pubIdMap = new LinkedHashMap<Long, Pub>();
	private Map<String, Long> pubKeyMap = new LinkedHashMap<String, Long>();
	/**
	 * Groups ids by category in load order; e.g. pubs 10, 11, 12 in categories 1, 2, 1 give
	 * {1=[10, 12], 2=[11]}.
	 */
	private Map<Integer, List<Long>> categoryMap = new LinkedHashMap<Integer, List<Long>>();
	private PubStorageManager pubStorageManager;

	/**
	 * 清空缓存数据并重新读取缓存
	 * 
	 */
	public synchronized void reload() {
		try {
			clear();
			loadPubListFromDatabase();
			createCache();
		} catch (RuntimeException e) {
			Log.e("Heliar-Log", e.getMessage(), e);
		}
	}

	/**
	 * 取得备忘录的List
	 * 
	 * @return
	 */
	public List<Pub> getPubList() {
		// Returns a snapshot copy, so callers can iterate it while the cache is cleared or
		// reloaded.
		return new CopyOnWriteArrayList<Pub>(pubList);
	}

	/**
	 * 取得一组备忘录索引
	 * 
	 * @return
	 */
	public synchronized Map<String, Long> getPubKeyIndex() {
		return pubKeyMap;
	}

	/**
	 * 取得备忘录目录索引
	 * 
	 * @return
	 */
	public synchronized Map<Integer, List<Long>> getPubCategoryIndex() {
		return categoryMap;
	}

	public synchronized void clear() {
		pubList.clear();
		pubIdMap.clear();
		pubKeyMap.clear();
		categoryMap.clear();
		// reload relies on this call coming before statsPubCategoryInfo increments the category
		// counts again.
		PubConfig.getInstance().categoryZeroCount();
	}

	/**
	 * 删除缓存中的备忘录对象
	 * 
	 * @param pub
	 */
	public synchronized void removePub(Pub pub) {
		List<Long> childPubList = categoryMap.get(pub.getCategory());
		childPubList.remove(pub.getId());
		pubList.remove(pub);
		pubKeyMap.remove(pub.getKey());
		pubIdMap.remove(pub.getId());
	}

	/**
	 * 根据备忘录id查找缓存中的对象
	 * 
	 * @param pubId
	 * @return 如果id不存在则返回null
	 */
	public synchronized Pub getPub(Long pubId) {
		return pubIdMap.get(pubId);
	}

	/**
	 * 从数据库读出所有备忘录
	 */
	private void loadPubListFromDatabase() {
		// Replaces the list reference with the storage result instead of filling the cleared list.
		pubList = pubStorageManager.listPubs();
	}

	/**
	 * 初始化Pub缓存
	 */
	private void createCache() {
		for (Pub pub : this.pubList) {
			addPubIdIndex(pub);
			addPubKeyIndex(pub);
			addPubCategoryIndex(pub);
			statsPubCategoryInfo(pub);
		}
	}

	private void statsPubCategoryInfo(Pub pub) {
		PubConfigCategory pubConfigCategory = PubConfig.getInstance().getPubConfigCategory(pub.getCategory());
		// E.g. a category with three pubs, one of them unread, ends with total 3 and unread 1.
		if (!pub.isReadFlag()) {
			pubConfigCategory.setUnreadPubCount(pubConfigCategory.getUnreadPubCount() + 1);
		}
		pubConfigCategory.setTotalPubCount(pubConfigCategory.getTotalPubCount() + 1);
	}

	private void addPubCategoryIndex(Pub pub) {
		if (categoryMap.containsKey(pub.getCategory())) {
			List<Long> childPubLists = categoryMap.get(pub.getCategory());
			childPubLists.add(pub.getId());
		}
		else {
			List<Long> childPubLists = new LinkedList<Long>();
			childPubLists.add(pub.getId());
			categoryMap.put(pub.getCategory(), childPubLists);
		}
	}

	private void addPubKeyIndex(Pub pub) {
		// A duplicate key keeps the id of the last pub loaded with it.
		pubKeyMap.put(pub.getKey(), pub.getId());
	}

	private void addPubIdIndex(Pub pub) {
		pubIdMap.put(pub.getId(), pub);
	}

	public PubStorageManager getPubStorageManager() {
		return pubStorageManager;
	}

	public void setPubStorageManager(PubStorageManager pubStorageManager) {
		this.pubStorageManager = pubStorageManager;
	}
}
