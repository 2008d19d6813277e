/*
 * Robolectric tests for the batch manager, the category tab and the column tab, run against a fake
 * phone host whose MMS store starts with six messages. setUp imports them into six publications.
 * Each test drives the UI through menu clicks, item clicks and dialog buttons. Batch work runs off
 * the main thread, so results are polled with StartupImportTest.waitFor instead of being asserted
 * at once.
 */
package com.zentezo.android.heliar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentezo.android.heliar.activities.CategoryPubListActivity;
import com.zentezo.android.heliar.activities.ColumnActivity;
import com.zentezo.android.heliar.activities.ColumnNodesActivity;
import com.zentezo.android.heliar.activities.PubBatchManagerActivity;
import com.zentezo.android.heliar.activities.PubListActivity;
import com.zentezo.android.heliar.gui.MainActivity;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.stubs.HeliarStart;
import com.zentezo.android.heliar.stubs.MmsStoreProvider;
import com.zentezo.android.heliar.stubs.PhoneHost;
import com.zentezo.android.heliar.ui.widget.FloatMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatchCategoryColumnTest {

	private MmsStoreProvider store;
	private Activity main;

	@Before
	public void setUp() throws Exception {
		// The order is fixed: new process, then the host install with its MMS store (kept for
		// tests that add messages), then start. MainActivity is built last, so its tabs see the
		// imported publications.
		StartupImportTest.newProcess();
		store = PhoneHost.install(RuntimeEnvironment.getApplication());
		StartupImportTest.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Opens the reading tab, clicks its batch-manage item and checks that the started intent
	 * targets PubBatchManagerActivity. That activity is then built from the intent and made
	 * visible, so its list has child views.
	 */
	private PubBatchManagerActivity openBatchManager() throws Exception {
		Activity reading = PhoneHost.startTab(main, MainActivity.TAB_SPEC_READING).get();
		shadowOf(reading).clickMenuItem(PubListActivity.MENU_BATCH_MANAGE);
		Intent intent = shadowOf(reading).getNextStartedActivity();
		assertEquals(PubBatchManagerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PubBatchManagerActivity.class, intent).setup().visible().get();
	}

	/**
	 * Returns the index of the first publication whose title starts with prefix, in getPubs order,
	 * which is also the batch list's row order. Throws an AssertionError naming the prefix when
	 * none matches.
	 */
	private static int rowOf(String prefix) {
		List<Pub> pubs = PubManager.getInstance().getPubs();
		for (int i = 0; i < pubs.size(); i++) {
			if (pubs.get(i).getTitle().startsWith(prefix)) {
				return i;
			}
		}
		throw new AssertionError(prefix);
	}

	/** Waits until the batch's worker thread has closed its progress dialog, its last step. */
	private static void waitForBatchEnd() throws Exception {
		StartupImportTest.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private int inboxCount() {
		Cursor c = main.getContentResolver().query(Uri.parse("content://mms"), null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void batchManagerLocksAndMarksReadTheCheckedPublications() throws Exception {
		PubBatchManagerActivity batch = openBatchManager();
		ListView list = ReadingTest.findList(batch.getWindow().getDecorView());
		// Six rows, one for each imported publication.
		assertEquals(6, list.getAdapter().getCount());
		Pub anhui = PubManager.getInstance().getPubs().get(rowOf("安徽手机报"));
		Pub ifeng = PubManager.getInstance().getPubs().get(rowOf("凤凰观察"));
		shadowOf(list).performItemClick(rowOf("安徽手机报"));
		shadowOf(list).performItemClick(rowOf("凤凰观察"));
		// Idling the main looper lets the adapter rebind, so the check box read next shows the
		// tapped state.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) list.getChildAt(rowOf("凤凰观察")).findViewById(R.id.itemCheckBox)).isChecked());
		shadowOf(batch).clickMenuItem(PubBatchManagerActivity.MENU_LOCK);
		// Locking runs on a worker, so the test polls until both checked publications are locked.
		// The unchecked one must stay unlocked.
		StartupImportTest.waitFor(() -> PubManager.getInstance().getPubById(ifeng.getId()).getLockFlag()
				&& PubManager.getInstance().getPubById(anhui.getId()).getLockFlag());
		assertFalse(PubManager.getInstance().getPubById(PubManager.getInstance().getPubs().get(rowOf("城市早报")).getId()).getLockFlag());

		shadowOf(batch).clickMenuItem(PubBatchManagerActivity.MENU_SELECT_ALL);
		shadowOf(batch).clickMenuItem(PubBatchManagerActivity.MENU_READED);
		StartupImportTest.waitFor(() -> PubManager.getInstance().getUnreadedPubCount() == 0);
		// Waits for the progress dialog to close, so no batch worker is still running when the
		// test ends.
		waitForBatchEnd();
	}

	@Test
	public void batchDeleteWithInboxChoicesRemovesLockedOnesAndTheirMms() throws Exception {
		Pub locked = StartupImportTest.pubByTitle("凤凰周刊");
		PubManager.getInstance().setPubLockFlag(locked, true);
		PubBatchManagerActivity batch = openBatchManager();
		ListView list = ReadingTest.findList(batch.getWindow().getDecorView());
		shadowOf(list).performItemClick(rowOf("凤凰周刊"));
		shadowOf(list).performItemClick(rowOf("城市早报"));
		shadowOf(batch).clickMenuItem(PubBatchManagerActivity.MENU_DELETE);
		Dialog confirm = ShadowDialog.getLatestDialog();
		((CheckBox) confirm.findViewById(R.id.chkSyncBatchDeleteInbox)).setChecked(true);
		((CheckBox) confirm.findViewById(R.id.chkSyncBatchForceDeleteInbox)).setChecked(true);
		confirm.findViewById(R.id.buttonYes).performClick();
		StartupImportTest.waitFor(() -> PubManager.getInstance().getPubs().size() == 4);
		StartupImportTest.waitFor(() -> inboxCount() == 4);
		StartupImportTest.waitFor(() -> ReadingTest.findList(batch.getWindow().getDecorView()).getAdapter().getCount() == 4);
	}

	@Test
	public void batchDeleteWithoutChoicesKeepsLockedOnesAndTheInbox() throws Exception {
		Pub locked = StartupImportTest.pubByTitle("凤凰周刊");
		PubManager.getInstance().setPubLockFlag(locked, true);
		PubBatchManagerActivity batch = openBatchManager();
		shadowOf(batch).clickMenuItem(PubBatchManagerActivity.MENU_SELECT_ALL);
		shadowOf(batch).clickMenuItem(PubBatchManagerActivity.MENU_DELETE);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
		StartupImportTest.waitFor(() -> PubManager.getInstance().getPubs().size() == 1);
		assertEquals(locked.getId(), PubManager.getInstance().getPubs().get(0).getId());
		HeliarStart.idle(500);
		assertEquals(6, inboxCount());
	}

	@Test
	public void batchActionWithNothingCheckedIsTold() throws Exception {
		PubBatchManagerActivity batch = openBatchManager();
		shadowOf(batch).clickMenuItem(PubBatchManagerActivity.MENU_SELECT_ALL);
		shadowOf(batch).clickMenuItem(PubBatchManagerActivity.MENU_UNSELECT_ALL);
		shadowOf(batch).clickMenuItem(PubBatchManagerActivity.MENU_LOCK);
		assertEquals(batch.getString(R.string.dialog_batch_pub_no_check), ShadowToast.getTextOfLatestToast());
		shadowOf(batch).clickMenuItem(PubBatchManagerActivity.MENU_DELETE);
		assertEquals(batch.getString(R.string.dialog_batch_pub_no_check), ShadowToast.getTextOfLatestToast());
		assertEquals(6, PubManager.getInstance().getPubs().size());
	}

	@Test
	public void categoryTabCountsFoldsAndLocksAWholeCategory() throws Exception {
		PubManager.getInstance().setPubReadFlag(StartupImportTest.pubByTitle("安徽手机报"), true);
		Activity category = PhoneHost.startTab(main, MainActivity.TAB_SPEC_CATEGORY).visible().get();
		LinearLayout root = (LinearLayout) category.findViewById(R.id.categoryPubList);
		String titles = ReadingTest.texts(root);
		assertTrue(titles, titles.contains("安徽手机报(0/1)"));
		assertTrue(titles, titles.contains("新华手机报(1/1)"));
		assertTrue(titles, titles.contains("其他(1/1)"));

		// Finds the category whose text starts with 新华手机报. If several match, the last one wins.
		View xinhua = null;
		for (int i = 0; i < root.getChildCount(); i++) {
			if (ReadingTest.texts(root.getChildAt(i)).startsWith("新华手机报")) {
				xinhua = root.getChildAt(i);
			}
		}
		View pubs = xinhua.findViewById(R.id.categoryPubs);
		// The first tap expands the category and its publications load asynchronously, so the test
		// waits for the issue title before checking visibility. The second tap hides the list
		// again.
		xinhua.findViewById(R.id.categoryTitleBar).performClick();
		final View shown = xinhua;
		StartupImportTest.waitFor(() -> ReadingTest.texts(shown).contains("新华手机报 12月18日"));
		assertEquals(View.VISIBLE, pubs.getVisibility());
		xinhua.findViewById(R.id.categoryTitleBar).performClick();
		assertEquals(View.GONE, pubs.getVisibility());

		// A long press opens a FloatMenu. Its first item locks the whole 新华手机报 category and leaves
		// 安徽手机报 unlocked.
		xinhua.findViewById(R.id.categoryTitleBar).performLongClick();
		FloatMenu menu = (FloatMenu) ShadowDialog.getLatestDialog();
		shadowOf(ReadingTest.findList(menu.getWindow().getDecorView())).performItemClick(0);
		Pub pub = StartupImportTest.pubByTitle("新华手机报");
		StartupImportTest.waitFor(() -> PubManager.getInstance().getPubById(pub.getId()).getLockFlag());
		assertFalse(PubManager.getInstance().getPubById(StartupImportTest.pubByTitle("安徽手机报").getId()).getLockFlag());
		waitForBatchEnd();
	}

	@Test
	public void categoryBatchModeMarksTheCheckedPublicationsRead() throws Exception {
		Activity category = PhoneHost.startTab(main, MainActivity.TAB_SPEC_CATEGORY).visible().get();
		shadowOf(category).clickMenuItem(CategoryPubListActivity.MENU_BATCH_MANAGE);
		View root = category.findViewById(R.id.categoryPubList);
		// Waits until both entries are drawn in batch mode before selecting all and marking them
		// read.
		StartupImportTest.waitFor(() -> ReadingTest.texts(root).contains("Personal MMS") && ReadingTest.texts(root).contains("安徽手机报 第120期"));
		shadowOf(category).clickMenuItem(CategoryPubListActivity.MENU_SELECT_ALL);
		shadowOf(category).clickMenuItem(CategoryPubListActivity.MENU_READED);
		StartupImportTest.waitFor(() -> PubManager.getInstance().getUnreadedPubCount() == 0);
		waitForBatchEnd();
	}

	@Test
	public void columnTabListsColumnsAndPagesAColumnsNodes() throws Exception {
		// Builds an MMS of 60 sections titled 【要闻】 with a body under each. Syncing it adds a
		// seventh publication whose 要闻 column holds 60 nodes.
		List<String> lines = new ArrayList<String>(List.of("subject: 城市早报 特刊", "from: +8610658004",
				"date: 1765900000", "part: text/plain"));
		for (int i = 1; i <= 60; i++) {
			lines.add("【要闻】第" + i + "条");
			lines.add("正文" + i);
		}
		store.addMessage(lines, MmsStoreProvider.sampleDir);
		PubManager.getInstance().syncMMStoPubs(null);
		StartupImportTest.joinSyncThread();
		assertEquals(7, PubManager.getInstance().getPubs().size());

		Activity columns = PhoneHost.startTab(main, MainActivity.TAB_SPEC_COLUMN).get();
		ListView list = ReadingTest.findList(columns.getWindow().getDecorView());
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(list.getAdapter().getItem(i).toString());
		}
		// 要闻 must come first in the column list, and 封面故事 must appear somewhere in it.
		assertTrue(titles.toString(), titles.get(0).contains("要闻") && titles.toString().contains("封面故事"));
		// A refresh through DataActivity keeps one list in place.
		((ColumnActivity) columns).refreshUIAndData();
		// After a refresh, columnList still has exactly one child.
		assertEquals(1, ((ViewGroup) columns.findViewById(R.id.columnList)).getChildCount());
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(columns).getNextStartedActivity();
		assertEquals(ColumnNodesActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<ColumnNodesActivity> nodesScreen = Robolectric.buildActivity(ColumnNodesActivity.class, intent).setup().visible();
		Activity nodes = nodesScreen.get();
		assertEquals("要闻", ((TextView) nodes.findViewById(R.id.columnTitle)).getText().toString());
		ListView nodeList = ReadingTest.findList(nodes.findViewById(R.id.columnContentNodesRootView));
		// The first page shows 50 nodes. The pager is read from the ListView's private
		// mOnScrollListener so that scrolling can be driven by direct calls: with 45+5 rows
		// visible out of 50 and the state idle, it loads more and the count passes 60.
		assertEquals(50, nodeList.getAdapter().getCount());
		AbsListView.OnScrollListener pager = ReflectionHelpers.getField(nodeList, "mOnScrollListener");
		pager.onScroll(nodeList, 45, 5, 50);
		pager.onScrollStateChanged(nodeList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(nodeList.getAdapter().getCount() > 60);
		// Resting on the end again adds no second foot view.
		pager.onScroll(nodeList, nodeList.getCount() - 5, 5, nodeList.getCount());
		pager.onScrollStateChanged(nodeList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, nodeList.getFooterViewsCount());
		// Coming back to the screen shows one list, not a second beside it.
		nodesScreen.pause().resume();
		assertEquals(1, ((ViewGroup) nodes.findViewById(R.id.columnContentNodesRootView)).getChildCount());
	}
}
