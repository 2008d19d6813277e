/*
 * Startup screen that either runs a background check of subscription state and client updates, or
 * starts the publication sync directly, and shows progress from messages posted to its handler.
 * Every progress message carries an int under "SYN_STEP". The handler sets the tip text for each
 * step. On the sync-complete step, or when the SD-card dialog is cancelled, it opens MainActivity
 * and finishes. The check thread posts CHECK_USER_REGIST only when the server reports the user
 * removed, then always posts CHECK_UPDATE, whose handler passes control to HeliarService to
 * upgrade or, on an exception, to start the sync. onCreate stores the device id and a default MMS
 * subject in public static fields.
 */
package com.zentezo.android.heliar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.zentezo.android.heliar.activities.PeriodReadActivity;
import com.zentezo.android.heliar.activities.service.DataActivity;
import com.zentezo.android.heliar.activities.service.HeliarService;
import com.zentezo.android.heliar.gui.MainActivity;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.pub.SyncService;
import com.zentezo.android.heliar.ui.DialogBuilder;
import com.zentezo.android.heliar.ui.widget.CustomProgressDialog;
import com.zentezo.android.heliar.update.UpdateInfo;
import com.zentezo.android.heliar.update.UpdateManager;
import com.zentezo.android.heliar.utils.Configuration;
import com.zentezo.android.heliar.utils.ContextFactory;
import com.zentezo.android.heliar.utils.HeliarUtils;
import com.zentezo.android.heliar.utils.HttpUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

/**
 * Startup screen. It either checks for an update and registration state, or starts the publication
 * sync, and moves on to MainActivity when the handler receives the sync-complete step.
 */
