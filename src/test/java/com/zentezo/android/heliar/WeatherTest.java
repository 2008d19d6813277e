/*
 * Tests the weather tab, the region choice in settings and the weather daemon against StubServers,
 * which counts weather requests in weatherRequests. Each test starts from
 * StartupImportTest.mainScreen. weatherTab opens the tab, waits for its three forecast rows and
 * returns their text, so a test checks the city shown first and the request count, which tells
 * whether a file on disk was used or fetched again.
 */
package com.zentezo.android.heliar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentezo.android.heliar.activities.PreferencesActivity;
import com.zentezo.android.heliar.gui.MainActivity;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.stubs.HeliarStart;
import com.zentezo.android.heliar.stubs.PhoneHost;
import com.zentezo.android.heliar.stubs.StubServers;
import com.zentezo.android.heliar.ui.widget.FloatMenu;
import com.zentezo.android.heliar.weather.WeatherDaemonService;
import com.zentezo.android.heliar.weather.WeatherManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	private Activity main;

	@Before
	public void setUp() throws Exception {
		main = StartupImportTest.mainScreen();
	}

	/** Opens the Weather tab and waits until it shows its rows; returns their text. */
	private String weatherTab() throws Exception {
		// Polls in 50 ms steps for up to about 5 s until rows appear, then requires exactly three.
		Activity weather = PhoneHost.startTab(main, MainActivity.TAB_SPEC_WEATHER).get();
		LinearLayout rows = (LinearLayout) weather.findViewById(R.id.weatherForecastList);
		for (int i = 0; i < 100 && rows.getChildCount() == 0; i++) {
			HeliarStart.idle(50);
		}
		assertEquals(3, rows.getChildCount());
		return ReadingTest.texts(rows);
	}

	@Test
	public void firstRunFetchesAndShowsTheForecastOfThePhonesCity() throws Exception {
		String rows = weatherTab();
		assertTrue(rows, rows.startsWith("合肥\n"));
		assertTrue(rows, rows.contains("1~9℃") && rows.contains("小雨, 东风3级"));
		// The first run makes one request and stores the region number the server answered with.
		assertEquals(1, StubServers.weatherRequests);
		assertEquals("201", Preferences.getInstance(main).getRegionNumber());
	}

	@Test
	public void freshFileIsShownWithoutARequest() throws Exception {
		// Downloading first counts the one request; the tab then shows the fresh file and makes no
		// request of its own, so the count stays 1.
		WeatherManager.downloadWeatherDataFile(main);
		assertTrue(weatherTab().startsWith("合肥\n"));
		assertEquals(1, StubServers.weatherRequests);
	}

	@Test
	public void staleFileSyncs() throws Exception {
		// A file with an old date is written by hand; the tab shows another city's forecast after
		// one request, so the file was fetched again.
		try (FileOutputStream out = new FileOutputStream(WeatherManager.getWeatherDataFile())) {
			out.write(("<weather_data date=\"2020-01-01\" update_time=\"08:00\"><area city_name=\"合肥\" province_number=\"100\""
					+ " region_number=\"100\"><fcdata date=\"2020-01-01\"><weather img_type=\"1\">晴</weather>"
					+ "<temperature>0℃</temperature><wind>微风</wind></fcdata></area></weather_data>").getBytes(StandardCharsets.UTF_8));
		}
		String rows = weatherTab();
		assertTrue(rows, rows.startsWith("北京\n") && rows.contains("-6~4℃"));
		assertEquals(1, StubServers.weatherRequests);
	}

	@Test
	public void cityChosenInSettingsIsFetched() throws Exception {
		WeatherManager.downloadWeatherDataFile(main);
		ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class).setup();
		settings.get().findViewById(R.id.weatherRegion).performClick();
		FloatMenu regions = (FloatMenu) ShadowDialog.getLatestDialog();
		// Item 1 of the region menu is chosen; pausing settings stores it, and the tab then
		// fetches that region, making a second request.
		shadowOf(ReadingTest.findList(regions.getWindow().getDecorView())).performItemClick(1);
		assertEquals("黄山", ((TextView) settings.get().findViewById(R.id.weatherRegion)).getText().toString());
		settings.pause();
		String rows = weatherTab();
		assertTrue(rows, rows.startsWith("黄山\n") && rows.contains("-1~7℃"));
		assertEquals(2, StubServers.weatherRequests);
	}

	@Test
	public void serverDownIsTold() throws Exception {
		// With the servers stopped, the progress dialog shows the socket-timeout text.
		StubServers.stop();
		Activity weather = PhoneHost.startTab(main, MainActivity.TAB_SPEC_WEATHER).get();
		String timeout = weather.getString(R.string.weather_socket_timeout);
		StartupImportTest.waitFor(() -> timeout.equals(StartupImportTest.progressMessage()));
	}

	@Test
	public void daemonStartedByTheStartupBroadcastSyncs() throws Exception {
		// The startup broadcast makes the app start the daemon service; the test builds the
		// service from that recorded intent.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("heliar.intent.action.STARTUP"));
		HeliarStart.idle(100);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(WeatherDaemonService.class.getName(), service.getComponent().getClassName());
		ServiceController<WeatherDaemonService> daemon = Robolectric.buildService(WeatherDaemonService.class, service).create();
		// Sleeps without running the looper, so the request has to come from a thread of the
		// daemon's own; waits up to about 5 s.
		for (int i = 0; i < 100 && StubServers.weatherRequests == 0; i++) {
			Thread.sleep(50);
		}
		daemon.destroy();
		// After destroy the daemon reports it is no longer working, and the stored file parses to
		// the phone's city.
		assertFalse(WeatherDaemonService.isWork());
		assertEquals(1, StubServers.weatherRequests);
		assertTrue(WeatherManager.parseWeather(main).getWeatherCity().get(0).getRegionName().equals("合肥"));
	}
}
