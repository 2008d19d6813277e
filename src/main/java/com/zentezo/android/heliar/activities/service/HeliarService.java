/*
 * Wraps one Activity, which must also be a DataActivity, and drives its menu actions: launching
 * other screens, showing confirm dialogs, and running client update, weather sync, MMS-to-pub sync
 * and single or batch lock, unlock, read, unread and delete work on background threads. Each
 * worker posts a Bundle holding an int step under a fixed key to one of four Handlers. That
 * handler updates or closes the progress dialog held in a field and calls refreshUIAndData on the
 * activity. The Handlers are field initializers with no Looper argument, so they bind to the
 * thread that constructs the service. Each dialog field is assigned before its worker starts, so
 * the handler always has a dialog to act on.
 */
package com.zentezo.android.heliar.activities.service;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.android.heliar.Heliar;
import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.activities.AboutActivity;
import com.zentezo.android.heliar.activities.ColumnNodesActivity;
import com.zentezo.android.heliar.activities.GuideActivity;
import com.zentezo.android.heliar.activities.HelpActivity;
import com.zentezo.android.heliar.activities.PeriodOrderedProductListActivity;
import com.zentezo.android.heliar.activities.PeriodReadActivity;
import com.zentezo.android.heliar.activities.PreferencesActivity;
import com.zentezo.android.heliar.activities.PubListActivity;
import com.zentezo.android.heliar.activities.PubRenderActivity;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.pub.SDCardNotAvailableException;
import com.zentezo.android.heliar.pub.SyncService;
import com.zentezo.android.heliar.pub.config.PubConfigColumn;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.receiver.MMSReceiver;
import com.zentezo.android.heliar.thread.PubBatchDeleteThread;
import com.zentezo.android.heliar.ui.DialogBuilder;
import com.zentezo.android.heliar.ui.widget.CustomProgressDialog;
import com.zentezo.android.heliar.update.UpdateException;
import com.zentezo.android.heliar.update.UpdateInfo;
import com.zentezo.android.heliar.update.UpdateManager;
import com.zentezo.android.heliar.utils.ContextFactory;
import com.zentezo.android.heliar.utils.HandlerMessageUtils;
import com.zentezo.android.heliar.weather.WeatherException;
import com.zentezo.android.heliar.weather.WeatherManager;
import com.zentezo.android.heliar.weather.WeatherTimeoutException;

import java.util.LinkedList;
import java.util.List;

public class HeliarService {

	/**
	 * Bundle key for the int step read by updateProgressHandler.
	 */
	public static String KEY_UPDATE_CLIENT = "KEY_UPDATE_CLIENT";
	/**
	 * Bundle key for the free text shown while the step is STEP_DOWNLOADING.
	 */
	public static String KEY_UPDATE_MESSAGE = "KEY_UPDATE_MESSAGE";
	
	/**
	 * Update steps sent under KEY_UPDATE_CLIENT. updateProgressHandler has no case for
	 * STEP_DOWNLOAD_COMPLETE or STEP_INSTALL_COMPLETE, so those messages change nothing.
	 */
	public static final int STEP_START_DOWNLOAD_APK = 1;
	public static final int STEP_DOWNLOADING = 2;
	public static final int STEP_DOWNLOAD_COMPLETE = 3;
	public static final int STEP_INSTALL_APK = 4;
	public static final int STEP_INSTALL_COMPLETE = 5;
	public static final int STEP_DOWNLOAD_FAILURE = 6;
	
	//weather update tips type
    public static final String KEY_MESSAGE_WEATHER_HANDLE_STEP = "KEY_MESSAGE_WEATHER_HANDLE_STEP";
    /**
     * Both weather failure paths in syncWeather post SYNC_WATHER_TIMEOUT, so the user sees the
     * timeout text for any WeatherException.
     */
    public static final int SYNC_WEATHER_COMPLETE = 1;
    public static final int SYNC_WATHER_TIMEOUT = 2;
    
	//batch delete tips type
    public static final String KEY_MESSAGE_BATCH_HANDLE_STEP = "BATCH_DELETE_STEP";
	/**
	 * Only INCREAMENT moves the progress bar. Every other code here closes the dialog and
	 * refreshes the list the same way.
	 */
	public static final int BATCH_HANDLE_STEP_INCREAMENT = 1;
	public static final int BATCH_HANDLE_STEP_COMPLETE = 2;
	public static final int BATCH_HANDLE_STEP_LOCK_COMPLETE = 3;
	public static final int BATCH_HANDLE_STEP_UNLOCK_COMPLETE = 4;
	public static final int BATCH_HANDLE_STEP_READED_COMPLETE = 5;
	public static final int BATCH_HANDLE_STEP_UNREAD_COMPLETE = 6;
	
