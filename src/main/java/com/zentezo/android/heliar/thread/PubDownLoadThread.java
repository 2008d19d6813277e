/*
 * Runs after a period issue download. run lists the publications whose readFlag is "0" from the
 * SQLite storage manager. If there are any, it broadcasts the refresh-list action and posts a
 * notice naming the first unread title and an unread count, and in every case it ends by calling
 * MMSReceiver.resume, which only logs. setContext must come before run: besides storing the
 * context, it fills the static service and storage manager fields that run reads.
 */
package com.zentezo.android.heliar.thread;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zentezo.android.heliar.Heliar;
import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.gui.MainActivity;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.pub.ServiceManager;
import com.zentezo.android.heliar.pub.storage.SQLitePubStorageManager;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.receiver.MMSReceiver;

import java.util.List;

/**
 * After a period issue download: refreshes the lists and notifies of the unread publications.
 */
public class PubDownLoadThread implements Runnable {

	public static final int NOTIFICATION_ID = 126050828;
	private static final String OWNER_PACKAGE_NAME = "com.zentezo.android.heliar";
	/**
	 * Static, so they are filled once by the first setContext and shared by every later instance.
	 */
	private static ServiceManager serviceManager = null;
	private static SQLitePubStorageManager pubStorageManager = null;
	private Context context;

	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
		if(serviceManager == null){
			serviceManager = ServiceManager.getInstance();
		}
		if(pubStorageManager == null){
			// The cast throws ClassCastException if the service manager's storage is of another
			// type.
			pubStorageManager =  (SQLitePubStorageManager)serviceManager.getPubStorageManager();
		}
	}

	private void notificationNewbieMMS(List<Pub> unreadPub) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> taskList = am.getRunningTasks(1);
		// The task lookup feeds only the log lines; an empty list just skips the first one.
		if (!taskList.isEmpty()) {
			System.out.println("-----------unreadPub.size():"+unreadPub.size()+"; -currentTaskName-"+taskList.get(0).topActivity.getPackageName());
		}
		System.out.println("-----------unreadPub.size():"+unreadPub.size());
			
		String tipsFormat = context.getResources().getString(R.string.mms_receiver_sync_thread_tips);
		String appName = context.getResources().getString(R.string.app_name);
		// As in the sync thread, a stored count of zero falls back to the listed size: 0 stored
		// with 2 unread listed shows 2.
		int unreadPubCount = PubManager.getInstance().getUnreadedPubCount();
		if(unreadPubCount==0){
			unreadPubCount += unreadPub.size();
		}
		String tickText = String.format(tipsFormat, unreadPubCount);
		// Uses the first publication in the order listPubs returns, trimmed at its first '#' the
		// same way the MMS sync notice is.
		String mmsSubject =  unreadPub.get(0).getTitle();
		if(TextUtils.isEmpty(mmsSubject)){
			mmsSubject = Heliar.defaultSubjectForMMS;
		}else{
			String title = mmsSubject;
			if (!TextUtils.isEmpty(title)&& title.contains("#")) {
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
	
	/**
	 * Built the same way as MMSReceiverSyncThread.showNotifyMessage and with the same id, so the
	 * notices of both threads share one slot.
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
		String unread[] = new String[]{"0"};
		// The "0" binds to the ? placeholder, so only rows with readFlag "0" are returned.
		List<Pub> unreadPub = pubStorageManager.listPubs("readFlag=?", unread);
		// No unread rows means no broadcast and no notice, but resume still runs.
		if (unreadPub.size() > 0) {
			Log.i("Heliar-Log", "new coming pub, send broadcast refresh pub list");
			Intent intent = new Intent();
			intent.setAction(MMSReceiver.ACTION_REFRESH_LIST);
			// send the broadcast
			context.sendBroadcast(intent); 

			// Unlike the sync thread, this notice is shown even while this app is in front. The
			// task lookup is only used for logging.
			notificationNewbieMMS(unreadPub);
		}
		MMSReceiver.resume();
	}
}
