/*
 * Runnable that MMSReceiver starts on content changes. run syncs MMS into publications through
 * PubManager. When new messages come back, it broadcasts the refresh-list action and, if an
 * activity of another package is in front, posts a status-bar notice built from the unread count
 * and the first new subject. An SDCardNotAvailableException yields a notice made of fixed resource
 * strings instead, and both paths end in MMSReceiver.resume. setContext must be called before run,
 * because every step uses the context.
 */
package com.zentezo.android.heliar.thread;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zentezo.android.heliar.Heliar;
import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.gui.MainActivity;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.pub.SDCardNotAvailableException;
import com.zentezo.android.heliar.raw.mms.MMS;
import com.zentezo.android.heliar.receiver.MMSReceiver;

import java.util.List;

/**
 * mmsreceiver
 */
public class MMSReceiverSyncThread implements Runnable {

	/**
	 * Same value as PubDownLoadThread.NOTIFICATION_ID, so a notice from either thread replaces the
	 * one shown before.
	 */
	public static final int NOTIFICATION_ID = 126050828;

	private static final String OWNER_PACKAGE_NAME = "com.zentezo.android.heliar";

	private Context context;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	private void notificationNewbieMMS(List<MMS> newComingMMS) {
		// 查看是否在Heliar内，如果不是则通知
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> taskList = am.getRunningTasks(1);
        RunningTaskInfo runningTaskInfo = taskList.get(0);
		ComponentName currentTopActivity = runningTaskInfo.topActivity;
		// Any top package whose name contains the owner name counts as inside the app, and then no
		// notice is posted.
		if(!currentTopActivity.getPackageName().contains(
				OWNER_PACKAGE_NAME)){
			
			String tipsFormat = context.getResources().getString(R.string.mms_receiver_sync_thread_tips);
			String appName = context.getResources().getString(R.string.app_name);
			int unreadPubCount = PubManager.getInstance().getUnreadedPubCount();
			// The stored unread count is used unless it is zero: 5 stored unread with 3 new shows
			// 5, while 0 stored with 3 new shows 3.
			if(unreadPubCount==0){
				unreadPubCount+=newComingMMS.size();
			}
			String tickText = String.format(tipsFormat, unreadPubCount);
			// Only the first new message's subject is shown.
			String mmsSubject =  newComingMMS.get(0).getSubject();
			if(TextUtils.isEmpty(mmsSubject)){
				mmsSubject = Heliar.defaultSubjectForMMS;
			}else{
				String title = mmsSubject;
				if (!TextUtils.isEmpty(title)&& title.contains("#")) {
				    // Keeps the text before the first '#': "Daily#12" becomes "Daily" and "#12"
				    // becomes empty. split drops trailing empty parts, so "##" gives no parts and
				    // stays unchanged.
				    String[] strs = title.split("#");
				    if(strs.length>0)
				    	title = strs[0];
				    mmsSubject = title;
			    }
			}
			String subject = appName + ":"+ mmsSubject;
			String message = String.format(tipsFormat, unreadPubCount);
			showNotifyMessage(R.drawable.heliar_ui_notification_icon , tickText,subject, message);
		}
	}
	
	/**
	 * With the sound preference on, the default sound, vibration and lights are all used.
	 * Assigning flags replaces any existing ones with auto-cancel, so a tap opens MainActivity
	 * with CLEAR_TOP and also removes the notice.
	 */
	public void showNotifyMessage(int resIconId ,String tickText,String subject, String message) {
		
		NotificationManager  notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(resIconId, tickText,
				System.currentTimeMillis());
		
		boolean isSoundOn = Preferences.getInstance(getContext()).isNotificationSoundOn();
    	if (isSoundOn){
    		notification.defaults = Notification.DEFAULT_ALL;
		}
    	notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		Intent intent = new Intent(context, MainActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pt = PendingIntent.getActivity(context, 0, intent, 0);

		notification.setLatestEventInfo(context, subject, message, pt);
		
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	@Override
	public void run() {
		try {
		List<MMS> newComingMMS = PubManager.getInstance().syncMMStoPubs(null);
		if (newComingMMS.size() > 0) {
			Log.i("Heliar-Log", "new coming pub, send broadcast refresh pub list");
			Intent intent = new Intent();
			intent.setAction(MMSReceiver.ACTION_REFRESH_LIST);
			// send the broadcast
			context.sendBroadcast(intent); 

			notificationNewbieMMS(newComingMMS);
		}
		} catch(SDCardNotAvailableException e) {
			String tickText = context.getResources().getString(R.string.notify_message_sdcard_not_available_tick);
			String subject = context.getResources().getString(R.string.notify_message_sdcard_not_available_subject);
			String message = context.getResources().getString(R.string.notify_message_sdcard_not_available_message);
			showNotifyMessage(R.drawable.heliar_ui_notification_icon , tickText,subject, message);
		}
		MMSReceiver.resume();
	}
}