	//single item handle complete tips
    public static final String SINGLE_HANDLE_KEY_MESSAGE_STEP = "MESSAGE_STEP";
	/**
	 * Bundle.getInt returns 0 for a missing key, so a message without
	 * SINGLE_HANDLE_KEY_MESSAGE_STEP is handled like SINGLE_HANDLE_STEP_SYNC_RAW_DATA.
	 */
	public static final int SINGLE_HANDLE_STEP_SYNC_RAW_DATA = 0;
	public static final int SINGLE_HANDLE_STEP_DELETE_COMPLETE = 1;
	public static final int SINGLE_HANDLE_STEP_LOCKING_COMPLETE = 2;
	public static final int SINGLE_HANDLE_STEP_SET_READED_COMPLETE = 3;
	public static final int SINGLE_HANDLE_STEP_SET_UNREAD_COMPLETE = 4;
	public static final int SINGLE_HANDLE_STEP_UNLOCK_COMPLETE = 5;
    
	/**
	 * Kept between calls so startSyncPub(null), used by the No button and the no-update path,
	 * reuses the handler given to upgradeClient.
	 */
	private Handler syncPubHandler;
    
	private Activity activity;
    /**
     * Same object as activity. The constructor casts it, so an activity that does not implement
     * DataActivity fails at construction with ClassCastException.
     */
    private DataActivity dataList;

    /**
     * One field per kind of operation. Starting a second operation of the same kind replaces the
     * field, and the handler then acts on the newest dialog.
     */
    private CustomProgressDialog updateDialog;
    private CustomProgressDialog weatherSyncDialog;
	private CustomProgressDialog batchHandleProgressDialog;
	private CustomProgressDialog singleHandleProgressDialog;
    
	/**
	 * Builds the Intent from the ContextFactory context but launches it from the wrapped activity
	 * with request code 0, passing the column id and its position.
	 */
	public void renderColumns(PubConfigColumn column,int ordinal) {
        Intent intent = new Intent(ContextFactory.getInstance(),
                ColumnNodesActivity.class);
        intent.putExtra(ColumnNodesActivity.INTENT_EXTRA_DATA_COLUMN_ID, column.getId());
        intent.putExtra(ColumnNodesActivity.INTENT_EXTRA_DATA_COLUMN_POSIION, ordinal);
        activity.startActivityForResult(intent,0);
    }
    
	/**
	 * The cast below ties dataList to the same activity, so refreshUIAndData is always called on
	 * the screen that owns the dialogs.
	 */
	public HeliarService(Activity activity){
		this.activity=activity;
		dataList = (DataActivity)activity;
	}
	
