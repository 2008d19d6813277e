package com.zentezo.android.heliar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentezo.android.heliar.activities.PubRenderActivity;
import com.zentezo.android.heliar.gui.MainActivity;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.stubs.HeliarStart;
import com.zentezo.android.heliar.stubs.PhoneHost;
import com.zentezo.android.heliar.ui.widget.AudioPlayButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	private Activity reading;

	@Before
	public void setUp() throws Exception {
		StartupImportTest.newProcess();
		PhoneHost.install(RuntimeEnvironment.getApplication());
		StartupImportTest.start();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		reading = PhoneHost.startTab(main, MainActivity.TAB_SPEC_READING).get();
		HeliarStart.idle(300);
	}

	static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	private int rowOf(String prefix) {
		for (int i = 0; i < PubManager.getInstance().getPubs().size(); i++) {
			if (PubManager.getInstance().getPubs().get(i).getTitle().startsWith(prefix)) {
				return i;
			}
		}
		throw new AssertionError(prefix);
	}

	private int mmsRead(int mmsId) {
		Cursor c = reading.getContentResolver().query(Uri.parse("content://mms/" + mmsId), null, null, null, null);
		c.moveToFirst();
		int read = c.getInt(c.getColumnIndex("read"));
		c.close();
		return read;
	}

	@Test
	public void listShowsPublicationsAndTapOpensTheReader() throws Exception {
		ListView list = findList(reading.getWindow().getDecorView());
		assertEquals(6, list.getAdapter().getCount());
		int row = rowOf("安徽手机报");
		String shown = list.getAdapter().getItem(row).toString();
		assertTrue(shown, shown.contains("=安徽手机报 第120期,") || shown.contains("=安徽手机报 第120期}"));
		Pub pub = PubManager.getInstance().getPubs().get(row);
		assertFalse(pub.isReadFlag());
		shadowOf(list).performItemClick(row);
		Intent intent = shadowOf(reading).getNextStartedActivity();
		assertEquals(PubRenderActivity.class.getName(), intent.getComponent().getClassName());

		Activity reader = Robolectric.buildActivity(PubRenderActivity.class, intent).setup().get();
		LinearLayout root = (LinearLayout) reader.findViewById(R.id.pubContentRenderScrollRootView);
		for (int i = 0; i < 100 && root.getChildCount() == 0; i++) {
			HeliarStart.idle(50);
		}
		String page = texts(reader.getWindow().getDecorView());
		assertTrue(page, page.contains("【要闻】"));
		assertTrue(page, page.contains("合肥地铁五号线今日开通运营"));
		assertTrue(page, page.contains(reader.getString(R.string.outline_frame_render_play_button)));
		assertTrue(PubManager.getInstance().getPubById(pub.getId()).isReadFlag());
		assertEquals(1, mmsRead(pub.getOriginalMMSId()));
	}

	@Test
	public void playButtonTogglesToStop() throws Exception {
		Intent intent = new Intent(reading, PubRenderActivity.class).putExtra("pubId",
				PubManager.getInstance().getPubs().get(rowOf("安徽手机报")).getId());
		Activity reader = Robolectric.buildActivity(PubRenderActivity.class, intent).setup().get();
		LinearLayout root = (LinearLayout) reader.findViewById(R.id.pubContentRenderScrollRootView);
		for (int i = 0; i < 100 && root.getChildCount() == 0; i++) {
			HeliarStart.idle(50);
		}
		AudioPlayButton play = findPlay(root);
		play.performClick();
		assertEquals(reader.getString(R.string.outline_frame_render_stop_button), play.getText().toString());
	}

	static AudioPlayButton findPlay(View view) {
		if (view instanceof AudioPlayButton) {
			return (AudioPlayButton) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AudioPlayButton found = findPlay(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
