/*
 * Tests the launcher's update check against StubServers, which offers version 1.1.0 from setUp.
 * Each test builds a new Heliar launcher: one accepts the update question, one declines it, and
 * one sets a forced update with a missing file. downloadCount on StubServers tells whether the
 * package was fetched.
 */
package com.zentezo.android.heliar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.zentezo.android.heliar.gui.MainActivity;
import com.zentezo.android.heliar.stubs.HeliarStart;
import com.zentezo.android.heliar.stubs.PhoneHost;
import com.zentezo.android.heliar.stubs.StubServers;
import com.zentezo.android.heliar.update.UpdateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Before
	public void setUp() throws Exception {
		StartupImportTest.newProcess();
		PhoneHost.install(RuntimeEnvironment.getApplication());
		StubServers.newestVersion = "1.1.0";
	}

	/** Runs the startup screen until the update question is shown. */
	private static Dialog askedToUpdate(Activity heliar) throws Exception {
		// Polls in 50 ms steps, about 5 s in all; the update question is told apart from other
		// dialogs by its buttonYes view.
		for (int i = 0; i < 100; i++) {
			HeliarStart.idle(50);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.buttonYes) != null) {
				return dialog;
			}
		}
		throw new AssertionError("no update dialog");
	}

	@Test
	public void newerVersionIsDownloadedAndItsInstallStarted() throws Exception {
		Activity heliar = Robolectric.buildActivity(Heliar.class).setup().get();
		askedToUpdate(heliar).findViewById(R.id.buttonYes).performClick();
		// Accepting leads to a view intent of the APK content type whose file has the served
		// file's length, after exactly one download.
		Intent install = HeliarStart.runUntilStarted(heliar, 20000);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(UpdateManager.CONTENT_TYPE_APK, install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File("stubs/servers/heliar-update.apk").length(), apk.length());
		assertEquals(1, StubServers.downloadCount);
	}

	@Test
	public void declinedUpdateGoesOnToTheSync() throws Exception {
		Activity heliar = Robolectric.buildActivity(Heliar.class).setup().get();
		// Declining skips the download and goes on to the sync and the main screen.
		askedToUpdate(heliar).findViewById(R.id.buttonNo).performClick();
		assertEquals(MainActivity.class.getName(),
				HeliarStart.runUntilStarted(heliar, 30000).getComponent().getClassName());
		assertEquals(0, StubServers.downloadCount);
	}

	@Test
	public void forcedUpdateAsksNothingAndAFailedDownloadIsTold() throws Exception {
		// With updateType 1 and an APK file that is missing, the test expects no question, a
		// failure text in the progress dialog and no activity started.
		StubServers.updateType = 1;
		StubServers.apkFile = new File("stubs/servers/missing.apk");
		Activity heliar = Robolectric.buildActivity(Heliar.class).setup().get();
		String failure = heliar.getString(R.string.update_download_failure);
		StartupImportTest.waitFor(() -> failure.equals(StartupImportTest.progressMessage()));
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.buttonNo));
		assertNull(shadowOf(heliar).getNextStartedActivity());
	}
}
