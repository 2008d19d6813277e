package com.zentezo.android.heliar.raw.mms;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MMS管理器
 * <p>
 * 采用单例模式，职责：
 * <ul>
 * <li>从系统内容提供者中抽取数据，组织成MMS对象</li>
 * <li>提供MMS查询方法</li>
 * <li>提供MMS再加工方法</li>
 * </ul>
 */
public class MMSManager {
	private static MMSManager instance = new MMSManager();
	private Map<Integer, MMS> mmss = new HashMap<Integer, MMS>();
	private List<MMS> headlineList = new LinkedList<MMS>();

	private MMSManager() {
		// Runs during static initialisation, so the first getInstance call loads every message.
		reload();
	}

	public static MMSManager getInstance() {
		return instance;
	}

	/**
	 * Loads every message again; messages removed from the source leave the map, and the list that
	 * listMMS keeps is rebuilt from the new objects.
	 */
	public void reload() {
		List<MMS> mmss = MMSParser.listMMS(true);
		this.mmss.clear();
		this.headlineList.clear();
		for (MMS x : mmss) {
			this.mmss.put(x.getId(), x);
		}
	}

	/**
	 * 查询彩信列表
	 * 
	 * @return
	 */
	public List<MMS> listMMS() {
		// The list is rebuilt only when the sizes differ, which reload makes them do; order follows
		// the HashMap keys.
		if (mmss.size() != headlineList.size()) {
			headlineList.clear();
			Set<Integer> ids = mmss.keySet();
			for (Integer x : ids) {
				headlineList.add(mmss.get(x));
			}
		}
		return headlineList;
	}

	/**
	 * 根据彩信ID，获取其ID对应的彩信
	 * 
	 * @param id
	 * @return
	 */
	public MMS getMMS(int id) {
		MMS targetMMS = mmss.get(id);
		if (null == targetMMS) {
			return null;
		}
		// An empty frame list means the body has not been parsed yet, so parsing happens lazily on
		// first access.
		if (targetMMS.getFrames().size() == 0) {
			loadMMS(targetMMS);
		}
		return targetMMS;
	}

	/**
	 * 加载该条彩信。
	 * 
	 * @param mms
	 * @return
	 */
	private MMS loadMMS(MMS mms) {
		MMSParser.parseMMS(mms.getId(), mms);
		return mms;
	}
}
