package com.zentezo.android.heliar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Preference视图 preference一般格式都是标题、描述、行为
 * 
 */
public abstract class PreferenceView {

	/**
	 * Only one title/description pair is set, depending on the constructor: the int resource ids,
	 * or the strings. The other pair stays 0 or null.
	 */
	protected Context context;// 所处的上下文环境
	protected int resPreferenceTitle; // preference标题
	protected int resPreferenceDescription; // preference描述
	protected String resPreTitle;
	protected String resPreDescription;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param resPreferenceTitle
	 * @param resPreferenceDescription
	 */
	public PreferenceView(Context context, int resPreferenceTitle,
			int resPreferenceDescription) {
		super();
		this.context = context;
		this.resPreferenceTitle = resPreferenceTitle;
		this.resPreferenceDescription = resPreferenceDescription;
	}

	public PreferenceView(Context context, String resPreferenceTitle,
			String resPreferenceDescription) {
		super();
		this.context = context;
		this.resPreTitle = resPreferenceTitle;
		this.resPreDescription = resPreferenceDescription;
	}


	/**
	 * 执行绘制任务
	 */
	public abstract View drawView();

	/**
	 * 初始化Preference
	 */
	public abstract void initPreference();

	/**
	 * 根据xml layout id返回一个布局view
	 * @param layoutId
	 * @return
	 */
	protected View getViewFromLayoutXML(int layoutId) {
		// The view is inflated with no parent, so root layout params from the XML are not applied
		// until the caller adds it to a container.
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return mInflater.inflate(layoutId, null);

	}

	/**
	 * 保存状态
	 */
	public abstract void savePreference();

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * @param context
	 *            the context to set
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * @return the resPreferenceTitle
	 */
	public int getResPreferenceTitle() {
		return resPreferenceTitle;
	}

	/**
	 * @param resPreferenceTitle
	 *            the resPreferenceTitle to set
	 */
	public void setResPreferenceTitle(int resPreferenceTitle) {
		this.resPreferenceTitle = resPreferenceTitle;
	}

	/**
	 * @return the resPreferenceDescription
	 */
	public int getResPreferenceDescription() {
		return resPreferenceDescription;
	}

	/**
	 * @param resPreferenceDescription
	 *            the resPreferenceDescription to set
	 */
	public void setResPreferenceDescription(int resPreferenceDescription) {
		// Only stores the id. Subclasses that have already drawn must refresh their own views.
		this.resPreferenceDescription = resPreferenceDescription;
	}

}
