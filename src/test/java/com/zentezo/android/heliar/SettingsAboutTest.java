/*
 * Robolectric tests that drive the reading tab's option menu into the settings and about screens
 * and check what those screens change. setUp starts a fresh process through
 * StartupImportTest.mainScreen, which imports the six inbox MMS, and then opens the reading tab.
 * menu clicks an item, checks which activity it starts and returns that intent, so the activity
 * can be built from what the app really sent. The settings test pauses each screen before checking
 * that its choices were kept and followed by the sync and the reader; the about test checks the
 * toast each kind of feedback gives.
 */
package com.zentezo.android.heliar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zentezo.android.heliar.activities.AboutActivity;
import com.zentezo.android.heliar.activities.PreferencesActivity;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.activities.PubListActivity;
import com.zentezo.android.heliar.activities.PubRenderActivity;
import com.zentezo.android.heliar.gui.MainActivity;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.stubs.HeliarStart;
import com.zentezo.android.heliar.stubs.MmsStoreProvider;
import com.zentezo.android.heliar.stubs.PhoneHost;
import com.zentezo.android.heliar.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

	/**
	 * The reading tab of the main screen, made anew for each test; it is cast to PubListActivity
	 * when its list is refreshed.
	 */
	private Activity reading;

	@Before
	public void setUp() throws Exception {
		Activity main = StartupImportTest.mainScreen();
		reading = PhoneHost.startTab(main, MainActivity.TAB_SPEC_READING).get();
	}

	/**
	 * Clicking records the started intent in the shadow instead of launching it, and
	 * getNextStartedActivity takes it off the queue, so each call sees only its own click; if the
	 * item starts nothing the intent is null and the next line throws.
	 */
	private Intent menu(int item, Class<?> expected) {
		shadowOf(reading).clickMenuItem(item);
		Intent intent = shadowOf(reading).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void settingsAreStoredAndChangeTheListOrderAndTheReaderFont() throws Exception {
		ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class,
				menu(PubListActivity.MENU_PREFERENCES, PreferencesActivity.class)).setup();
		((RadioButton) settings.get().findViewById(R.id.preference_item_category_list)).setChecked(true);
		((RadioButton) settings.get().findViewById(R.id.preference_item_font_size_big)).setChecked(true);
		// Boolean preferences are rows in the scroller's root; each row is recognised by the start
		// of its visible text and its own check box is set, turning inbox deletion on and the
		// notification sound off.
		LinearLayout items = (LinearLayout) settings.get().findViewById(R.id.preferencesScrollerRootView);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (ReadingTest.texts(items.getChildAt(i)).startsWith(reading.getString(R.string.preference_item_title_sync_delete_inbox))) {
				((android.widget.CheckBox) items.getChildAt(i).findViewById(R.id.booleanPreferenceValue)).setChecked(true);
			} else if (ReadingTest.texts(items.getChildAt(i)).startsWith(reading.getString(R.string.preference_item_title_notification_sound))) {
				((android.widget.CheckBox) items.getChildAt(i).findViewById(R.id.booleanPreferenceValue)).setChecked(false);
			}
		}
		// The first screen is paused before a second one is built, so the second reads what the
		// first left behind rather than its defaults.
		settings.pause();
		ActivityController<PreferencesActivity> again = Robolectric.buildActivity(PreferencesActivity.class).setup();
		// Sound stays off while the screen shows it again.
		assertFalse(Preferences.getInstance(reading).isNotificationSoundOn());
		// The second screen is also paused before its list choice is checked, so the stored value
		// survives a second save too.
		again.pause();
		assertTrue(((RadioButton) again.get().findViewById(R.id.preference_item_category_list)).isChecked());

		// Imported MMS now leave the inbox.
		MmsStoreProvider store = (MmsStoreProvider) Robolectric.setupContentProvider(MmsStoreProvider.class, "mms");
		store.addMessage(java.util.Arrays.asList("subject: 城市早报 周六版", "from: +8610658004", "date: 1765800000",
				"part: text/plain", "【要闻】周末"), MmsStoreProvider.sampleDir);
		// With inbox deletion on, only the new MMS is removed after its import: seven becomes six,
		// while the list gains a seventh publication.
		PubManager.getInstance().syncMMStoPubs(null);
		StartupImportTest.joinSyncThread();
		// The raw MMS leaves the inbox on a thread of its own, after the sync has stored it.
		StartupImportTest.waitFor(() -> ReadingTest.inboxCount(reading) == 6);
		assertEquals(6, ReadingTest.inboxCount(reading));

		((PubListActivity) reading).refreshUIAndData();
		// The row count and first row are read after refreshUIAndData, under the stored
		// category-list choice.
		ListView list = ReadingTest.findList(reading.getWindow().getDecorView());
		assertEquals(7, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(0).toString().contains("Personal MMS"));

		// The reader is opened by the pubId extra of the first publication whose title starts with
		// the given prefix.
		Intent open = new Intent(reading, PubRenderActivity.class).putExtra("pubId",
				StartupImportTest.pubByTitle("安徽手机报").getId());
		Activity reader = ReadingTest.openReader(open);
		LinearLayout root = (LinearLayout) reader.findViewById(R.id.pubContentRenderScrollRootView);
		TextView content = (TextView) root.getChildAt(1).findViewById(R.id.contentNodeContent);
		// The big font is expected at 26 units times the screen density, for example 39 px at
		// density 1.5; the delta allows for float rounding.
		assertEquals(26f * reader.getResources().getDisplayMetrics().density, content.getTextSize(), 0.01f);
	}

	/**
	 * Toasts are reset so only this send's toasts count. For non-empty text the looper runs in 50
	 * ms steps, up to about 5 s, until two toasts have shown; empty text skips the wait, so its
	 * answer must already be the latest toast when the click returns.
	 */
	private String sendFeedback(Activity about, String text) throws Exception {
		((EditText) about.findViewById(R.id.feedback_text)).setText(text);
		ShadowToast.reset();
		about.findViewById(R.id.feedback_button).performClick();
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() < 2 && !text.isEmpty(); i++) {
			HeliarStart.idle(50);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aboutShowsTheVersionAndSendsFeedbackOnce() throws Exception {
		Activity about = Robolectric.buildActivity(AboutActivity.class,
				menu(PubListActivity.MENU_ABOUT, AboutActivity.class)).setup().get();
		// The about screen shows the version as plain text.
		assertEquals("1.0.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());

		assertEquals(about.getString(R.string.about_activity_feedback_tips_success), sendFeedback(about, "字体再大一点"));
		assertEquals("字体再大一点", StubServers.feedbacks.get(0));
		// Sending the same text twice gives the repeat tip, and empty text gives the empty tip;
		// the size check below proves neither of these reached StubServers.
		assertEquals(about.getString(R.string.about_activity_feedback_tips_failure_repeat_submit),
				sendFeedback(about, "字体再大一点"));
		assertEquals(about.getString(R.string.about_activity_feedback_tips_null), sendFeedback(about, ""));
		assertEquals(1, StubServers.feedbacks.size());

		// With the servers stopped, a new text gets the failure tip instead of a success.
		StubServers.stop();
		assertEquals(about.getString(R.string.about_activity_feedback_tips_failure), sendFeedback(about, "离线"));
	}
}
