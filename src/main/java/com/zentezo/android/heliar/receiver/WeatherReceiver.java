/*
 * On the app's startup broadcast or on boot completion, starts WeatherDaemonService unless
 * WeatherDaemonService.isWork() reports it running, after initializing ContextFactory if needed.
 */
package com.zentezo.android.heliar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentezo.android.heliar.utils.ContextFactory;
import com.zentezo.android.heliar.weather.WeatherDaemonService;

/**
 * 接收系统启动广播并启动天气服务的对象
 */
public class WeatherReceiver extends BroadcastReceiver {
	public static final String INTENT_ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	public static final String INTENT_ACTION_HELIAR_STARTUP = "heliar.intent.action.STARTUP";
	@Override
	public void onReceive(Context context, Intent intent) {

		if (ContextFactory.getInstance() == null)
			ContextFactory.init(context);

		if (intent.getAction().equals(INTENT_ACTION_HELIAR_STARTUP)
			|| intent.getAction().equals(INTENT_ACTION_BOOT_COMPLETED)) {
		
			// Starting a service that is already running would hand it another start request; this
			// check skips that.
			if(!WeatherDaemonService.isWork()){
				context.startService(new Intent(context, WeatherDaemonService.class));
			}
		} 
	}
}
