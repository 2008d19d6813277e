/*
 * Hosts the periodical-reading screens inside one ActivityGroup. It picks one of three child
 * screens (registration, publication list or ordered-product list) and shows that child's window
 * as the group's own content. The lifecycle callbacks set up shared static state: the storage
 * directory, the order file, the registered phone number from preferences, and the downloaded-item
 * list, which is restored on each resume and cleared on stop. Back and menu keys are routed to the
 * current child; back on the list or registration screen opens an exit confirmation. Static
 * helpers parse server JSON into lists of maps, detect a kicked-out response header and reset
 * stored registration state.
 */
package com.zentezo.android.heliar.activities;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zentezo.android.heliar.HeliarApp;
import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.periodread.OrderedPub;
import com.zentezo.android.heliar.periodread.Product;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.pub.ServiceManager;
import com.zentezo.android.heliar.pub.storage.SDCardFileStorageService;
import com.zentezo.android.heliar.utils.ContextFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeriodReadActivity extends ActivityGroup {
	private static final String TAG = "PeriodReadActivity";
	public static final String PERIOD_ORDERED_PRODUCT_LIST_ACTIVITY = "PeriodOrderedProductListActivity";
	public static final String REGIST_ACTIVITY = "RegistActivity";
	public static final String PERIOD_PUB_LIST_ACTIVITY = "PeriodPubListActivity";

	public static final String PERIOD_DIR = "period";
	public static final String PUB_LIST_DETAILS = "pub_list_details.json";
	public static final String OEDER_INFO = "order_info.json";
	public static final int ORDER_TAG = 1;
	public static final int PUB_LIST_DETAILS_TAG = 2;
	/**
	 * Set only in onCreate, so getPeriodDir and onStart depend on some instance having been
	 * created first; both dereference it while periodDir is still null.
	 */
	private static SDCardFileStorageService fileOperater = null;

	public static File periodDir = null;

	public static String phoneNumber = null;
	public static File orderInfo;
	public static int productId = -1;

	/**
	 * Points to the most recently created instance; the navigation methods go through it rather
	 * than through this.
	 */
	public static PeriodReadActivity periodRead;

	public static String verifcateCode = "";

	public static boolean isClickChanged = false;

	/**
	 * Refreshed from preferences on every onResume, before goCurrentActivity reads it.
	 */
	private boolean isRegist = false;

	/**
	 * Filled on resume from a comma-separated preference by initHasDownloadList, and emptied on
	 * stop and by clearCache.
	 */
	public static List<String> mHasDownload = new ArrayList<String>();

	/**
	 * Emptied on stop and by clearCache, together with mHasDownload.
	 */
	public static List<String> mIsDownloading = new ArrayList<String>();

	public static boolean isKickedOutServer = false;

	public static final String CONFIG_PERIOD_PRODUCT_LIST_URL = "period.server.productlist";
	public static final String CONFIG_PERIOD_PRODUCT_CATEGORY_URL = "period.server.product.category";
	public static final String CONFIG_PERIOD_PRODUCT_DOWNLOAD_URL = "period.server.product.download";

	public static final String CONFIG_PERIOD_VERIFICATE_CODE_URL = "period.server.verificater";

	// 登录注册服务器的url
	public static final String CONFIG_PERIOD_REG_URL = "period.server.account.regist";
	// 注销服务器的url
	public static final String CONFIG_PERIOD_UNREG_URL = "period.server.account.unregist";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "PeriodReadActivity@" + hashCode() + " onCreate");
		periodRead = this;
		fileOperater = (SDCardFileStorageService) ServiceManager.getInstance()
				.getFileStorageService();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "PeriodReadActivity@" + hashCode() + " onStart");
		// Created lazily and kept for the life of the process, the same way getPeriodDir does it;
		// the result of mkdirs is not checked.
		if (periodDir == null) {
			periodDir = new File(fileOperater.getHeliarHomeDirectory(),
					PERIOD_DIR);
			if (!periodDir.exists()) {
				periodDir.mkdirs();
			}
		}
		// Only names the file inside periodDir, so it must come after periodDir is set; nothing is
		// written here.
		if (orderInfo == null) {
			orderInfo = new File(periodDir, OEDER_INFO);
		}
		// Reloaded only while empty, so a number already held in memory is kept across restarts of
		// the group.
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = Preferences.getInstance(ContextFactory.getInstance())
					.getStringPreference(
							"PREF_PERIOD_PUB_READ_REGIST_NUMBER", "");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "PeriodReadActivity@" + hashCode() + " onResume");
		// Order matters: the download list and the registration flag are restored before
		// goCurrentActivity, which uses isRegist to choose the first child.
		initHasDownloadList();
		isRegist = Preferences.getInstance(this).isRegistOnServer();
		goCurrentActivity(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "PeriodReadActivity@" + hashCode() + " onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "PeriodReadActivity@" + hashCode() + " onStop");
		// The in-memory lists are dropped on stop; on the next resume only mHasDownload is
		// rebuilt, from its preference.
		mHasDownload.clear();
		mIsDownloading.clear();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "PeriodReadActivity@" + hashCode() + " onDestroy");

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu opens the current child's options menu, and back is forwarded to the child as a
		// key-down; both assume a child is already showing.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			(getLocalActivityManager().getCurrentActivity()).openOptionsMenu();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			final Activity activity = getLocalActivityManager()
					.getCurrentActivity();
			activity.onKeyDown(keyCode, event);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "PeriodReadActivity#onKeyDown:" + keyCode);
		boolean flag = true;
		// Back is always consumed here (returns true) and handled as navigation; other keys get
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goCurrentActivity(true);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * With no child yet, an unregistered user gets registration; a registered user gets
	 * HeliarApp.currentActivityName if set, or else the publication list. With the ordered list
	 * showing, back always returns to the publication list, and a resume returns there only when
	 * currentActivityName is not the ordered-list name.
	 */
	private void goCurrentActivity(boolean isBackKey) {
		Activity activity = periodRead.getLocalActivityManager()
				.getCurrentActivity();
		Log.i(TAG, "PeriodReadActivity#goToCurrentActivity#activity:"
				+ activity + "; currentActivityName:"
				+ HeliarApp.currentActivityName);
		if (activity == null) {
			// 应该是第一次进入到PeriodReadActivity
			if (!isRegist) {
				goToSpecialActivity(REGIST_ACTIVITY);
			} else {
				if (!TextUtils.isEmpty(HeliarApp.currentActivityName)) {
					goToSpecialActivity(HeliarApp.currentActivityName);
				} else {
					goToSpecialActivity(PERIOD_PUB_LIST_ACTIVITY);
				}
			}
		} else {
			if (activity instanceof PeriodOrderedProductListActivity) {
				// 预订分期阅读的列表活动，返回期刊列表
				if (!isBackKey
						&& !PERIOD_ORDERED_PRODUCT_LIST_ACTIVITY
								.equals(HeliarApp.currentActivityName)) {
					goToSpecialActivity(PERIOD_PUB_LIST_ACTIVITY);
				} else if (isBackKey) {
					goToSpecialActivity(PERIOD_PUB_LIST_ACTIVITY);
				}

			} else if ((activity instanceof PeriodPubListActivity)
					|| (activity instanceof RegistActivity)) {
				/**
				 * 期刊列表活动和注册活动下按back键会弹出退出确认框
				 */
				if (isBackKey) {
					// Back on the publication list or the registration screen asks for
					// confirmation instead of leaving at once.
					showConfirmDialog(this);
				}

			}
		}
	}

	/**
	 * name must be empty or one of the three screen constants, because any other value leaves
	 * intent null. An empty or registration name opens RegistActivity only when unregistered, and
	 * otherwise the publication list, still under the given id.
	 */
	private void goToSpecialActivity(String name) {
		Intent intent = null;
		Log.d(TAG, "#goToSpecialActivity#name:" + name);
		if (TextUtils.isEmpty(name) || REGIST_ACTIVITY.equals(name)) {
			if (!isRegist) {
				intent = new Intent(this, RegistActivity.class);
			} else {
				intent = new Intent(this, PeriodPubListActivity.class);
			}
		} else if (PERIOD_PUB_LIST_ACTIVITY.equals(name)) {
			// 期刊列表活动
			intent = new Intent(this, PeriodPubListActivity.class);
		} else if (PERIOD_ORDERED_PRODUCT_LIST_ACTIVITY.equals(name)) {
			// 预订分期阅读的列表活动
			intent = new Intent(this, PeriodOrderedProductListActivity.class);
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// name doubles as the LocalActivityManager id, and the child's decor view replaces the
		// group's whole content, so only one child is visible at a time.
		Window window = periodRead.getLocalActivityManager().startActivity(name,
				intent);
		View v = window.getDecorView();
		periodRead.setContentView(v);
	}

	/**
	 * menuId selects the layout. ORDER_TAG expects {"Response":{"products":[...]}}, and any other
	 * value expects {"Response":[...]}. Each row becomes one map added to the caller's list. For
	 * example, two ORDER_TAG rows add two maps with 15 keys each, and PUB_LIST_DETAILS_TAG rows
	 * get 7 keys each.
	 */
	public static void parseOrderInfo(List<Map<String, Object>> list,
			String results, int menuId) {
		JSONObject resultJson, responseJson;
		try {
			resultJson = new JSONObject(results);
			JSONArray rowsJson;
			if (menuId == PeriodReadActivity.ORDER_TAG) {
				responseJson = resultJson.getJSONObject("Response");
				rowsJson = responseJson.getJSONArray("products");

			} else {
				rowsJson = resultJson.getJSONArray("Response");
			}
			int rowCount = rowsJson.length();
			for (int i = 0; i < rowCount; i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				JSONObject obj = rowsJson.getJSONObject(i);
				switch (menuId) {
				case PeriodReadActivity.ORDER_TAG:
					Product product = new Product();

					// The model object only supplies a default when a key is absent; the map
					// always receives every key, holding either the parsed value or that default.
					if (obj.has("id")) {
						product.id = obj.getInt("id");
					}
					item.put("id", product.id);
					if (obj.has("name")) {
						product.name = obj.getString("name");
					}
					item.put("name", product.name);
					if (obj.has("cordKey")) {
						product.cordKey = obj.getString("cordKey");
					}
					item.put("cordKey", product.cordKey);
					if (obj.has("cordNum")) {
						product.cordNum = obj.getString("cordNum");
					}
					item.put("cordNum", product.cordNum);
					if (obj.has("cover")) {
						product.cover = obj.getString("cover");
					}
					item.put("cover", product.cover);
					if (obj.has("description")) {
						product.description = obj.getString("description");
					}
					item.put("description", product.description);
					if (obj.has("icon")) {
						product.icon = obj.getString("icon");
					}
					item.put("icon", product.icon);
					if (obj.has("intro")) {
						product.intro = obj.getString("intro");
					}
					item.put("intro", product.intro);
					if (obj.has("ordKey")) {
						product.ordKey = obj.getString("ordKey");
					}
					item.put("ordKey", product.ordKey);
					if (obj.has("ordNum")) {
						product.ordNum = obj.getString("ordNum");
					}
					item.put("ordNum", product.ordNum);
					if (obj.has("order")) {
						product.order = obj.getInt("order");
					}
					item.put("order", product.order);
					if (obj.has("serviceCode")) {
						product.serviceCode = obj.getString("serviceCode");
					}
					item.put("serviceCode", product.serviceCode);
					if (obj.has("status")) {
						product.status = obj.getInt("status");
					}
					item.put("status", product.status);
					if (obj.has("trial")) {
						product.trial = obj.getInt("trial");
					}
					item.put("trial", product.trial);
					if (obj.has("vasId")) {
						product.vasId = obj.getString("vasId");
					}
					item.put("vasId", product.vasId);
					break;
				case PeriodReadActivity.PUB_LIST_DETAILS_TAG:
					OrderedPub pub = new OrderedPub();
					if (obj.has("id")) {
						pub.id = obj.getLong("id");
					}
					item.put("id", pub.id);
					if (obj.has("productId")) {
						pub.productId = obj.getInt("productId");
					}
					item.put("productId", pub.productId);
					if (obj.has("icon")) {
						// The "icon" value is read as a long and stored under "icon", unlike the
						// ORDER_TAG branch, where icon is a string.
						pub.iconId = obj.getLong("icon");
					}
					item.put("icon", pub.iconId);
					if (obj.has("pubTime")) {
						pub.pubTime = obj.getString("pubTime");
					}
					item.put("pubTime", pub.pubTime);
					if (obj.has("status")) {
						pub.status = obj.getInt("status");
					}
					item.put("status", pub.status);
					if (obj.has("title")) {
						pub.title = obj.getString("title");
					}
					item.put("title", pub.title);
					if (obj.has("trial")) {
						pub.trial = obj.getInt("trial");
					}
					item.put("trial", pub.trial);
					break;
				default:
					break;
				}
				// Every row is appended, so a menuId matching neither case still adds one empty
				// map per row.
				list.add(item);
			}
		} catch (JSONException e) {
			// A parse error stops the loop, and the caller keeps whatever rows were added before
			// it.
			e.printStackTrace();
		}
	}

	/**
	 * Lazily creates the same directory that onStart prepares, so callers outside the lifecycle
	 * still get a path, provided fileOperater has been set.
	 */
	public static File getPeriodDir() {
		if (periodDir == null) {
			periodDir = new File(fileOperater.getHeliarHomeDirectory(),
					PERIOD_DIR);
			if (!periodDir.exists()) {
				periodDir.mkdirs();
			}
		}
		return periodDir;
	}

	/**
	 * 是否被服务器踢出了
	 * 
	 * @param response
	 * @return
	 */
	public static boolean isKickedOutServer(HttpResponse response) {
		// Scans every header for the exact, case-sensitive name and value. A header
		// "x-up-calling-line-id: invalid" returns true, while "Invalid" does not. The static
		// isKickedOutServer flag is left for the caller to set.
		Header[] headers = response.getAllHeaders();
		boolean result = false;
		for (Header header : headers) {
			if ("x-up-calling-line-id".equals(header.getName())
					&& "invalid".equals(header.getValue())) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Marks the user unregistered and blanks both stored preferences and the in-memory download
	 * lists, so the next resume routes to registration.
	 */
	public static void clearCache() {
		Preferences.getInstance(ContextFactory.getInstance())
				.setRegistOnServer(false);
		Preferences.getInstance(ContextFactory.getInstance())
				.setStringPreference("PREF_PERIOD_PUB_HAS_DOWNLOAD_LIST",
						"");
		Preferences.getInstance(ContextFactory.getInstance())
				.setStringPreference("PREF_PERIOD_PUB_READ_REGIST_NUMBER",
						"");
		PeriodReadActivity.mHasDownload.clear();
		PeriodReadActivity.mIsDownloading.clear();
		PeriodReadActivity.isKickedOutServer = false;
	}

	/**
	 * Rebuilds mHasDownload from a comma-separated preference: "a,b" gives [a, b], "a" gives [a],
	 * and an empty string leaves the list empty. split also drops trailing empty entries, so "a,"
	 * gives [a].
	 */
	private static void initHasDownloadList() {
		String downloadStr = Preferences.getInstance(
				ContextFactory.getInstance()).getStringPreference(
				"PREF_PERIOD_PUB_HAS_DOWNLOAD_LIST", "");
		PeriodReadActivity.mHasDownload.clear();
		if (!TextUtils.isEmpty(downloadStr)) {
			if (downloadStr.contains(",")) {
				String[] downloads = downloadStr.split(",");
				for (String download : downloads) {
					PeriodReadActivity.mHasDownload.add(download);
				}
			} else {
				PeriodReadActivity.mHasDownload.add(downloadStr);
			}
		}
	}

	private void showConfirmDialog(final Activity activity) {
		// The dialog is attached to the group's parent activity, not to this group or the child.
		final Dialog exitConfirmDialog = new Dialog(getParent(),
				R.style.dialogStyle);
		exitConfirmDialog.setContentView(R.layout.heliar_ui_dialog_confirm_exit);
		exitConfirmDialog.setTitle(R.string.pub_list_activity_exit_confirm_title);

		Button buttonYes = (Button) exitConfirmDialog
				.findViewById(R.id.buttonYes);
		Button buttonNo = (Button) exitConfirmDialog
				.findViewById(R.id.buttonNo);

		buttonYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitConfirmDialog.cancel();
				// The dialog is closed first, then the group's own back handling runs.
				onBackPressed();
			}
		});

		buttonNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitConfirmDialog.cancel();
			}
		});
		exitConfirmDialog.show();
	}
}
