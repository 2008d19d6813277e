package com.zentezo.android.heliar.raw;

/**
 * 原始数据过滤器接口。
 * <p>
 * 用于对较为复杂原始数据的数据的筛查。
 * 
 * @param <T>
 *            原始数据类型
 */
public interface RawDataFilter<T extends Raw> {

	/**
	 * 过滤方法。
	 * 
	 * @param rawData
	 *            原始数据实体
	 * @return true，通过过滤；false，没有通过过滤
	 */
	public boolean filter(T rawData);
}
