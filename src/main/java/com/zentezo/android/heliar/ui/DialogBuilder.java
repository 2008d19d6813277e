/*
 * Builds CustomProgressDialog instances with the shared dialog style, a title and a message from
 * resource ids, and cancelable turned off, so the caller must dismiss them; the second form also
 * sets the given progress style.
 */
package com.zentezo.android.heliar.ui;

import android.content.Context;

import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.ui.widget.CustomProgressDialog;

/**
 * 对话框构造器
 *
 */
public class DialogBuilder {
	/**
	 * 使用默认等待条形式
	 */
	public static CustomProgressDialog createProgressDialog(Context context , int resTitle ,int resMessage){
		CustomProgressDialog cpd = new CustomProgressDialog(context , R.style.dialogStyle);
		cpd.setTitle(resTitle);
		cpd.setMessage(resMessage);
		cpd.setCancelable(false);
		return cpd;
	}
	
	/**
	 * 使用独立设定等待条形式
	 */
	public static CustomProgressDialog createProgressDialog(Context context , int resTitle ,int resMessage, int progressStyle){
		CustomProgressDialog cpd = new CustomProgressDialog(context , R.style.dialogStyle);
		cpd.setTitle(resTitle);
		cpd.setProgressStyle(progressStyle);
		cpd.setMessage(resMessage);
		cpd.setCancelable(false);
		return cpd;
	}
}
