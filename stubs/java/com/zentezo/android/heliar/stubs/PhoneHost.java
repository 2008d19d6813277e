/*
 * The phone's part under Robolectric (not part of the app): puts the MMS store stand-in in place,
 * mounts external storage with free space, grants the phone-state permission and gives the
 * activity manager a running task, as the device would; gives the activity thread the system
 * context that an ActivityGroup's LocalActivityManager launches with. Used by the start and by the
 * tests.
 */
package com.zentezo.android.heliar.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TabHost;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Collections;

public class PhoneHost {

	/** Sets up the phone and returns the MMS store stand-in, loaded with the sample messages. */
	public static MmsStoreProvider install(Application app) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sdcard = Environment.getExternalStorageDirectory();
		sdcard.mkdirs();
		ShadowStatFs.registerStats(sdcard, 100000, 50000, 50000);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		setForeground(app, "com.zentezo.android.heliar.gui.MainActivity");
		Object thread = ReflectionHelpers.callStaticMethod(android.app.ActivityThread.class, "currentActivityThread");
		ReflectionHelpers.setField(thread, "mSystemContext", app.getBaseContext());
		// The launch asks the package manager for the SDK sandbox package, which Robolectric's
		// package manager service does not answer: the phone has none by that name.
		Object packageManager = app.getBaseContext().getPackageManager();
		final Object service = ReflectionHelpers.getField(packageManager, "mPM");
		Class<?> serviceType = ReflectionHelpers.loadClass(PhoneHost.class.getClassLoader(), "android.content.pm.IPackageManager");
		ReflectionHelpers.setField(packageManager, "mPM", java.lang.reflect.Proxy.newProxyInstance(
				serviceType.getClassLoader(), new Class<?>[] { serviceType }, (proxy, method, args) -> {
					if (method.getName().equals("getSdkSandboxPackageName")) {
						return "com.android.sdksandbox";
					}
					try {
						return method.invoke(service, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw e.getCause();
					}
				}));
		return Robolectric.setupContentProvider(MmsStoreProvider.class, "mms");
	}

	/**
	 * Starts the content activity of a tab inside its TabActivity, as the system's
	 * LocalActivityManager does (Robolectric's TabHost only records the tab's intent).
	 */
	public static ActivityController<? extends Activity> startTab(Activity tabActivity, String tag) {
		TabHost tabHost = (TabHost) tabActivity.findViewById(android.R.id.tabhost);
		ShadowTabHost shadowTabHost = org.robolectric.shadow.api.Shadow.extract(tabHost);
		TabHost.TabSpec spec = shadowTabHost.getSpecByTag(tag);
		Intent intent = ((ShadowTabHost.ShadowTabSpec) org.robolectric.shadow.api.Shadow.extract(spec)).getContentAsIntent();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) ReflectionHelpers.loadClass(
				PhoneHost.class.getClassLoader(), intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		ReflectionHelpers.setField(Activity.class, controller.get(), "mParent", tabActivity);
		return controller.setup();
	}

	/** Makes the named activity the top of the running task, as the system reports it. */
	public static void setForeground(Application app, String className) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(className.startsWith("com.zentezo") ? app.getPackageName() : "com.android.launcher",
				className);
		task.baseActivity = task.topActivity;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}
}
