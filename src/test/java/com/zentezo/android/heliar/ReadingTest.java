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
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.CheckBox;

import com.zentezo.android.heliar.stubs.MmsStoreProvider;
import com.zentezo.android.heliar.ui.widget.FloatMenu;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
		Activity main = StartupImportTest.mainScreen();
		reading = PhoneHost.startTab(main, MainActivity.TAB_SPEC_READING).get();
		// Gives the list time to fill before tests read its adapter; the first test expects six
		// rows right away.
		HeliarStart.idle(300);
	}

	/**
	 * Depth-first search that returns the first ListView in child order, or null when the tree has
	 * none.
	 */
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

	/**
	 * Collects every TextView's text in depth-first order, each followed by a newline. Buttons are
	 * TextViews too, so their labels are included. This is how the reader's play-button label is
	 * found.
	 */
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

	/**
	 * Depends on the list rows keeping PubManager's order index for index. It returns the first
	 * title that starts with the prefix, and fails the test with the prefix as message when none
	 * does.
	 */
	private int rowOf(String prefix) {
		for (int i = 0; i < PubManager.getInstance().getPubs().size(); i++) {
			if (PubManager.getInstance().getPubs().get(i).getTitle().startsWith(prefix)) {
				return i;
			}
		}
		throw new AssertionError(prefix);
	}

	/**
	 * Queries the single message's URI and returns its read column. The result of moveToFirst is
	 * not checked, so the message must exist.
	 */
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
		// The row item's string form must hold the title as an entry value followed by a comma or
		// a closing brace, whichever ends it.
		assertTrue(shown, shown.contains("=安徽手机报 第120期,") || shown.contains("=安徽手机报 第120期}"));
		Pub pub = PubManager.getInstance().getPubs().get(row);
		assertFalse(pub.isReadFlag());
		shadowOf(list).performItemClick(row);
		Intent intent = shadowOf(reading).getNextStartedActivity();
		assertEquals(PubRenderActivity.class.getName(), intent.getComponent().getClassName());

		// Opening the reader must mark the publication read in PubManager and set read to 1 on the
		// MMS it came from.
		Activity reader = openReader(intent);
		String page = texts(reader.getWindow().getDecorView());
		assertTrue(page, page.contains("【要闻】"));
		assertTrue(page, page.contains("合肥地铁五号线今日开通运营"));
		assertTrue(page, page.contains(reader.getString(R.string.outline_frame_render_play_button)));
		assertTrue(PubManager.getInstance().getPubById(pub.getId()).isReadFlag());
		assertEquals(1, mmsRead(pub.getOriginalMMSId()));
	}

	@Test
	public void playButtonTogglesToStop() throws Exception {
		// Clicking play must switch the button's label to the stop text.
		Activity reader = openReader("安徽手机报");
		AudioPlayButton play = findPlay(reader.findViewById(R.id.pubContentRenderScrollRootView));
		play.performClick();
		assertEquals(reader.getString(R.string.outline_frame_render_stop_button), play.getText().toString());
	}

	static int inboxCount(Activity activity) {
		Cursor c = activity.getContentResolver().query(Uri.parse("content://mms"), null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Calls the long-click listener directly, with the row as both position and id, and returns
	 * the float menu it opened as the latest dialog.
	 */
	private FloatMenu longPress(String prefix) {
		ListView list = findList(reading.getWindow().getDecorView());
		int row = rowOf(prefix);
		// The long press is consumed, so no row click opens the reader under the menu.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, row, row));
		return (FloatMenu) ShadowDialog.getLatestDialog();
	}

	/**
	 * Collects every value of every menu item map in order. indexOf on this list gives a menu
	 * position only while each item map holds a single value.
	 */
	private static List<String> titles(FloatMenu menu) {
		List<String> titles = new ArrayList<String>();
		for (Map<String, Object> item : menu.getMenuItems()) {
			titles.addAll((java.util.Collection) item.values());
		}
		return titles;
	}

	@Test
	public void longPressDeleteWithInboxRemovesTheMmsAndKeepsTheTitle() throws Exception {
		Pub pub = PubManager.getInstance().getPubs().get(rowOf("城市早报"));
		FloatMenu menu = longPress("城市早报");
		int delete = titles(menu).indexOf(reading.getString(R.string.pub_list_activity_item_menu_delete_title));
		// Clicks the Delete entry at the position found among the titles, which opens a
		// confirmation dialog.
		menu.getClickListener().onItemClick(null, null, delete, delete);
		Dialog confirm = ShadowDialog.getLatestDialog();
		((CheckBox) confirm.findViewById(R.id.chkSyncDeleteInbox)).setChecked(true);
		confirm.findViewById(R.id.buttonYes).performClick();
		// Polls in up to 100 idle steps until PubManager no longer knows the publication.
		for (int i = 0; i < 100 && PubManager.getInstance().getPubById(pub.getId()) != null; i++) {
			HeliarStart.idle(50);
		}
		HeliarStart.idle(2500);
		// One publication fewer in both the list and the inbox, and its title is recorded in
		// HeliarApp.delPubTitles.
		assertEquals(5, PubManager.getInstance().getPubs().size());
		assertEquals(5, inboxCount(reading));
		assertTrue(HeliarApp.delPubTitles.contains(pub.getTitle()));
	}

	@Test
	public void lockedPublicationOffersNoDeleteAndLocksItsMms() throws Exception {
		Pub pub = PubManager.getInstance().getPubs().get(rowOf("凤凰观察"));
		FloatMenu menu = longPress("凤凰观察");
		int lock = titles(menu).indexOf(reading.getString(R.string.pub_list_activity_item_menu_lock_title));
		// Clicks the Lock entry. The loop below waits for the publication's lock flag.
		menu.getClickListener().onItemClick(null, null, lock, lock);
		for (int i = 0; i < 100 && !pub.getLockFlag(); i++) {
			HeliarStart.idle(50);
		}
		HeliarStart.idle(2500);
		// The lock must reach the MMS row, which is found through the publication's raw id.
		Cursor c = reading.getContentResolver().query(Uri.parse("content://mms/" + pub.getRawId()), null, null, null, null);
		c.moveToFirst();
		assertEquals(1, c.getInt(c.getColumnIndex("locked")));
		c.close();
		// A second long press must offer Unlock, and no Delete, for the locked publication.
		List<String> items = titles(longPress("凤凰观察"));
		assertFalse(items.contains(reading.getString(R.string.pub_list_activity_item_menu_delete_title)));
		assertTrue(items.contains(reading.getString(R.string.pub_list_activity_item_menu_unlock_title)));
	}

	@Test
	public void newMmsBroadcastImportsItAndNotifiesWhenNotInFront() throws Exception {
		// Making the launcher the foreground app puts the app in the background, so a new MMS
		// should raise a notification.
		PhoneHost.setForeground(RuntimeEnvironment.getApplication(), "com.android.launcher.Launcher");
		MmsStoreProvider store = (MmsStoreProvider) Robolectric.setupContentProvider(MmsStoreProvider.class, "mms");
		store.addMessage(Arrays.asList("subject: 新华手机报 12月19日", "from: +8610658001", "date: 1765700000",
				"part: text/plain", "【要闻】新的一天"), MmsStoreProvider.sampleDir);
		// The content-changed broadcast is what makes the app scan the store for the new message.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.CONTENT_CHANGED"));
		NotificationManager nm = (NotificationManager) reading.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls in up to 200 idle steps until a notification is posted. The test then expects
		// exactly one.
		for (int i = 0; i < 200 && shadowOf(nm).size() == 0; i++) {
			HeliarStart.idle(50);
		}
		assertEquals(1, shadowOf(nm).size());
		// Waits for the sync thread so the imported publication is in PubManager's list before it
		// is checked.
		StartupImportTest.joinSyncThread();
		assertTrue(PubManager.getInstance().getPubs().stream().anyMatch(p -> p.getTitle().startsWith("新华手机报 12月19日")));
	}

	/**
	 * Builds the intent the list would send, with the matching publication's id as the pubId
	 * extra.
	 */
	private Activity openReader(String prefix) throws Exception {
		return openReader(new Intent(reading, PubRenderActivity.class).putExtra("pubId",
				PubManager.getInstance().getPubs().get(rowOf(prefix)).getId()));
	}

	/** Opens the reader on the intent's publication and waits until it is rendered. */
	static Activity openReader(Intent intent) throws Exception {
		// visible() attaches and lays out the window, so views have measured heights. The outline
		// test relies on this.
		Activity reader = Robolectric.buildActivity(PubRenderActivity.class, intent).setup().visible().get();
		LinearLayout root = (LinearLayout) reader.findViewById(R.id.pubContentRenderScrollRootView);
		// Waits in up to 100 idle steps until the reader's content root has its first child.
		for (int i = 0; i < 100 && root.getChildCount() == 0; i++) {
			HeliarStart.idle(50);
		}
		return reader;
	}

	@Test
	public void syncMenuRescansTheInboxAndRefreshesTheList() throws Exception {
		MmsStoreProvider store = (MmsStoreProvider) Robolectric.setupContentProvider(MmsStoreProvider.class, "mms");
		store.addMessage(Arrays.asList("subject: 凤凰周刊 第2期", "from: +8610658003", "date: 1765800000",
				"part: text/plain", "【封面】新刊"), MmsStoreProvider.sampleDir);
		// The sync menu item rescans the inbox. The new message raises the list from six rows to
		// seven.
		shadowOf(reading).clickMenuItem(com.zentezo.android.heliar.activities.PubListActivity.MENU_SYNC_RAW_DATA);
		ListView list = findList(reading.getWindow().getDecorView());
		StartupImportTest.waitFor(() -> list.getAdapter().getCount() == 7);
		// The progress dialog shown during the sync must be closed once the list is refreshed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void outlineMenuListsSectionsAndScrollsToTheChosenOne() throws Exception {
		// A section title that comes twice, before another one.
		MmsStoreProvider store = (MmsStoreProvider) Robolectric.setupContentProvider(MmsStoreProvider.class, "mms");
		List<String> lines = new ArrayList<String>(Arrays.asList("subject: 城市早报 特刊", "from: +8610658004",
				"date: 1765900000", "part: text/plain"));
		// Three sections of 15 body lines each; the first two share the title 【要闻】.
		for (String section : Arrays.asList("【要闻】甲", "【要闻】乙", "【本地】丙")) {
			lines.add(section);
			for (int i = 0; i < 15; i++) {
				lines.add("正文" + i);
			}
		}
		store.addMessage(lines, MmsStoreProvider.sampleDir);
		// Sync is started by hand and its thread joined, so the special issue is the seventh
		// publication before the reader opens.
		PubManager.getInstance().syncMMStoPubs(null);
		StartupImportTest.joinSyncThread();
		assertEquals(7, PubManager.getInstance().getPubs().size());
		PubRenderActivity reader = (PubRenderActivity) openReader("城市早报 特刊");
		reader.showOutlineDialog();
		FloatMenu menu = (FloatMenu) ShadowDialog.getLatestDialog();
		List<String> sections = titles(menu);
		assertTrue(sections.toString(), sections.size() >= 2 && sections.contains("【要闻】"));
		// Each section's offset is the height of the node views above its own.
		LinearLayout root = (LinearLayout) reader.findViewById(R.id.pubContentRenderScrollRootView);
		// outlinesOffset is a private field of the reader, read by reflection.
		List<Integer> offsets = org.robolectric.util.ReflectionHelpers.getField(reader, "outlinesOffset");
		for (int s = 0; s < sections.size(); s++) {
			int above = 0;
			// Adds up the heights of child views until the first one whose text starts with the
			// section title. A section in child 0 therefore gets an offset of 0. Because the
			// search always stops at the first match, a title listed twice is checked against its
			// first occurrence.
			for (int c = 0; !texts(root.getChildAt(c)).trim().startsWith(sections.get(s)); c++) {
				above += root.getChildAt(c).getMeasuredHeight();
			}
			assertEquals(sections.get(s), above, (int) offsets.get(s));
		}
		int last = sections.size() - 1;
		// Choosing the last section must close the menu and start scrolling.
		shadowOf(findList(menu.getWindow().getDecorView())).performItemClick(last);
		assertFalse(menu.isShowing());
		View scroll = reader.findViewById(R.id.pubContentRenderScroll);
		for (int i = 0; i < 50; i++) {
			// Robolectric draws no frame under the closing dialog: the scroll animation is stepped here.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			scroll.computeScroll();
		}
		assertTrue(scroll.getScrollY() > 0);
	}

	@Test
	public void outlineMenuWithOneSectionIsToldInstead() throws Exception {
		// Personal MMS renders as a single section, so the outline menu is turned down with a
		// toast.
		PubRenderActivity reader = (PubRenderActivity) openReader("Personal MMS");
		reader.showOutlineDialog();
		assertEquals(reader.getString(R.string.pub_one_frame_activity_not_support_outline),
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Asked again, it is told again rather than showing an empty menu.
		int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
		reader.showOutlineDialog();
		assertEquals(toasts + 1, org.robolectric.shadows.ShadowToast.shownToastCount());
	}

	@Test
	public void volumeKeysPageTheReader() throws Exception {
		Activity reader = openReader("安徽手机报");
		View scroll = reader.findViewById(R.id.pubContentRenderScroll);
		// The volume-down key must be consumed by the reader and scroll the content down;
		// volume-up must then scroll it back up.
		assertTrue(reader.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, null));
		HeliarStart.idle(1000);
		int down = scroll.getScrollY();
		assertTrue(down > 0);
		reader.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP, null);
		HeliarStart.idle(1000);
		assertTrue(scroll.getScrollY() < down);
	}

	@Test
	public void listFollowsEachOrderType() throws Exception {
		com.zentezo.android.heliar.preferences.Preferences prefs =
				com.zentezo.android.heliar.preferences.Preferences.getInstance(reading);
		// Marks 城市早报 read before the order types are tried.
		PubManager.getInstance().setPubReadFlag(StartupImportTest.pubByTitle("城市早报"), true);
		prefs.setPubOrderType(3);
		// The list is reloaded after each setPubOrderType, so getPubs reflects the new order
		// before its first or last title is checked.
		PubManager.getInstance().loadLocalStorePubs();
		assertTrue(PubManager.getInstance().getPubs().get(0).getTitle().startsWith("Personal MMS"));
		prefs.setPubOrderType(2);
		PubManager.getInstance().loadLocalStorePubs();
		// Index 5 is the last of the six publications.
		assertTrue(PubManager.getInstance().getPubs().get(5).getTitle().startsWith("Personal MMS"));
		prefs.setPubOrderType(1);
		PubManager.getInstance().loadLocalStorePubs();
		assertTrue(PubManager.getInstance().getPubs().get(0).getTitle().startsWith("安徽手机报"));
		prefs.setPubOrderType(4);
		PubManager.getInstance().loadLocalStorePubs();
		assertTrue(PubManager.getInstance().getPubs().get(0).getTitle().startsWith("城市早报"));
	}

	/**
	 * Depth-first search that returns the first AudioPlayButton, or null when the tree has none.
	 */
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
