/*
 * Tests how the launcher imports inbox MMS into publications, and holds static helpers the other
 * test classes use. newProcess resets the app's static fields, by direct assignment or through
 * ReflectionHelpers, and starts StubServers; setUp then installs PhoneHost's provider, whose inbox
 * holds six MMS. start runs the launcher Heliar until it opens MainActivity and waits for the
 * background import, and mainScreen chains reset, install and start for tests that need the main
 * screen. joinSyncThread, waitFor and pubByTitle let tests wait on a sync and look publications up
 * by title.
 */
package com.zentezo.android.heliar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;

import com.zentezo.android.heliar.activities.PeriodOrderedProductListActivity;
import com.zentezo.android.heliar.activities.PeriodPubListActivity;
import com.zentezo.android.heliar.activities.PeriodReadActivity;
import com.zentezo.android.heliar.periodread.analyzer.PeriodPubAnalyzer;
import com.zentezo.android.heliar.thread.PubDownLoadThread;
import com.zentezo.android.heliar.gui.MainActivity;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.pub.ServiceManager;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.pub.config.PubConfig;
import com.zentezo.android.heliar.pub.vo.ContentNode;
import com.zentezo.android.heliar.pub.vo.ImageAttachment;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.pub.vo.PubAttachment;
import com.zentezo.android.heliar.pub.vo.SoundAttachment;
import com.zentezo.android.heliar.raw.mms.MMSParser;
import com.zentezo.android.heliar.raw.mms.tools.MMSExporter;
import com.zentezo.android.heliar.stubs.HeliarStart;
import com.zentezo.android.heliar.utils.ContextFactory;
import com.zentezo.android.heliar.stubs.MmsStoreProvider;
import com.zentezo.android.heliar.stubs.PhoneHost;
import com.zentezo.android.heliar.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupImportTest {

	/**
	 * Returned by PhoneHost.install so tests can add MMS to the inbox before the next start or
	 * sync.
	 */
	private MmsStoreProvider store;

	@Before
	public void setUp() throws Exception {
		newProcess();
		store = PhoneHost.install(RuntimeEnvironment.getApplication());
	}

	/** Each test runs as a fresh app process: the app's static state starts over; the stand-in servers run. */
	static void newProcess() throws java.io.IOException {
		StubServers.start();
		// Robolectric gives each test a new application but keeps static fields, so these
		// singletons are cleared before any code asks for them.
		ReflectionHelpers.setStaticField(PubManager.class, "instance", null);
		ReflectionHelpers.setStaticField(ServiceManager.class, "instance", null);
		ReflectionHelpers.setStaticField(Preferences.class, "preferences", null);
		// Bound to this test's application, so contexts handed out later do not belong to an
		// earlier test.
		ContextFactory.init(RuntimeEnvironment.getApplication());
		HeliarApp.delPubTitles.clear();
		HeliarApp.isStartUpRunning = false;
		HeliarApp.isSyncRunning = false;
		Heliar.isNeedLoadRestMMS = false;
		Heliar.isLoadFromLocal = false;
		PeriodReadActivity.isKickedOutServer = false;
		ReflectionHelpers.setStaticField(com.zentezo.android.heliar.weather.WeatherDaemonService.class, "workFlag", false);
		PeriodReadActivity.mHasDownload.clear();
		PeriodReadActivity.mIsDownloading.clear();
		PeriodReadActivity.periodRead = null;
		PeriodReadActivity.phoneNumber = null;
		PeriodReadActivity.periodDir = null;
		PeriodReadActivity.orderInfo = null;
		PeriodReadActivity.productId = -1;
		PeriodReadActivity.verifcateCode = "";
		HeliarApp.currentActivityName = "";
		ReflectionHelpers.setStaticField(HeliarApp.class, "cm", null);
		// Recomputed here instead of being kept from an earlier test.
		HeliarApp.isNetworkEnable = HeliarApp.isNetworkEnable();
		ReflectionHelpers.setStaticField(Heliar.class, "mAspirePref", null);
		// The same three flags are cleared on both activities.
		for (String flag : new String[] { "mIsRun", "mIsLocal", "manualRefresh" }) {
			ReflectionHelpers.setStaticField(PeriodPubListActivity.class, flag, false);
			ReflectionHelpers.setStaticField(PeriodOrderedProductListActivity.class, flag, false);
		}
		PeriodOrderedProductListActivity.isDownLoadOver = false;
		// The list is cleared in place; the field keeps the same list object.
		ReflectionHelpers.<List<?>>getStaticField(PeriodOrderedProductListActivity.class, "mOrderedProductsList").clear();
		ReflectionHelpers.setStaticField(PubDownLoadThread.class, "serviceManager", null);
		ReflectionHelpers.setStaticField(PubDownLoadThread.class, "pubStorageManager", null);
		PeriodPubAnalyzer.mContext = RuntimeEnvironment.getApplication();
	}

	/** Runs the launcher activity until it starts the main screen. */
	static Activity start() throws InterruptedException {
		Activity heliar = Robolectric.buildActivity(Heliar.class).setup().get();
		assertEquals(MainActivity.class.getName(),
				HeliarStart.runUntilStarted(heliar, 30000).getComponent().getClassName());
		// The sync-complete step is sent before the store is read back into the list, as the sync
		// goes on: wait until every inbox MMS is a publication and the background part has
		// reloaded the list.
		android.database.Cursor inbox = heliar.getContentResolver().query(android.net.Uri.parse("content://mms"), null, null, null, null);
		int count = inbox.getCount();
		inbox.close();
		// Runs the looper in 50 ms steps for up to 200 rounds, about 10 s, while publications are
		// fewer than inbox MMS or the startup flag is set; with six inbox MMS and four
		// publications stored, it keeps waiting.
		for (int i = 0; i < 200 && (PubManager.getInstance().getPubs().size() < count || HeliarApp.isStartUpRunning); i++) {
			HeliarStart.idle(50);
		}
		return heliar;
	}

	/** Waits for the sync's background thread, which stores the new MMS and then reloads the list. */
	static void joinSyncThread() throws InterruptedException {
		// Reads the private thread field of the sync service; join returns at once if the thread
		// has ended and returns quietly after 30 s, so tests check counts afterwards.
		Thread sync = ReflectionHelpers.getField(PubManager.getInstance().getSyncService(), "mSyncThread");
		sync.join(30000);
	}

	/** A fresh process started from the launcher, with its main screen. */
	static Activity mainScreen() throws Exception {
		newProcess();
		PhoneHost.install(RuntimeEnvironment.getApplication());
		start();
		// A new MainActivity is built here; the launcher activity that start returns is not kept.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main looper until done holds, for up to ten seconds. */
	static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		// 200 rounds of 50 ms give the ten seconds; the final assertion tests done once more and
		// fails the test if it never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			HeliarStart.idle(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The text of the progress dialog shown last, or null. */
	static String progressMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		android.widget.TextView message = dialog == null ? null
				: (android.widget.TextView) dialog.findViewById(R.id.progressDialogMessage);
		// A latest dialog without the progress-message view also gives null.
		return message == null ? null : message.getText().toString();
	}

	static Pub pubByTitle(String prefix) {
		for (Pub pub : PubManager.getInstance().getPubs()) {
			if (pub.getTitle().startsWith(prefix)) {
				// The list entry is used only for its id; the publication returned comes from
				// getFullPubById, which the tests use for root nodes and attachments.
				return PubManager.getInstance().getFullPubById(pub.getId());
			}
		}
		throw new AssertionError("no publication " + prefix);
	}

	private static List<PubAttachment> attachments(ContentNode node) {
		// Copied so the node's own list is not changed; the node's attachments come before its
		// children's, depth first.
		List<PubAttachment> all = new ArrayList<PubAttachment>(node.getAttachments());
		for (ContentNode child : node.getChildNodes()) {
			all.addAll(attachments(child));
		}
		return all;
	}

	@Test
	public void importsInboxMmsAsPublicationsAndOpensMainScreen() throws Exception {
		start();
		List<Pub> pubs = PubManager.getInstance().getPubs();
		assertEquals(6, pubs.size());

		Pub anhui = pubByTitle("安徽手机报 第120期#");
		assertEquals(1, anhui.getCategory());
		ContentNode root = anhui.getRootNode();
		assertEquals("【要闻】", root.getChildNodes().get(0).getTitle());
		assertTrue(root.getChildNodes().size() >= 2);
		List<PubAttachment> files = attachments(root);
		// The image must exist on disk and the sound file must be longer than 6 bytes.
		assertTrue(files.stream().anyMatch(a -> a instanceof ImageAttachment && new File(a.getFilepath()).exists()));
		assertTrue(files.stream().anyMatch(a -> a instanceof SoundAttachment && new File(a.getFilepath()).length() > 6));
		assertNotNull(anhui.getCoverFilepath());

		assertEquals(2, pubByTitle("新华手机报").getCategory());
		assertEquals(3, pubByTitle("凤凰观察").getCategory());
		assertEquals(4, pubByTitle("凤凰周刊").getCategory());
		assertEquals(5, pubByTitle("城市早报").getCategory());
	}

	@Test
	public void exportWritesEachInboxMmsAsATextFile() throws Exception {
		MMSExporter.export(MMSParser.listMMS(true));
		File dir = new File(Environment.getExternalStorageDirectory(), "mb");
		// One text file per inbox MMS, six in all, under mb on external storage, read back in the
		// exporter's own charset.
		assertEquals(6, dir.list().length);
		String text = new String(java.nio.file.Files.readAllBytes(new File(dir, "城市早报 周四版#5_+8610658004_.txt").toPath()),
				MMSExporter.MMS_EXPORT_CHARSET);
		assertTrue(text, text.startsWith("【要闻】早间新闻\n市政府发布冬季供暖方案"));
	}

	@Test
	public void unmatchedSubjectFallsBackToUncategory() {
		Heliar.defaultSubjectForMMS = "Personal MMS";
		// A subject with no matching category and a null subject both give category 0, while a
		// matching prefix gives its category.
		assertEquals(0, PubConfig.getInstance().getPubConfigCategory("家人的彩信").getId());
		assertEquals(0, PubConfig.getInstance().getPubConfigCategory((String) null).getId());
		assertEquals(4, PubConfig.getInstance().getPubConfigCategory("凤凰周刊 第1期").getId());
	}

	@Test
	public void deletedTitleAndStoredKeyAreNotImportedAgain() throws Exception {
		start();
		Pub personal = pubByTitle("Personal MMS");
		PubManager.getInstance().deletePub(personal, false, false);
		assertTrue(HeliarApp.delPubTitles.contains(personal.getTitle()));

		// A full rescan finds the deleted title and the stored ones, and imports nothing again.
		PubManager.getInstance().syncMMStoPubs(null);
		joinSyncThread();
		// Six publications less the deleted one gives five; the deleted title keeps the rescan
		// from importing it again.
		assertEquals(5, PubManager.getInstance().getPubs().size());

		store.addMessage(Arrays.asList("subject: 城市早报 周五版", "from: +8610658004", "date: 1765600000",
				"part: text/plain", "【要闻】新消息"), MmsStoreProvider.sampleDir);
		store.addMessage(Arrays.asList("subject: 城市早报 周六版", "from: +8610658004", "date: 1765650000",
				"part: text/plain", "【要闻】周末"), MmsStoreProvider.sampleDir);
		// A sync while another is still storing leaves the new MMS, older ones too, for the next one.
		HeliarApp.isStartUpRunning = true;
		PubManager.getInstance().syncMMStoPubs(null);
		HeliarApp.isStartUpRunning = false;
		// Both flags are cleared so the next sync goes ahead; it imports the two new MMS, making
		// five plus two, seven.
		HeliarApp.isSyncRunning = false;
		PubManager.getInstance().syncMMStoPubs(null);
		joinSyncThread();
		assertEquals(7, PubManager.getInstance().getPubs().size());
	}

	@Test
	public void startupRestLeftWhileASyncRunsIsImportedByTheNextSync() throws Exception {
		for (int i = 1; i <= 4; i++) {
			store.addMessage(Arrays.asList("subject: 城市早报 第" + i + "版", "from: +8610658004", "date: " + (1765550000 + i),
					"part: text/plain", "【要闻】" + i), MmsStoreProvider.sampleDir);
		}
		// Set before the launcher starts, so the startup import runs while a sync counts as
		// running.
		HeliarApp.isSyncRunning = true;
		HeliarStart.runUntilStarted(Robolectric.buildActivity(Heliar.class).setup().get(), 30000);
		// Six inbox MMS plus four added makes ten, of which the startup stores eight; the next
		// sync stores the other two.
		assertEquals(8, PubManager.getInstance().getPubs().size());
		PubManager.getInstance().reloadCache(); // holds PubManager's lock: the startup sync has ended
		HeliarApp.isSyncRunning = false;
		PubManager.getInstance().syncMMStoPubs(null);
		joinSyncThread();
		assertEquals(10, PubManager.getInstance().getPubs().size());
	}

	@Test
	public void missingSdCardShowsItsDialogThenMainScreen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity heliar = Robolectric.buildActivity(Heliar.class).setup().get();
		// The removed card makes the launcher show a dialog; cancelling it and running the looper
		// lets the launcher start the main screen and finish.
		HeliarStart.idle(1500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		dialog.cancel();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(),
				shadowOf(heliar).getNextStartedActivity().getComponent().getClassName());
		assertTrue(heliar.isFinishing());
	}
}
