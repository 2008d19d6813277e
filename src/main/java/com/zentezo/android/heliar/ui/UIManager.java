/*
 * Startup helpers: prepareStartup shows the startup layout on the Activity held by ContextFactory,
 * then triggers PubManager creation on a new thread and returns without waiting for it; resize
 * scales a bitmap to a fixed 50 by 50 drawable.
 */
package com.zentezo.android.heliar.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.utils.ContextFactory;

public class UIManager {

	public static final String PUB_LIST_TITLE = "pubTitle";
	public static final String PUB_LIST_COVER = "pubCover";
	public static final String PUB_LIST_DESC = "pubDesc";

	public static final int PUB_IMAGE_HEIGHT = 50;
	public static final int PUB_IMAGE_WIDTH = 50;

	public static void prepareStartup() {
		// ContextFactory must hold an Activity here, or the cast throws ClassCastException.
		Activity mainActivity = (Activity) ContextFactory.getInstance();
		mainActivity.setContentView(R.layout.heliar_ui_startup);
		// PubManager is initialised on a background thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PubManager.getInstance();
			}
		}).start();
	}

	/**
	 * 对Bimap图片进行缩放，生成Drawable
	 * @param origin		原始Bimap图片
	 * @return			缩放后的Drawable
	 */
	public static BitmapDrawable resize(Bitmap origin) {
		BitmapDrawable bd = new BitmapDrawable(Bitmap.createScaledBitmap(origin,
				PUB_IMAGE_WIDTH, PUB_IMAGE_HEIGHT, false));
		return bd;
	}
}
