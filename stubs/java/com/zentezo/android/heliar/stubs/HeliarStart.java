/*
 * The start (not part of the app): runs Heliar under Robolectric, which stands in for the phone.
 * It does only the phone's part (PhoneHost), launches the launcher activity Heliar, lets it run
 * until MainActivity shows, prints the text the screens show and the stored publications, saves
 * PNG pictures of the startup and main screens under target/, and exports the inbox MMS as text
 * files (MMSExporter). Run it with stubs/start.
 */
package com.zentezo.android.heliar.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.android.heliar.Heliar;
import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.gui.MainActivity;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.raw.mms.MMSParser;
import com.zentezo.android.heliar.raw.mms.tools.MMSExporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeliarStart {

	@Test
	public void start() throws Exception {
		StubServers.start();
		Application app = RuntimeEnvironment.getApplication();
		PhoneHost.install(app);
		Activity heliar = Robolectric.buildActivity(Heliar.class).setup().get();
		Intent next = runUntilStarted(heliar, 60000);
		TextView tips = (TextView) heliar.findViewById(R.id.tips);
		System.out.println("[startup] tips: " + (tips == null ? "" : tips.getText()));
		screenshot(heliar, "start-startup.png");
		if (next == null) {
			throw new IllegalStateException("MainActivity was not started");
		}
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Activity reading = PhoneHost.startTab(main, MainActivity.TAB_SPEC_READING).get();
		idle(2000);
		printTexts("[main]", main.getWindow().getDecorView());
		printTexts("[reading]", reading.getWindow().getDecorView());
		screenshot(reading, "start-main.png");
		System.out.println("[store] publications:");
		for (Pub pub : PubManager.getInstance().getPubs()) {
			System.out.println("  " + pub.getTitle() + " | category " + pub.getCategory() + " | "
					+ pub.getRootNode().getChildNodes().size() + " top nodes");
		}
		MMSExporter.export(MMSParser.listMMS(true));
		File[] exported = new File(Environment.getExternalStorageDirectory(), "mb").listFiles();
		System.out.println("[export] " + (exported == null ? 0 : exported.length) + " text files under "
				+ new File(Environment.getExternalStorageDirectory(), "mb"));
	}

	/** Runs the main looper until the activity starts another one, or the time is up. */
	public static Intent runUntilStarted(Activity activity, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	public static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	public static void printTexts(String prefix, View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(prefix + " " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(prefix, group.getChildAt(i));
			}
		}
	}

	public static void screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView().getRootView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[picture] " + file.getAbsolutePath());
	}
}