public class Heliar extends Activity implements DataActivity {
	public static final String LOG_TAG = "Heliar-Log";
	private static Preferences mAspirePref;
	/**
	 * CHECK_UPDATE and CHECK_USER_REGIST share one switch with the SyncService step constants, so
	 * their values must differ from those constants; duplicate case labels would not compile.
	 */
	private static final int CHECK_UPDATE = 1000;// 更新通知
	public static final long ONE_HOUR_MILLI = 60 * 60 * 1000;
	/**
	 * Set before the check thread starts, so a later onResume takes the sync branch instead of
	 * calling start on the same Thread again, which Thread forbids.
	 */
	private boolean isUpdating = false;
	private UpdateInfo updateInfo;
	public static final int STARTUP_SYNC_MMS_COUNT = 8;// 同步完成标记
	public static String progressFormat = "(%d/%d)";
	public static String defaultSubjectForMMS = null;
	private static final int CHECK_USER_REGIST = 1001;// 用户订购注销
	public static String deviceIMEI = null;
	// 是否已经从本地加载数据
	public static boolean isLoadFromLocal = false;
	// 是否需要继续加载被换出去的数据
	public static boolean isNeedLoadRestMMS = false;
	//是否从数据库中加载
	public static boolean isLoadMMSFromMMSDB = true;
	/**
	 * Progress bar Handler
	 */
	Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// The tips view is looked up again for each message, so every step writes into the
			// current layout.
			TextView progTips = (TextView) findViewById(R.id.tips);
			Bundle data = msg.getData();
			// A message without "SYN_STEP" reads as 0 and falls through to default unless one of
			// the step constants is 0.
			int step = data.getInt("SYN_STEP");
			switch (step) {
			// fetch mms data
			case SyncService.HANDLER_MESSAGE_LOAD_LOCAL_PUB:
				progTips.setText(R.string.heliar_startup_step_tips_load_local_data);
				break;
			case SyncService.HANDLER_MESSAGE_GET_NEWBIE_MMS:
				progTips.setText(R.string.heliar_startup_step_tips_check_mms_data);
				break;
			// update offline database
			case SyncService.HANDLER_MESSAGE_STORE_PUB:
				int count = data.getInt("BUNLD_DATA_NEWBIE_MMS_COUNT");
				int current = data.getInt("BUNLD_DATA_CURRENT_HANDLE_COUNT");
				String tips = getResources().getString(R.string.heliar_startup_step_tips_generate_pub_list);
				// For example, current 3 and count 8 append "(3/8)" to the tip string through
				// progressFormat "(%d/%d)".
				progTips.setText(new StringBuilder(tips).append(String.format(progressFormat, current, count)).toString());
				break;
			// launch main page
			case SyncService.HANDLER_MESSAGE_SYN_COMPTETE:
				Intent mainPage = new Intent(Heliar.this, MainActivity.class);
				startActivityForResult(mainPage, 0);
				// Finishing removes the startup screen from the back stack, so leaving
				// MainActivity does not return here.
				finish();
				break;
			// exceptions occured, inspect your sdcard
			case SyncService.HANDLER_MESSAGE_SDCARD_NOT_AVAILABLE:
				CustomProgressDialog cpd = DialogBuilder.createProgressDialog(Heliar.this,
						R.string.notify_message_sdcard_not_available_tick, R.string.notify_message_sdcard_not_available_message);
				cpd.setCancelable(true);
				cpd.show();
				// The dialog is cancelable, so the back key cancels it, and cancelling still moves
				// on to the main page.
				cpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Intent mainPage = new Intent(Heliar.this, MainActivity.class);
						startActivityForResult(mainPage, 0);
						finish();
					}
				});
				break;
			case CHECK_UPDATE:
				try {
					// A failed upgrade goes on to the startup sync, so it never stops the startup
					// screen.
					HeliarService.getInstance(Heliar.this).upgradeClient(progressHandler, updateInfo);
				} catch (Exception e) {
					Log.e(LOG_TAG, "upgrade failed", e);
					HeliarService.getInstance(Heliar.this).startSyncPub(progressHandler);
				}
				break;
			case CHECK_USER_REGIST:
				// Runs only when the check thread found the user removed on the server, and it is
				// posted before CHECK_UPDATE, so the cache is cleared before the upgrade step
				// runs.
				PeriodReadActivity.clearCache();
				break;
			default:
				break;
			}

		}

	};

	// 检测用户更新
	private Runnable checkUpdate = new Runnable() {
		@Override
		public void run() {
			// 检测服务端用户订购服务状态，若用户退订，清除客户端订购缓存信息
			checkUserRegState();
			System.out.println("check regist state:" + PeriodReadActivity.isKickedOutServer);
			if (PeriodReadActivity.isKickedOutServer) {
				Message msg = progressHandler.obtainMessage();
				Bundle data = new Bundle();
				data.putInt("SYN_STEP", CHECK_USER_REGIST);
				msg.setData(data);
				progressHandler.sendMessage(msg);
			}
			// 检测客户端版本升级状态
			updateInfo = UpdateManager.checkUpdate(Heliar.this);
			Message msg = progressHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("SYN_STEP", CHECK_UPDATE);
			msg.setData(data);
			progressHandler.sendMessage(msg);
		}
	};

	/**
	 * A Thread object can be started only once, which is why isUpdating guards the start in
	 * onResume.
	 */
	private Thread checkUpdateThread = new Thread(checkUpdate);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent mIntent = new Intent();
		mIntent.setAction("heliar.intent.action.STARTUP");
		// Announces startup to broadcast receivers before the layout is set.
		sendBroadcast(mIntent);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.heliar_ui_startup);

		defaultSubjectForMMS = getString(R.string.personal_mms_invalid_subject);
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the phone-state permission and can return null, in which case x-uid is
		// sent as null.
		deviceIMEI = telephonyManager.getDeviceId();

	}

	@Override
	protected void onResume() {
		super.onResume();
		ContextFactory.init(this);
		// check update whether is available

		if (Preferences.getInstance(this).getAutoUpgrade() && !isUpdating) {
			Log.d(LOG_TAG, "------------Heliar#Update------------");
			isUpdating = true;
			checkUpdateThread.start();
		} else {
			Log.d(LOG_TAG, "------------Heliar#Sync------------");
			if (!HeliarApp.isStartUpRunning) {
				HeliarService.getInstance(this).startSyncPub(progressHandler);
			}
		}
	}

	@Override
	public void refreshUIAndData() {

	}

	@Override
	protected void onStart() {
		super.onStart();
		// mAspirePref is static and set here in onStart, which runs before onResume, so
		// checkUserRegState finds it set when the thread reads it.
		if (mAspirePref == null) {
			mAspirePref = Preferences.getInstance(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A check still running when the screen pauses is interrupted and the reference dropped,
		// so no later call reuses that Thread object.
		if (checkUpdateThread != null) {
			if (checkUpdateThread.isAlive()) {
				checkUpdateThread.interrupt();
				checkUpdateThread = null;
			}
		}
	}

	/**
	 * Posts to the configured subscription URL only when the user is registered and a phone number
	 * is stored, then sets PeriodReadActivity.isKickedOutServer from the response. On
	 * ClientProtocolException or IOException the trace is printed and the flag keeps its previous
	 * value.
	 */
	private void checkUserRegState() {
		boolean isRegist = mAspirePref.isRegistOnServer();
		System.out.println("-isRegist-" + isRegist);
		if (isRegist) {
			String mPubOrderUrl = Configuration.getInstance().getConfiguration("period.server.product.category");
			String phoneNumber = mAspirePref.getStringPreference("PREF_PERIOD_PUB_READ_REGIST_NUMBER", "");
			if (!TextUtils.isEmpty(phoneNumber)) {
				HashMap<String, Object> header = new HashMap<String, Object>();
				// Sends, for example, "android 4.4" on a device whose release string is 4.4.
				header.put("user-agent", HeliarApp.OS_VERSION_TAG + " " + Build.VERSION.RELEASE);
				header.put("clientVer", HeliarUtils.getVersion());
				header.put("channel", HeliarUtils.getChannel());
				if (!TextUtils.isEmpty(phoneNumber)) {
					header.put("x-up-calling-line-id", phoneNumber);
				}
				header.put("x-uid", deviceIMEI);

				// the parameters for checking the subscription service
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("type", "json");

				try {
					HttpResponse result = HttpUtils.doPost(mPubOrderUrl, header, params);
					PeriodReadActivity.isKickedOutServer = PeriodReadActivity.isKickedOutServer(result);
				} catch (ClientProtocolException e) {

					e.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}
	}

}
