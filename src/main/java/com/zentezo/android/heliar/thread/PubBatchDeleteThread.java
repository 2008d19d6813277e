/*
 * Deletes a list of publications in the background and reports progress through a Handler. With
 * deleteItems set, run raises MMSReceiver's doNotWork flag so content-changed broadcasts start no
 * sync. It then deletes each item through PubManager after posting an increment step, posts one
 * complete step and clears the flag, which waits two seconds inside setDoNotWork. With deleteItems
 * null, run does nothing. For titles containing '#', the part before the first '#' is also dropped
 * from tracking kept by three activity classes.
 */
package com.zentezo.android.heliar.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zentezo.android.heliar.activities.PeriodOrderedProductListActivity;
import com.zentezo.android.heliar.activities.PeriodReadActivity;
import com.zentezo.android.heliar.activities.PubListActivity;
import com.zentezo.android.heliar.activities.service.HeliarService;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.receiver.MMSReceiver;

import java.util.List;

public class PubBatchDeleteThread implements Runnable {

	private List<Pub> deleteItems;
	/**
	 * Passed unchanged, together with isSyncInobx, to every deleteWithoutLockReceiver call.
	 */
	private boolean forceDelete;
	
	public boolean isForceDelete() {
		return forceDelete;
	}

	public void setForceDelete(boolean forceDelete) {
		this.forceDelete = forceDelete;
	}

	private Context context;
	
	private Boolean isSyncInobx = false;
	private Handler progressHandler;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public Boolean getIsSyncInobx() {
		return isSyncInobx;
	}

	public void setIsSyncInobx(Boolean isSyncInobx) {
		this.isSyncInobx = isSyncInobx;
	}

	public Handler getProgressHandler() {
		return progressHandler;
	}

	public void setProgressHandler(Handler progressHandler) {
		this.progressHandler = progressHandler;
	}

	public List<Pub> getDeleteItems() {
		return deleteItems;
	}

	public void setDeleteItems(List<Pub> deleteItems) {
		this.deleteItems = deleteItems;
	}


	@Override
	public void run() {
		if(deleteItems!=null){
			//设置不让构造的同步彩信线程工作
			MMSReceiver.setDoNotWork(true);
			for(Pub deleteItemPub : deleteItems){
				// The increment step is sent once per item before it is deleted, so the handler can
				// count progress. The complete step marks the end. progressHandler must be set if
				// deleteItems is not null.
				Message message = progressHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt(HeliarService.KEY_MESSAGE_BATCH_HANDLE_STEP, HeliarService.BATCH_HANDLE_STEP_INCREAMENT);
				message.setData(b);
				progressHandler.sendMessage(message);
				PubManager.getInstance().deleteWithoutLockReceiver(deleteItemPub,isSyncInobx,forceDelete);
				
				String title = deleteItemPub.getTitle();
				// "Weekly#7" is removed as "Weekly"; a title without '#' leaves the three
				// activities' tracking untouched.
				if (!TextUtils.isEmpty(title)&& title.contains("#")) {
				    String[] strs = title.split("#");
				    if(strs.length>0){
				    	title = strs[0];
				    }
				    PubListActivity.mAlreadyExist.remove(title);
				    PeriodReadActivity.mHasDownload.remove(title);
				    PeriodOrderedProductListActivity.removeTitleFromDownloadList(title);
			    }
			}
			// Sent once after the loop, even for an empty list, so the handler sees zero
			// increments and then the completion.
			Message message = progressHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt(HeliarService.KEY_MESSAGE_BATCH_HANDLE_STEP, HeliarService.BATCH_HANDLE_STEP_COMPLETE);
			message.setData(b);
			progressHandler.sendMessage(message);
			//取消设置不让构造的同步彩信线程工作
			MMSReceiver.setDoNotWork(false);
		}
	}
}
