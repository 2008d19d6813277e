package com.zentezo.android.heliar.raw;

import com.zentezo.android.heliar.pub.vo.Pub;

import java.util.List;

/**
 * 
 * 原始数据管理器。
 * 
 * @param <T>
 *            受管理的原始数据
 */
public interface RawDataManager<T extends Raw> {

	/**
	 * 根据原始数据ID获取对应原始数据实体对象。
	 * 
	 * @param sId
	 * @return
	 */
	public T get(String sId);

	/**
	 * 根据原始数据实体，生成数据ID。
	 * 
	 * @param data
	 *            原始数据
	 * @return 根据原始数据，生成生成的数据ID
	 */
	public String generatePubId(T data);

	/**
	 * 根据原始数据ID，删除原始数据。
	 * 
	 * @param id
	 */
	public void delete(String id);

	/**
	 * 原始数据列表。
	 * <p>
	 * 进行原始数据实体间排序。
	 * 
	 * @return 原始数据实体列表
	 */
	public List<T> list();

	/**
	 * 原始数据列表
	 * <p>
	 * 进行原始数据实体间排序，并筛选出比lastUpdateTime更新的数据。
	 * 
	 * @param lastUpdateTime
	 *            最后更新时间
	 * @return 经过排序筛选的原始数据实体列表
	 */
	public List<T> list(long lastUpdateTime);

	/**
	 * 原始数据列表。
	 * <p>
	 * 进行原始数据实体间排序。
	 * 
	 * @param filter
	 *            筛选器，过滤出符合条件的数据
	 * @return 经过筛选的原始数据列表
	 */
	public List<T> list(RawDataFilter<T> filter);

	/**
	 * 原始数据列表。
	 * <p>
	 * 进行原始数据实体间排序，并筛选出比lastUpdateTime更新的数据。
	 * 
	 * @param filter
	 *            筛选器，过滤出符合条件的数据
	 * @param lastUpdateTime
	 *            最后更新数据
	 * @return 经过筛选的原始数据列表
	 */
	public List<T> list(RawDataFilter<T> filter, long lastUpdateTime);

	/**
	 * 重新装载数据。
	 * 
	 * @return
	 */
	public List<T> reload();

	/**
	 * 将原始数据实体转成成一个Pub（推送）。
	 * 
	 * @param t
	 *            原始数据实体
	 * @return Pub
	 */
	public Pub toPub(T t);

	/**
	 * 锁定指定的原始数据。
	 * 
	 * @param sId
	 *            数据主键
	 * @param locked
	 *            是否锁定
	 */
	public void lock(String sId, int locked);
}