	/**
	 * 升级 
	 * @param pubHandler
	 * @param updateInfo
	 */
	public void upgradeClient(Handler pubHandler,final UpdateInfo updateInfo){
		// Stored before branching so every sync path below can call startSyncPub(null) and still
		// use this handler.
		this.syncPubHandler=pubHandler;
		if (updateInfo.isUpdate()) {
			// An optional update lets the user choose whether to update; any other type starts the
			// download straight away with no prompt.
			if (updateInfo.getUpdateType() == UpdateManager.CODE_UPDATE_TYPE_UPDATE) {
				// Confirm dialog with the window behind it dimmed to half. setCancelable(false)
				// means the user must press Yes or No.
				final Dialog dialog = new Dialog(activity,
						R.style.dialogStyle);
				WindowManager.LayoutParams lp = dialog.getWindow()
						.getAttributes();
				lp.dimAmount = 0.5f;
				dialog.getWindow().setAttributes(lp);
				// FLAG_DIM_BEHIND makes the dimAmount of 0.5 set above take effect.
				dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.setContentView(R.layout.dialog_confirm_update_client);
				dialog.setTitle(R.string.update_normal_title);
				dialog.setCancelable(false);

				Button buttonYes = (Button) dialog
						.findViewById(R.id.buttonYes);
				Button buttonNo = (Button) dialog.findViewById(R.id.buttonNo);

				// Yes starts only the update. The pub sync is started here only by No.
				buttonYes.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
						startUpdate(updateInfo);
					}
				});
				buttonNo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
						// Passing null makes startSyncPub fall back to the handler stored at the
						// top of upgradeClient.
						startSyncPub(null);
					}
				});
				dialog.show();
			} else {
				startUpdate(updateInfo);
			}
		} else {
			startSyncPub(null);
		}
	}
	
	/**
	 * A null argument keeps the previously stored handler. If no handler was ever stored, nothing
	 * runs.
	 */
	public void startSyncPub(Handler pubHandler){
		if (pubHandler != null)
			syncPubHandler = pubHandler;
		
		if (syncPubHandler != null){
			// Runs the startup MMS-to-pub sync off the calling thread. Progress and results go to
			// syncPubHandler, and an SD card failure is posted under SyncService.SYN_STEP.
			Thread thread = new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						PubManager.getInstance().syncMMStoPubsOnStartup(syncPubHandler, Heliar.STARTUP_SYNC_MMS_COUNT);
					} catch (SDCardNotAvailableException e) {
			    		// This step tells the receiving handler that the SD card is not available.
			    		HandlerMessageUtils.sendMessage(syncPubHandler,
			    				new String[]{SyncService.SYN_STEP},
			    				new Object[]{SyncService.HANDLER_MESSAGE_SDCARD_NOT_AVAILABLE});
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Turns update steps into dialog text. STEP_INSTALL_APK closes the dialog. On failure the
	 * dialog stays open with the failure text and becomes cancelable so the user can close it.
	 */
	Handler updateProgressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (b.getInt(KEY_UPDATE_CLIENT)) {
			case STEP_START_DOWNLOAD_APK:
				updateDialog.setMessage(R.string.update_download);
				break;
			case STEP_INSTALL_APK:
				updateDialog.setMessage(R.string.update_install_apk);
				updateDialog.cancel();
				break;
			case STEP_DOWNLOAD_FAILURE:
				updateDialog.setMessage(R.string.update_download_failure);
				updateDialog.setCancelable(true);
				break;
			case STEP_DOWNLOADING:					
				// Progress text comes ready-made in the Bundle rather than as a resource id.
				String tips = b.getString(KEY_UPDATE_MESSAGE);
				updateDialog.setMessage(tips);	
				break;
			}
		}		
	};
	
	/**
	 * The dialog is created and shown before the worker starts, because updateProgressHandler
	 * writes to updateDialog as soon as the first step arrives.
	 */
	public void startUpdate(final UpdateInfo updateInfo){
		updateDialog = showProgressDialog(R.string.update_title,
				R.string.update_download);
        updateDialog.show();
		new Thread(){
			public void run(){
				// The worker posts START, downloads with the handler for progress, posts INSTALL,
				// installs, then posts INSTALL_COMPLETE. An UpdateException from download or
				// install posts DOWNLOAD_FAILURE instead of the remaining steps.
				HandlerMessageUtils.sendMessage(updateProgressHandler,
						new String[]{KEY_UPDATE_CLIENT},
						new Object[]{STEP_START_DOWNLOAD_APK});
				try {
					UpdateManager.downloadUpdateFile(activity, updateInfo, updateProgressHandler);
					HandlerMessageUtils.sendMessage(updateProgressHandler,
							new String[]{KEY_UPDATE_CLIENT},
							new Object[]{STEP_INSTALL_APK});
					UpdateManager.installUpdate(activity);
					HandlerMessageUtils.sendMessage(updateProgressHandler,
							new String[]{KEY_UPDATE_CLIENT},
							new Object[]{STEP_INSTALL_COMPLETE});
				} catch (UpdateException e) {
					Log.e("Heliar-Log",e.getMessage(),e);
					HandlerMessageUtils.sendMessage(updateProgressHandler,
							new String[]{KEY_UPDATE_CLIENT},
							new Object[]{STEP_DOWNLOAD_FAILURE});
				}
			}
		}.start();
	}
	
	/**
	 * guide, about and help each launch a fixed screen with request code 0 and pass no extras.
	 */
	public void guide() {
		Intent intent = new Intent(activity, GuideActivity.class);
		activity.startActivityForResult(intent,0);
	}
	
	public void about() {
		Intent intent = new Intent(activity, AboutActivity.class);
		activity.startActivityForResult(intent,0);
	}
	
	public void help() {
		Intent intent = new Intent(activity, HelpActivity.class);
		activity.startActivityForResult(intent,0);
	}
	
	/**
	 * The dialog is assigned before the thread starts so weatherProgressHandler can act on it.
	 */
	public void syncWeather() {
		weatherSyncDialog = showProgressDialog(R.string.weather_menu_sync_progress_dialog_title,
				R.string.weather_menu_sync_progress_dialog_tips);
        weatherSyncDialog.show();
		new Thread(){
			public void run(){
			    // Each catch returns early, so SYNC_WEATHER_COMPLETE is posted only when the
			    // download finishes without an exception.
			    try {
			    	WeatherManager.downloadWeatherDataFile(activity);
				} catch (WeatherTimeoutException e) {
					Log.e("Heliar-Log",e.getMessage(),e);
					HandlerMessageUtils.sendMessage(weatherProgressHandler,
							new String[]{KEY_MESSAGE_WEATHER_HANDLE_STEP},
							new Object[]{SYNC_WATHER_TIMEOUT});
					return;
				} catch (WeatherException e) {
					Log.e("Heliar-Log",e.getMessage(),e);
					HandlerMessageUtils.sendMessage(weatherProgressHandler,
					    	new String[]{KEY_MESSAGE_WEATHER_HANDLE_STEP},
					    	new Object[]{SYNC_WATHER_TIMEOUT});
					return;
				}
		    	HandlerMessageUtils.sendMessage(weatherProgressHandler,
				    		new String[]{KEY_MESSAGE_WEATHER_HANDLE_STEP},
				    		new Object[]{SYNC_WEATHER_COMPLETE});
				
			}
		}.start();
	}
	
	/**
	 * On success it closes the dialog and refreshes. On timeout it keeps the dialog open with the
	 * timeout text, makes it cancelable, and still refreshes the data.
	 */
	Handler weatherProgressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle b=msg.getData();
			int currentStep = b.getInt(KEY_MESSAGE_WEATHER_HANDLE_STEP);
			switch (currentStep) {
			case SYNC_WEATHER_COMPLETE:
				weatherSyncDialog.cancel();
				dataList.refreshUIAndData();
				break;
			case SYNC_WATHER_TIMEOUT:
				weatherSyncDialog.setMessage(R.string.weather_socket_timeout);
				weatherSyncDialog.setCancelable(true);
				dataList.refreshUIAndData();
				break;
			default:
				break;
			}
		}		
	};
	
	/**
	 * 把ID转化为PUB
	 * @param pubIds
	 * @return
	 */
	private List<Pub> getPubListFromPubIds(List<Long> pubIds){
		// Looks up each id in list order. The result has one entry per id, repeats included, and
		// whatever getPubById returns for an id is added as is.
		List<Pub> pubs = new LinkedList<Pub>();
		for (Long pubId:pubIds){
			pubs.add(PubManager.getInstance().getPubById(pubId));
		}
		return pubs;
	}
	
	/**
	 * The ById variants resolve ids through getPubListFromPubIds, then follow the same path as the
	 * list variants. The runnable passed in is a single shared field whose list batchHandle
	 * replaces on each call.
	 */
	public void batchLockPubById(List<Long> pubIds){
		this.batchHandle(this.getPubListFromPubIds(pubIds), R.string.dialog_batch_delete_pub_progressbar_lock_title,
				R.string.dialog_batch_delete_pub_progressbar_lock_tips, batchLockThread);
	}
	
	public void batchLockPub(List<Pub> pubs){
		this.batchHandle(pubs, R.string.dialog_batch_delete_pub_progressbar_lock_title,
				R.string.dialog_batch_delete_pub_progressbar_lock_tips, batchLockThread);
	}
	
	public void batchUnLockPubById(List<Long> pubIds){
		this.batchHandle(this.getPubListFromPubIds(pubIds), R.string.dialog_batch_delete_pub_progressbar_unlock_title,
				R.string.dialog_batch_delete_pub_progressbar_unlock_tips, batchUnLockThread);
	}
	
	public void batchUnLockPub(List<Pub> pubs){
		this.batchHandle(pubs, R.string.dialog_batch_delete_pub_progressbar_unlock_title,
				R.string.dialog_batch_delete_pub_progressbar_unlock_tips, batchUnLockThread);
	}
		
	public void batchDeletePubById(List<Long> pubIds){
		this.batchDeletePub(this.getPubListFromPubIds(pubIds));
	}
	
	/**
	 * An empty list only shows a toast. Otherwise a confirm dialog states the count, and the
	 * delete runs only after Yes.
	 */
	public void batchDeletePub(List<Pub> pubs) {
		if (pubs.size() == 0) {
			Toast.makeText(activity, R.string.dialog_batch_pub_no_check, Toast.LENGTH_LONG).show();
		} else {
			final Dialog batchDeleteDialog = new Dialog(activity,
					R.style.dialogStyle);
			batchDeleteDialog
					.setContentView(R.layout.heliar_ui_dialog_confirm_batch_delete_pub);
			batchDeleteDialog.setTitle(R.string.dialog_delete_pub_title);

			String tips = activity.getResources().getString(
					R.string.dialog_batch_delete_pub_msg);
			TextView tipsTextView = (TextView) batchDeleteDialog
					.findViewById(R.id.dialogBatchDeleteTips);
			// The count is formatted into the resource text. For example, 3 selected pubs give
			// String.format(tips, 3).
			tipsTextView.setText(String.format(tips, pubs.size()));

			Button buttonYes = (Button) batchDeleteDialog
					.findViewById(R.id.buttonYes);
			Button buttonNo = (Button) batchDeleteDialog
					.findViewById(R.id.buttonNo);
			final CheckBox chkSyncDeleteInbox = (CheckBox) batchDeleteDialog
					.findViewById(R.id.chkSyncBatchDeleteInbox);
			final CheckBox chkForceDelete = (CheckBox) batchDeleteDialog
			.findViewById(R.id.chkSyncBatchForceDeleteInbox);
			
			// Captured as a final local so the Yes listener can size the progress bar after this
			// method has returned.
			final int maxDeleteItems = pubs.size();
			
			// The delete runnable is prepared before the dialog opens, but the checkbox values are
			// copied into it only on Yes, so the user's last choices apply.
			final PubBatchDeleteThread pubBatchDeleteThread=new PubBatchDeleteThread();
			pubBatchDeleteThread.setContext(activity);
			pubBatchDeleteThread.setDeleteItems(pubs);
			pubBatchDeleteThread.setProgressHandler(batchHandleProgressHandler);
			
			// Listeners added just after show still take effect, since clicks are handled later on
			// this same thread.
			batchDeleteDialog.show();
			buttonYes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					batchDeleteDialog.cancel();
					// The horizontal dialog shares batchHandleProgressDialog with batchHandle, so
					// batchHandleProgressHandler advances and closes it the same way.
					batchHandleProgressDialog = DialogBuilder
							.createProgressDialog(
									activity,
									R.string.dialog_batch_delete_pub_progressbar_title,
									R.string.dialog_batch_delete_pub_progressbar_tips,
									ProgressDialog.STYLE_HORIZONTAL);
					batchHandleProgressDialog.setMax(maxDeleteItems);
					batchHandleProgressDialog.show();
					pubBatchDeleteThread.setIsSyncInobx(chkSyncDeleteInbox.isChecked());
					pubBatchDeleteThread.setForceDelete(chkForceDelete.isChecked());
					Thread batchDeleteThread=new Thread(pubBatchDeleteThread);
					batchDeleteThread.start();
				}
			});
			buttonNo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					batchDeleteDialog.cancel();
				}
			});
		}
	}
	
	/**
	 * Read and unread mirror the lock variants: the ById forms convert ids first, and each passes
	 * its own shared runnable.
	 */
	public void batchReadPubById(List<Long> pubIds){
		this.batchHandle(this.getPubListFromPubIds(pubIds), R.string.dialog_batch_delete_pub_progressbar_readed_title,
				R.string.dialog_batch_delete_pub_progressbar_readed_tips, batchReadThread);
	}
	
	public void batchReadPub(List<Pub> pubs){
		this.batchHandle(pubs, R.string.dialog_batch_delete_pub_progressbar_readed_title,
				R.string.dialog_batch_delete_pub_progressbar_readed_tips, batchReadThread);
	}
		
	public void batchUnReadPubById(List<Long> pubIds){
		this.batchHandle(this.getPubListFromPubIds(pubIds), R.string.dialog_batch_delete_pub_progressbar_unread_title,
				R.string.dialog_batch_delete_pub_progressbar_unread_tips, batchUnReadThread);
	}
	
	public void batchUnReadPub(List<Pub> pubs){
		this.batchHandle(pubs, R.string.dialog_batch_delete_pub_progressbar_unread_title,
				R.string.dialog_batch_delete_pub_progressbar_unread_tips, batchUnReadThread);
	}
	
	/**
	 * Sizes the bar to the list, so each INCREAMENT moves it by one. For example, 4 pubs give max
	 * 4, and the fourth increment fills it just before the completion step closes it.
	 */
	public void batchHandle(List<Pub> pubs,int resTitle,int resMessage,
			PubBatchHandleThread handleThread)
	{
		if (pubs.size() == 0){
			Toast.makeText(activity, R.string.dialog_batch_pub_no_check, Toast.LENGTH_LONG).show();
		}else{
			// Assigned before the thread starts because batchHandleProgressHandler uses this field
			// on the first message.
			batchHandleProgressDialog = DialogBuilder.createProgressDialog(activity,
											resTitle, resMessage,ProgressDialog.STYLE_HORIZONTAL);
			batchHandleProgressDialog.setMax(pubs.size());
			batchHandleProgressDialog.show();
			handleThread.setPubs(pubs);
			new Thread(handleThread).start();
		}
	}
	
	/**
	 * Shared by batchHandle and batchDeletePub. Each completion code closes the dialog and
	 * refreshes the activity's data.
	 */
	Handler batchHandleProgressHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (b.getInt(KEY_MESSAGE_BATCH_HANDLE_STEP)) {
			case BATCH_HANDLE_STEP_INCREAMENT:
				batchHandleProgressDialog.incrementProgressBy(1);
				break;
			case BATCH_HANDLE_STEP_COMPLETE:
			case BATCH_HANDLE_STEP_LOCK_COMPLETE:
			case BATCH_HANDLE_STEP_UNLOCK_COMPLETE:
			case BATCH_HANDLE_STEP_READED_COMPLETE:
			case BATCH_HANDLE_STEP_UNREAD_COMPLETE:
				batchHandleProgressDialog.cancel();
				dataList.refreshUIAndData();
				break;
			default:
				break;	
			}
		}
	};
	
	/**
	 * A Runnable, not a Thread. It is an inner class so the subclasses below can post to this
	 * service's batchHandleProgressHandler. setPubs must be called before run, since run iterates
	 * pubs.
	 */
	public abstract class PubBatchHandleThread implements Runnable{
		protected List<Pub> pubs;
		
		public List<Pub> getPubs() {
			return pubs;
		}
		public void setPubs(List<Pub> pubs) {
			this.pubs = pubs;
		}
	}
	
	/**
	 * MMSReceiver.setDoNotWork is set to true for the whole loop and back to false before the
	 * completion step is posted. Each increment is sent before its pub is changed, so the bar
	 * fills as the last pub starts.
	 */
	private PubBatchHandleThread batchLockThread=new PubBatchHandleThread(){
		public void run(){
			MMSReceiver.setDoNotWork(true);
			for(Pub pub : pubs){
				HandlerMessageUtils.sendMessage(batchHandleProgressHandler,
						new String[]{KEY_MESSAGE_BATCH_HANDLE_STEP},
						new Object[]{BATCH_HANDLE_STEP_INCREAMENT});
				PubManager.getInstance().setPubLockFlag(pub, true);
			}
			MMSReceiver.setDoNotWork(false);
			HandlerMessageUtils.sendMessage(batchHandleProgressHandler,
					new String[]{KEY_MESSAGE_BATCH_HANDLE_STEP},
					new Object[]{BATCH_HANDLE_STEP_LOCK_COMPLETE});
		}
	};
	
	/**
	 * Same pattern as batchLockThread, clearing the lock flag and posting the unlock completion
	 * code.
	 */
	private PubBatchHandleThread batchUnLockThread=new PubBatchHandleThread(){
		public void run(){
			MMSReceiver.setDoNotWork(true);
			for(Pub pub : pubs){
				HandlerMessageUtils.sendMessage(batchHandleProgressHandler,
						new String[]{KEY_MESSAGE_BATCH_HANDLE_STEP},
						new Object[]{BATCH_HANDLE_STEP_INCREAMENT});
				PubManager.getInstance().setPubLockFlag(pub, false);
			}
			MMSReceiver.setDoNotWork(false);
			HandlerMessageUtils.sendMessage(batchHandleProgressHandler,
					new String[]{KEY_MESSAGE_BATCH_HANDLE_STEP},
					new Object[]{BATCH_HANDLE_STEP_UNLOCK_COMPLETE});
		}
	};
	
	/**
	 * Unlike the lock runnables, the read runnables do not toggle MMSReceiver.setDoNotWork.
	 */
	private PubBatchHandleThread batchReadThread=new PubBatchHandleThread(){
		public void run(){
			for(Pub pub : pubs){
				HandlerMessageUtils.sendMessage(batchHandleProgressHandler,
						new String[]{KEY_MESSAGE_BATCH_HANDLE_STEP},
						new Object[]{BATCH_HANDLE_STEP_INCREAMENT});
				PubManager.getInstance().setPubReadFlag(pub, true);
			}
			HandlerMessageUtils.sendMessage(batchHandleProgressHandler,
					new String[]{KEY_MESSAGE_BATCH_HANDLE_STEP},
					new Object[]{BATCH_HANDLE_STEP_READED_COMPLETE});
		}
	};
	
	/**
	 * Same as batchReadThread, clearing the read flag and posting the unread completion code.
	 */
	private PubBatchHandleThread batchUnReadThread=new PubBatchHandleThread(){
		public void run(){
			for(Pub pub : pubs){
				HandlerMessageUtils.sendMessage(batchHandleProgressHandler,
						new String[]{KEY_MESSAGE_BATCH_HANDLE_STEP},
						new Object[]{BATCH_HANDLE_STEP_INCREAMENT});
				PubManager.getInstance().setPubReadFlag(pub, false);
			}
			HandlerMessageUtils.sendMessage(batchHandleProgressHandler,
					new String[]{KEY_MESSAGE_BATCH_HANDLE_STEP},
					new Object[]{BATCH_HANDLE_STEP_UNREAD_COMPLETE});
		}
	};
	
	/**
	 * Re-syncs MMS data into pubs. Success arrives via singleHandleProgressHandler from
	 * syncMMStoPubs. An SD card failure posts HANDLER_MESSAGE_SDCARD_NOT_AVAILABLE.
	 */
	public void syncRawData() {
		// Assigned and shown before the thread starts, so singleHandleProgressHandler always has a
		// dialog to dismiss or update.
		singleHandleProgressDialog = showProgressDialog(R.string.pub_list_activity_progress_bar_sync_raw_data_title,
				R.string.pub_list_activity_progress_bar_sync_raw_data_tips);
		singleHandleProgressDialog.show();
		new Thread() {
			public void run() {
				try {
					PubManager.getInstance().syncMMStoPubs(singleHandleProgressHandler);
				} catch (SDCardNotAvailableException e) {
					HandlerMessageUtils.sendMessage(singleHandleProgressHandler,
							new String[] { SINGLE_HANDLE_KEY_MESSAGE_STEP },
							new Object[] { SyncService.HANDLER_MESSAGE_SDCARD_NOT_AVAILABLE });
				}
			}
		}.start();
	}
	
	/**
	 * Every completion step refreshes the data first and then closes the progress dialog.
	 */
	Handler singleHandleProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (b.getInt(SINGLE_HANDLE_KEY_MESSAGE_STEP)) {
				case SINGLE_HANDLE_STEP_SYNC_RAW_DATA:
				case SINGLE_HANDLE_STEP_DELETE_COMPLETE:
				case SINGLE_HANDLE_STEP_LOCKING_COMPLETE:
				case SINGLE_HANDLE_STEP_SET_READED_COMPLETE:
				case SINGLE_HANDLE_STEP_SET_UNREAD_COMPLETE:
				case SINGLE_HANDLE_STEP_UNLOCK_COMPLETE:
					dataList.refreshUIAndData();
					// Dismisses only if the dialog is still showing, since the same field may hold
					// a dialog that is already closed.
					if (singleHandleProgressDialog.isShowing())
						singleHandleProgressDialog.dismiss();
					break;
				// The step syncRawData posts when the SD card is missing. The dialog stays open with
				// this text and becomes cancelable.
				case SyncService.HANDLER_MESSAGE_SDCARD_NOT_AVAILABLE:
					// SD card not available
					singleHandleProgressDialog.setMessage(R.string.notify_message_sdcard_not_available_message);
					singleHandleProgressDialog.setCancelable(true);
					break;
				default:
					break;
			}
		}
	};	
	
	/**
	 * Opens settings with request code 0. It passes no extras and handles no result here.
	 */
	public void preferences() {
		Intent intent = new Intent(activity, PreferencesActivity.class);
		activity.startActivityForResult(intent,0);
	}
	
	/**
	 * Only the pub id is passed; the render screen works from that id.
	 */
	public void renderPub(Pub pub) {
		Intent intent = new Intent(ContextFactory.getInstance(),
	            PubRenderActivity.class);
	    intent.putExtra(PubRenderActivity.INTENT_EXTRA_DATA_PUB_ID, pub.getId());
	    activity.startActivityForResult(intent,0);
	}
	
	/**
	 * 删除PUB 
	 * @param pub
	 */
	public void deletePub(final Pub pub) {
		// The same dimmed dialog setup as the optional-update prompt, with a different layout.
		final Dialog dialog = new Dialog(activity,
				R.style.dialogStyle);
		WindowManager.LayoutParams lp = dialog.getWindow()
				.getAttributes();
		lp.dimAmount = 0.5f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setContentView(R.layout.dialog_confirm_delete_pub);
		dialog.setTitle(R.string.dialog_delete_pub_title);
		
		TextView messageView=(TextView)dialog.findViewById(R.id.dialog_delete_pub_msg);
		// Locked pubs get a different warning text, but the delete below runs the same way for
		// both.
		if (pub.getLockFlag()){
			messageView.setText(R.string.dialog_delete_lock_pub_msg);
		}else{
			messageView.setText(R.string.dialog_delete_pub_msg);
		}

		Button buttonYes = (Button) dialog.findViewById(R.id.buttonYes);
		Button buttonNo = (Button) dialog.findViewById(R.id.buttonNo);
		final CheckBox chkSyncDeleteInbox=(CheckBox)dialog.findViewById(R.id.chkSyncDeleteInbox);

		buttonYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The progress dialog opens before the confirm dialog is canceled, so the screen
				// is never left without a dialog.
				singleHandleProgressDialog = showProgressDialog(R.string.pub_list_activity_lock_tips_deleting_title,
						R.string.pub_list_activity_lock_tips_deleting_tips);
				singleHandleProgressDialog.show();
				
				dialog.cancel();
				new Thread(new Runnable() {
					@Override
					public void run() {
						/* 截取标题中 # 之前的部分 */
						String title = pub.getTitle();
						// Example: "Issue#12" splits into "Issue" and "12", and "Issue" is used.
						// "###" splits into an empty array, so the length check keeps the whole
						// title. A title with no "#" skips all three removals.
						if(!TextUtils.isEmpty(title)&&title.contains("#")){
							String[] strs = title.split("#");
							if(strs.length>0){
								title=strs[0];
							}
							
							// Removes the trimmed title from static collections held by
							// PubListActivity and PeriodReadActivity, and through a static call on
							// PeriodOrderedProductListActivity.
							PubListActivity.mAlreadyExist.remove(title);
							PeriodReadActivity.mHasDownload.remove(title);
							PeriodOrderedProductListActivity.removeTitleFromDownloadList(title);
														
						}
						// The inbox checkbox is read here on the worker thread, after the confirm
						// dialog has closed.
						PubManager.getInstance().deletePub(pub,
								chkSyncDeleteInbox.isChecked(), true);
						HandlerMessageUtils.sendMessage(singleHandleProgressHandler,
								new String[]{SINGLE_HANDLE_KEY_MESSAGE_STEP},
								new Object[]{SINGLE_HANDLE_STEP_DELETE_COMPLETE});
					}
				}).start();
			}
		});
		buttonNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * 锁定PUB
	 * 
	 * @param pub
	 */
	public void lockPub(final Pub pub) {
		// The same MMSReceiver bracketing as batchLockThread, applied to one pub, then posts
		// LOCKING_COMPLETE.
		singleHandleProgressDialog = showProgressDialog(R.string.pub_list_activity_lock_tips_locking_title,
				R.string.pub_list_activity_lock_tips_locking_tips);
		singleHandleProgressDialog.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				MMSReceiver.setDoNotWork(true);
				PubManager.getInstance().setPubLockFlag(pub, true);
				MMSReceiver.setDoNotWork(false);
				HandlerMessageUtils.sendMessage(singleHandleProgressHandler,
						new String[]{SINGLE_HANDLE_KEY_MESSAGE_STEP},
						new Object[]{SINGLE_HANDLE_STEP_LOCKING_COMPLETE});
			}
		}).start();
	}

	public void unlockPub(final Pub pub) {
		// Reuses the locking title with the unlocking tips. The worker brackets the change with
		// MMSReceiver.setDoNotWork like lockPub does.
		singleHandleProgressDialog = showProgressDialog(R.string.pub_list_activity_lock_tips_locking_title,
				R.string.pub_list_activity_lock_tips_unlocking_tips);
		singleHandleProgressDialog.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				MMSReceiver.setDoNotWork(true);
				PubManager.getInstance().setPubLockFlag(pub, false);
				MMSReceiver.setDoNotWork(false);
				HandlerMessageUtils.sendMessage(singleHandleProgressHandler,
						new String[]{SINGLE_HANDLE_KEY_MESSAGE_STEP},
						new Object[]{SINGLE_HANDLE_STEP_UNLOCK_COMPLETE});
			}
		}).start();
	}

	/**
	 * There is no MMSReceiver bracketing here, matching the batch read runnable.
	 */
	public void readPub(final Pub pub) {
		singleHandleProgressDialog = showProgressDialog(R.string.pub_list_activity_set_readed_unread_title,
				R.string.pub_list_activity_set_readed_tips);
		singleHandleProgressDialog.show();
		
		new Thread(new Runnable() {
			public void run() {
				PubManager.getInstance().setPubReadFlag(pub, true);
				HandlerMessageUtils.sendMessage(singleHandleProgressHandler,
						new String[]{SINGLE_HANDLE_KEY_MESSAGE_STEP},
						new Object[]{SINGLE_HANDLE_STEP_SET_READED_COMPLETE});
			}
		}).start();
	}

	/**
	 * 标记未读
	 * 
	 * @param pub
	 */
	public void unreadPub(final Pub pub) {
		// Same as readPub with the flag cleared, posting SET_UNREAD_COMPLETE.
		singleHandleProgressDialog = showProgressDialog(R.string.pub_list_activity_set_readed_unread_title,
				R.string.pub_list_activity_set_unread_tips);
		singleHandleProgressDialog.show();
		
		new Thread(new Runnable() {
			public void run() {
				PubManager.getInstance().setPubReadFlag(pub, false);
				HandlerMessageUtils.sendMessage(singleHandleProgressHandler,
						new String[]{SINGLE_HANDLE_KEY_MESSAGE_STEP},
						new Object[]{SINGLE_HANDLE_STEP_SET_UNREAD_COMPLETE});
			}
		}).start();
	}
	
    
    /**
     * Uses the two-argument createProgressDialog. The batch paths call the four-argument form with
     * STYLE_HORIZONTAL so they can show a count.
     */
    public CustomProgressDialog showProgressDialog(int title, int message) {
    	return DialogBuilder.createProgressDialog(activity,title, message);
    }
    
    /**
     * Returns a new instance on every call, so dialogs, stored handler and batch runnables are
     * never shared between callers.
     */
    public static HeliarService getInstance(Activity activity){
    	return new HeliarService(activity);
    }
}
