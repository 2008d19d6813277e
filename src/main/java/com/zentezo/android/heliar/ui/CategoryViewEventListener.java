package com.zentezo.android.heliar.ui;

/**
 * Callbacks for clicks on a category header and on its pub rows, fired by CategoryView.
 */
public interface CategoryViewEventListener {
	/**
	 * 分类项单击事件
	 * @param categoryView
	 */
	public void onCategoryClick(CategoryView categoryView);
	
	/**
	 * 分类项长按事件
	 * @param categoryView
	 */
	public void onCategoryLongClick(CategoryView categoryView);
	
	/**
	 * 订阅号单击事件
	 * @param categoryView
	 * @param pubId
	 */
	public void onPubClick(CategoryView categoryView, long pubId);
	
	/**
	 * 订阅号长按事件
	 * @param categoryView
	 * @param pubId
	 */
	public void onPubLongClick(CategoryView categoryView, long pubId);
}
