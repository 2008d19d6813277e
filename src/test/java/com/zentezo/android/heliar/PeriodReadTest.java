/*
 * Tests the Period tab against stub servers: registration, the product and issue lists, downloads,
 * unregistering, and being dropped from the server. setUp gets the main screen before each test.
 * register() opens the tab, asks for a verification code, waits until StubServers.codes holds one
 * for PHONE, types it in and submits. It then returns the product list that takes the registration
 * screen's place among the tab's child activities. openProduct clicks a product row and returns
 * that product's issue list. registerWith drives the failing registrations and returns the toast
 * they produce. Steps that depend on server replies poll with StartupImportTest.waitFor rather
 * than asserting at once.
 */
package com.zentezo.android.heliar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.zentezo.android.heliar.activities.PeriodOrderedProductListActivity;
import com.zentezo.android.heliar.activities.PeriodPubListActivity;
import com.zentezo.android.heliar.activities.PeriodReadActivity;
import com.zentezo.android.heliar.activities.RegistActivity;
import com.zentezo.android.heliar.gui.MainActivity;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.stubs.HeliarStart;
import com.zentezo.android.heliar.stubs.PhoneHost;
import com.zentezo.android.heliar.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class PeriodReadTest {

	/**
	 * The number the registration screen must show already filled in. Stub server codes and
	 * registrations are looked up under it.
	 */
	private static final String PHONE = "13912345678";
	private Activity main;
	/**
	 * The Period tab's controller, kept by register() so the download test can take the tab
	 * through pause and resume. registerWith does not set it.
	 */
	private org.robolectric.android.controller.ActivityController<? extends Activity> period;

	@Before
	public void setUp() throws Exception {
		main = StartupImportTest.mainScreen();
	}

	/**
	 * The Period tab shows its screens as child activities. This returns whichever one is in
	 * front, read through the static periodRead instance, so it only works once the tab has been
	 * started.
	 */
	private static Activity current() {
		return PeriodReadActivity.periodRead.getLocalActivityManager().getCurrentActivity();
	}

	/** Opens the Period tab and registers the number through the server, as the user does. */
	private PeriodPubListActivity register() throws Exception {
		period = PhoneHost.startTab(main, MainActivity.TAB_SPEC_PERIOD_READ);
		Activity regist = current();
		assertTrue(regist instanceof RegistActivity);
		// The field must already hold PHONE, so the test never types the number itself.
		assertEquals(PHONE, ((EditText) regist.findViewById(R.id.reg_phone_number)).getText().toString());
		regist.findViewById(R.id.get_verification_code).performClick();
		// The code is read from StubServers.codes once the request has reached the stub, and is
		// then typed in as a user would.
		StartupImportTest.waitFor(() -> StubServers.codes.containsKey(PHONE));
		((EditText) regist.findViewById(R.id.verification_coder)).setText(StubServers.codes.get(PHONE));
		regist.findViewById(R.id.regist_action).performClick();
		// A successful registration swaps the tab's current activity for the product list. The
		// cast in the return statement relies on this wait.
		StartupImportTest.waitFor(() -> current() instanceof PeriodPubListActivity);
		return (PeriodPubListActivity) current();
	}

	@Test
	public void registerOpensTheProductList() throws Exception {
		PeriodPubListActivity products = register();
		// Registration must be recorded both in local preferences and in the stub server's
		// registered set.
		assertTrue(Preferences.getInstance(main).isRegistOnServer());
		assertTrue(StubServers.registered.contains(PHONE));
		ListView list = (ListView) products.findViewById(R.id.period_pub_list_order);
		// The stub serves exactly two products, and one of their rows must show 城市早报 网络版.
		StartupImportTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2
				&& ReadingTest.texts(list).contains("城市早报 网络版"));
	}

	/**
	 * Row 0 is the product whose issue downloads; row 1 is the one whose issue fails to parse.
	 */
	private PeriodOrderedProductListActivity openProduct(PeriodPubListActivity products, int row) throws Exception {
		ListView list = (ListView) products.findViewById(R.id.period_pub_list_order);
		StartupImportTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		shadowOf(list).performItemClick(row);
		StartupImportTest.waitFor(() -> current() instanceof PeriodOrderedProductListActivity);
		return (PeriodOrderedProductListActivity) current();
	}

	@Test
	public void productsWithCoversAndAProductsIssuesAreListed() throws Exception {
		PeriodPubListActivity products = register();
		ListView list = (ListView) products.findViewById(R.id.period_pub_list_order);
		// This waits on laid-out child rows, not the adapter count, because the cover views only
		// exist once rows are drawn.
		StartupImportTest.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
		android.widget.ImageView cover = (android.widget.ImageView) list.getChildAt(0).findViewById(R.id.pub_cover);
		// Each cover starts as default_pub_icon. The wait ends once the first row's drawable comes
		// from a different source, which shows that a cover was loaded.
		StartupImportTest.waitFor(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.default_pub_icon);

		// The first product has exactly one issue, titled 城市早报 网络版 12月17日.
		ListView issues = (ListView) openProduct(products, 0).findViewById(R.id.period_pub_list_order);
		StartupImportTest.waitFor(() -> issues.getAdapter() != null && issues.getAdapter().getCount() == 1
				&& ReadingTest.texts(issues).contains("城市早报 网络版 12月17日"));
	}

	@Test
	public void downloadedIssueIsStoredAndReadInTheReadingList() throws Exception {
		// The Reading tab is started before the download so its list can be watched for the
		// imported issue. ReadingTest shows it holds six rows before any import, so seven means
		// the issue was added.
		Activity reading = PhoneHost.startTab(main, MainActivity.TAB_SPEC_READING).get();
		PeriodOrderedProductListActivity issues = openProduct(register(), 0);
		ListView list = (ListView) issues.findViewById(R.id.period_pub_list_order);
		StartupImportTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		// Confirms the download dialog that the issue click opens.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
		// mHasDownload is the static set of downloaded issue titles. The download counts as done
		// once the title is in it.
		StartupImportTest.waitFor(() -> PeriodReadActivity.mHasDownload.contains("城市早报 网络版 12月17日"));

		StartupImportTest.waitFor(() -> ReadingTest.findList(reading.getWindow().getDecorView()).getAdapter().getCount() == 7);
		// The stored publication's title carries the suffix #9001 after the issue name.
		com.zentezo.android.heliar.pub.vo.Pub issue = StartupImportTest.pubByTitle("城市早报 网络版 12月17日#9001");
		assertEquals(5, issue.getCategory());
		assertEquals("【要闻】", issue.getRootNode().getChildNodes().get(0).getTitle());
		// The issue's second content entry is parsed too.
		assertTrue(holds(issue.getRootNode(), "图书馆周末开放到晚上九点"));
		// The issue's cover must have been written to a file on disk.
		assertTrue(new java.io.File(issue.getCoverFilepath()).exists());

		// Leaving the tab and coming back: the issue is known as downloaded.
		period.pause().stop().restart().start().resume();
		// After the lifecycle round trip, the tab's current activity is the product list again, so
		// it is cast and the same product opened.
		ListView again = (ListView) openProduct((PeriodPubListActivity) current(), 0).findViewById(R.id.period_pub_list_order);
		StartupImportTest.waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() == 1);
		// Clears earlier toasts so the assertion below sees only the toast from this click.
		ShadowToast.reset();
		shadowOf(again).performItemClick(0);
		// Tapping an issue that is already downloaded shows the pub_has_download toast.
		assertEquals(main.getString(R.string.pub_has_download), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void issueThatFailsToParseIsToldAndCanBeTriedAgain() throws Exception {
		// Row 1 is the product whose single issue fails to parse.
		ListView list = (ListView) openProduct(register(), 1).findViewById(R.id.period_pub_list_order);
		StartupImportTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
		// showedToast matches any toast shown so far, not just the latest one.
		StartupImportTest.waitFor(() -> ShadowToast.showedToast(main.getString(R.string.pub_download_failed)));
		// Clearing the dialogs makes the next getLatestDialog return only a dialog opened by the
		// second click. A Yes button there shows the failed issue is offered for download again
		// and not marked as downloaded.
		ShadowDialog.reset();
		shadowOf(list).performItemClick(0);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes));
	}

	/**
	 * Depth-first search of the content tree. It checks each node's own content, skipping null
	 * content, before checking its children, and stops at the first node that contains the text.
	 */
	private static boolean holds(com.zentezo.android.heliar.pub.vo.ContentNode node, String text) {
		if (node.getContent() != null && node.getContent().contains(text)) {
			return true;
		}
		for (com.zentezo.android.heliar.pub.vo.ContentNode child : node.getChildNodes()) {
			if (holds(child, text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void unregisterInSettingsClearsTheRegistration() throws Exception {
		register();
		// The settings screen is built on its own, outside the tab host. Registration state
		// reaches it only through Preferences.
		Activity settings = Robolectric.buildActivity(com.zentezo.android.heliar.activities.PreferencesActivity.class).setup().get();
		settings.findViewById(R.id.unregist_label).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
		// The local flag clears once unregistering has finished. After that, the stub's set must
		// no longer hold PHONE.
		StartupImportTest.waitFor(() -> !Preferences.getInstance(main).isRegistOnServer());
		assertFalse(StubServers.registered.contains(PHONE));
		assertEquals(main.getString(R.string.un_reg_success), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * With a null code, only the code request is clicked and the toast is read at once, without
	 * waiting. This suits checks that fail before any request is sent. With a code, no code is
	 * requested first; the given code is typed and submitted. After a toast appears, the screen
	 * must still be the registration one and the local flag unset.
	 */
	private String registerWith(String number, String code) throws Exception {
		PhoneHost.startTab(main, MainActivity.TAB_SPEC_PERIOD_READ);
		Activity regist = current();
		((EditText) regist.findViewById(R.id.reg_phone_number)).setText(number);
		ShadowToast.reset();
		if (code == null) {
			regist.findViewById(R.id.get_verification_code).performClick();
			return ShadowToast.getTextOfLatestToast();
		}
		((EditText) regist.findViewById(R.id.verification_coder)).setText(code);
		regist.findViewById(R.id.regist_action).performClick();
		// The toast is the only sign that the submit has been handled.
		StartupImportTest.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertTrue(current() instanceof RegistActivity);
		assertFalse(Preferences.getInstance(main).isRegistOnServer());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void shortNumberIsToldBeforeAnyRequest() throws Exception {
		// 1391234 has only seven digits, so it is turned down before a code is requested.
		assertEquals(main.getString(R.string.tip_input_right_phone_number), registerWith("1391234", null));
		HeliarStart.idle(200);
		// After idling, the empty code map shows that no request reached the stub server.
		assertTrue(StubServers.codes.isEmpty());
	}

	@Test
	public void wrongCodeIsTold() throws Exception {
		// No code was requested in this path, so 000000 is submitted without any code on record.
		assertEquals(main.getString(R.string.tip_verificate_code_error), registerWith(PHONE, "000000"));
	}

	@Test
	public void numberTheServerDoesNotServeIsTold() throws Exception {
		assertEquals(main.getString(R.string.tip_phone_number_not_support), registerWith("17012345678", "123456"));
	}

	@Test
	public void numberNoLongerRegisteredIsKickedOutAtStartup() throws Exception {
		// Preferences claim that PHONE is registered, but this test never registers it with the
		// stub server. Startup must therefore find the number missing on the server and clear both
		// values.
		Preferences.getInstance(main).setRegistOnServer(true);
		Preferences.getInstance(main).setStringPreference("PREF_PERIOD_PUB_READ_REGIST_NUMBER", PHONE);
		Activity heliar = Robolectric.buildActivity(Heliar.class).setup().get();
		HeliarStart.runUntilStarted(heliar, 30000);
		assertFalse(Preferences.getInstance(main).isRegistOnServer());
		// The default x tells apart a value that is missing from one that was cleared to the empty
		// string. Only the cleared value returns an empty string.
		assertEquals("", Preferences.getInstance(main).getStringPreference("PREF_PERIOD_PUB_READ_REGIST_NUMBER", "x"));
	}

	@Test
	public void numberNoLongerRegisteredIsKickedOutOnAListRequest() throws Exception {
		PeriodPubListActivity products = register();
		// Emptying the server's registered set after a real registration makes the next list
		// request find the number unknown.
		StubServers.registered.clear();
		// Menu item 0 sends the list request, and the rejection sends the tab back to the
		// registration screen.
		shadowOf(products).clickMenuItem(0);
		StartupImportTest.waitFor(() -> current() instanceof RegistActivity);
		assertFalse(Preferences.getInstance(main).isRegistOnServer());
	}

	@Test
	public void networkLossStopsTheDownloadsAndIsTold() throws Exception {
		// Seeds a download in progress so the broadcast has something to stop.
		PeriodReadActivity.mIsDownloading.add("9001");
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// With no active network, the connectivity broadcast reports that there is no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		HeliarStart.idle(100);
		assertTrue(PeriodReadActivity.mIsDownloading.isEmpty());
		assertFalse(HeliarApp.isNetworkEnable);
		assertEquals(main.getString(R.string.tip_download_failed_error), ShadowToast.getTextOfLatestToast());
	}
}
