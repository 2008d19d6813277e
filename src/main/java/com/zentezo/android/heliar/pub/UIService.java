/*
 * Asks the main screen to rebuild its public-account list by broadcasting an intent with the
 * list-refresh action from the app-wide context.
 */
package com.zentezo.android.heliar.pub;

import android.content.Context;
import android.content.Intent;

import com.zentezo.android.heliar.receiver.MMSReceiver;
import com.zentezo.android.heliar.utils.ContextFactory;

/**
 * 用户操作界面服务
 * 
 * 主要负责UI的刷新
 * 
 */
public class UIService {
	/**
	 * 完全刷新主界面上的公共账号的列表，以反应最新的状态
	 */
	public static void refreshUIList() {
		Context context = ContextFactory.getInstance();
		Intent intent = new Intent();
		intent.setAction(MMSReceiver.ACTION_REFRESH_LIST);
		context.sendBroadcast(intent);
	}

}
