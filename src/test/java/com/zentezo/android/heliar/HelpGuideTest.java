/*
 * Checks that the Help and Guide screens can be opened from the Reading tab. The test resets the
 * process state, installs the PhoneHost stubs, then opens the main screen and its Reading tab. It
 * calls HeliarService's help() and then guide(), and takes the intent each call started from the
 * Reading activity. It checks that intent's target class, builds the target activity from it, and
 * then checks its content: the help screen's text holds the first help string, and the guide's
 * image view has a drawable.
 */
package com.zentezo.android.heliar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.zentezo.android.heliar.activities.GuideActivity;
import com.zentezo.android.heliar.activities.HelpActivity;
import com.zentezo.android.heliar.activities.service.HeliarService;
import com.zentezo.android.heliar.gui.MainActivity;
import com.zentezo.android.heliar.stubs.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpGuideTest {

	@Test
	public void helpAndGuideOpenFromTheReadingTab() throws Exception {
		StartupImportTest.newProcess();
		PhoneHost.install(RuntimeEnvironment.getApplication());
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity reading = PhoneHost.startTab(main, MainActivity.TAB_SPEC_READING).get();

		HeliarService.getInstance(reading).help();
		// getNextStartedActivity removes the intent it returns from the shadow's queue. That is
		// why the later read gets the intent started by guide() and not the help intent again.
		Intent help = shadowOf(reading).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		Activity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		// texts gathers every TextView's text in the window, so the help string matches wherever
		// it appears on the screen.
		String text = ReadingTest.texts(helpScreen.getWindow().getDecorView());
		assertTrue(text, text.contains(helpScreen.getString(R.string.help_activity_help_content1)));

		HeliarService.getInstance(reading).guide();
		Intent guide = shadowOf(reading).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		Activity guideScreen = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		assertNotNull(((ImageView) guideScreen.findViewById(R.id.guide)).getDrawable());
	}
}
