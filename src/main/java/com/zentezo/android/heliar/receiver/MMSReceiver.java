/*
 * Starts a background MMSReceiverSyncThread for each content-changed broadcast, unless the static
 * doNotWork flag is set. Before it checks the action, it makes sure ContextFactory is initialized
 * and that Heliar.defaultSubjectForMMS holds a resource string for messages without a subject.
 * PubBatchDeleteThread sets the flag before its deletions and clears it afterwards through
 * setDoNotWork.
 */
package com.zentezo.android.heliar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zentezo.android.heliar.Heliar;
import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.thread.MMSReceiverSyncThread;
import com.zentezo.android.heliar.utils.ContextFactory;

/**
 * 接收彩信广播的对象
 */
public class MMSReceiver extends BroadcastReceiver {
	public static final String INTENT_ACTION_CONTENT_CHANGED = "android.intent.action.CONTENT_CHANGED";
	public static final String INTENT_ACTION_HELIAR_STARTUP = "heliar.intent.action.STARTUP";
	public static final String ACTION_REFRESH_LIST = "heliar.intent.action.REFRESH_LIST";

	public static final String INTENT_EXTRAS_DELETED_CONTENT = "deleted contents";
	public static final String INTENT_EXTRAS_INVALIDATED = "invalidated";
	public static final long WAIT_TIME = 1000*10; // 10秒钟
	public static final int BROADCAST_COUNT = 2;//当彩信内容变化时发的广播数
	/**
	 * Shared by every receiver instance; while true, content-changed broadcasts are logged but
	 * start no sync.
	 */
	private static boolean doNotWork = false;
	@Override
	public void onReceive(Context context, Intent intent) {

		if (ContextFactory.getInstance() == null)
			ContextFactory.init(context);
		Log.d("Heliar-Log",
				"Heliar Received Broadcast intent,  action =" + intent.getAction());

		// 彩信主题为空时，彩信将默认设置为一个有效的字符串
		if (TextUtils.isEmpty(Heliar.defaultSubjectForMMS)) {
			Heliar.defaultSubjectForMMS = context.getResources().getString(R.string.personal_mms_invalid_subject);
		}

		if (intent.getAction().equals(INTENT_ACTION_CONTENT_CHANGED)) {
			Log.i("Heliar-Log", "isBatchDelete = "+doNotWork);
			
			if (!doNotWork) {
				Log.i("Heliar-Log",
						"MMSBroadcast Receiver: Starting Heliar Pub Sync Thread");
				if(Heliar.isNeedLoadRestMMS){
					Heliar.isNeedLoadRestMMS = false;
				}

				// Each qualifying broadcast starts its own thread, so broadcasts in quick
				// succession run several syncs side by side.
				MMSReceiverSyncThread syncThread = new MMSReceiverSyncThread();
				syncThread.setContext(context);
				Thread t = new Thread(syncThread);
				t.start();
				
			}
		}
	}

	/**
	 * Clearing the flag first sleeps two seconds, so broadcasts that arrive just after a batch
	 * still find it set; setting it takes effect at once. Because the method is static
	 * synchronized, concurrent callers wait their turn.
	 */
	public synchronized static void setDoNotWork(boolean isBatchDelete) {
		if(!isBatchDelete){
			try {
				Thread.sleep(1000*2);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		MMSReceiver.doNotWork = isBatchDelete;
		Log.i("Heliar-Log", "MMSReceiver.isBatchDelete = "+doNotWork);
	}

	/**
	 * Only logs; it changes no state.
	 */
	public static void resume() {
		Log.i("Heliar-Log", "MMSBroadcast Receiver:Resuming Heliar Pub Sync Thread");
	}
}
