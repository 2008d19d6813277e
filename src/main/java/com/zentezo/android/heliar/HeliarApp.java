/*
 * Application subclass that, when the process starts, opens the publication database, reads the
 * titles of cancelled subscriptions into the static list delPubTitles, and records whether a
 * network is available. Static flags here are read and written by the activities to share startup
 * and sync state. onTerminate clears the list and resets Heliar.isLoadMMSFromMMSDB.
 */
package com.zentezo.android.heliar;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zentezo.android.heliar.pub.storage.SQLitePubStorageManager;

import java.util.ArrayList;
import java.util.List;

public class HeliarApp extends Application {

	public static final String OS_VERSION_TAG = "android";

	// 已退订的定制订阅
	public static List<String> delPubTitles = new ArrayList<String>();

	private static Context mContext;
	private static SQLitePubStorageManager dbHelper = null;
	private static ConnectivityManager cm;

	// startup status,prevent start many heliar when multi-start
	public static boolean isStartUpRunning = false;
	public static boolean isSyncRunning = false;
	public static String currentActivityName = "";
	public static boolean isNetworkEnable = true;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		dbHelper = new SQLitePubStorageManager(mContext);
		isNetworkEnable = isNetworkEnable();
		initDelPubs();
	}

	/**
	 * Adds the pubTitle of every row in the deleted-pub table, keeping duplicates. A
	 * SQLiteException leaves the rows read so far, and the finally block always closes the cursor.
	 */
	private static void initDelPubs() {
		Cursor c = null;
		try {
			c = dbHelper.getReadableDatabase().query(SQLitePubStorageManager.TABLE_NAME_DELETE_PUB, null, null, null, null, null, null);
			if (c != null) {
				Log.i(Heliar.LOG_TAG, "HeliarApp#initDelPubs#c.count:" + c.getCount());
			} else {
				Log.i(Heliar.LOG_TAG, "HeliarApp#initDelPubs#c:" + c);
			}
			int pubTitleIndex = c.getColumnIndex("pubTitle");
			while (c.moveToNext()) {
				String title = c.getString(pubTitleIndex);
				delPubTitles.add(title);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		delPubTitles.clear();
		Heliar.isLoadMMSFromMMSDB = false;
	}

	/**
	 * mContext must be set by onCreate first. The ConnectivityManager is cached in a static field,
	 * and the result is true only when an active network exists and reports itself available.
	 */
	public static boolean isNetworkEnable() {
		if (cm == null) {
			cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (cm == null) {
			return false;
		} else {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isAvailable();
		}
	}
}
