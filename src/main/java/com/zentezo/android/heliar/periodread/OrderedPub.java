/*
 * Holds one issue of a subscribed periodical as public fields filled by other code, with a
 * toString for logging.
 */
package com.zentezo.android.heliar.periodread;

/**
 *
 *已订阅期刊的期号信息
 *
 */
public class OrderedPub {
	/**
	 * 已订期刊期号的唯一标识
	 */
	public long id;
	
	/**
	 *  已订期刊所属产品的唯一标识
	 */
	public int productId;
	
	/**
	 *  已订期刊的期号
	 */	
	public String pubTime;
	
	/**
	 * 出刊状态 2－已发刊；1-预刊；0 － 还未出刊
	 */
	public int status ;
	
	/**
	 * 0：内容不可供试阅
	 * 1:内容可供试阅
	 */
	public int trial ;
	
	/**
	 * 已订期刊期号的用于显示的标题
	 */	
	public String title; 
	
	/**
	 *已订期刊所需的读者端图标的唯一编号 
	 *  //OrderedPubList-OrderedPub:
	 * 	{id,productId,pubIime,status,trial,title,iconId}
	 */	
	public long iconId;

	/**
	 * Each value is closed by ']', for example "id:7]productId:3]pubTime:...]". iconId is left out
	 * of the string.
	 */
	@Override
	public String toString() {
		return "id:" + id + "]" +
		"productId:" + productId + "]" +
		"pubTime:" + pubTime + "]" +
		"status:" + status + "]" +
		"trial:" + trial + "]" +
		"title:" + title + "]";
	}
	
	
}
