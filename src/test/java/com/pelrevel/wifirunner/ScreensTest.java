/*
 * Robolectric tests of three screens opened from the main and options menus: the statistics of the
 * last watch, the per-app data usage list and the available Wi-Fi networks list. UidTraffic
 * replaces TrafficStats for the whole class. Each installed uid then reports chosen received bytes
 * and no sent bytes, and a user action can run in the middle of a list reload. install registers
 * packages and records their bytes, and rows reads one text view from every adapter row.
 */
package com.pelrevel.wifirunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.UidTraffic.class)
public class ScreensTest extends WifiTestBase {

	/** Robolectric gives no bytes per app; this lets a test give each uid its received bytes. */
	@Implements(TrafficStats.class)
	public static class UidTraffic extends ShadowTrafficStats {
		/**
		 * Received bytes per uid; a uid missing from the map reports 0.
		 */
		static final Map<Integer, Long> received = new HashMap<>();
		/** A user action, run on the given call here while the list loads. */
		static int callsBeforeUser;
		static Runnable user;

		@Implementation
		protected static long getUidRxBytes(int uid) {
			// The count is decremented before the test, so a count of n runs the action on the nth
			// call only. A count left at 0 goes negative at once and never runs it.
			if (--callsBeforeUser == 0) user.run();
			return received.getOrDefault(uid, 0L);
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			// No sent bytes, so each app's usage on screen is its received bytes alone.
			return 0;
		}
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(text(list.getAdapter().getView(i, null, list), id));
		}
		return texts;
	}

	@Test
	public void statisticsShowTimeAndDataOfTheLastWatch() {
		setWifi(true, true);
		MainActivity main = launchMain();
		// While a watch is running, the statistics screen shows only its no-data message.
		main.findViewById(R.id.btn_start).performClick();
		StaticticsActivity stats = OptionsTest.open(StaticticsActivity.class,
				() -> shadowOf(main).clickMenuItem(R.id.action_stats));
		assertEquals("No saved Monitored Network found. Or you are being Monitored Currently.", text(stats.getWindow().getDecorView(), R.id.tv_time));
		main.findViewById(R.id.btn_stop).performClick();

		long[] seconds = { 5, 125, 3725 };
		// Worked cases: 125 s is 2 min 5 s and 3725 s is 1 h 2 min 5 s. 2048 bytes is 2 KiloBytes
		// and 3 * 1048576 is 3 MegaBytes, both at 1024 to the step.
		int[] bytes = { 500, 2048, 3 * 1048576 };
		String[][] expected = { { "5 seconds", "500 Bytes" }, { "2 min(s), 5 sec", "2 KiloBytes" },
				{ "1 hour, 2 min, 5 sec", "3 MegaBytes" } };
		for (int i = 0; i < seconds.length; i++) {
			// The received total moves from 1000 to 1000 + bytes[i] between START and STOP, so the
			// watched data is exactly bytes[i].
			ShadowTrafficStats.setTotalRxBytes(1000);
			main.findViewById(R.id.btn_start).performClick();
			ShadowTrafficStats.setTotalRxBytes(1000 + bytes[i]);
			main.findViewById(R.id.btn_stop).performClick();
			// The watch took no time here: its start is moved back by the time under test.
			prefs().edit().putLong(Global.KEY_OLD_TIME, prefs().getLong(Global.KEY_NEW_TIME, 0) - seconds[i] * 1000).commit();
			stats = OptionsTest.open(StaticticsActivity.class, () -> shadowOf(main).clickMenuItem(R.id.action_stats));
			assertEquals(expected[i][0], text(stats.getWindow().getDecorView(), R.id.tv_time));
			assertEquals(expected[i][1], text(stats.getWindow().getDecorView(), R.id.tv_data));
		}

		stats.findViewById(R.id.tv_email).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Enter E-mail ID", shadowOf(dialog).getTitle().toString());
		EditText input = (EditText) dialog.findViewById(R.id.et_forgot_password);
		// The e-mail dialog reuses the password layout: an empty field gets an error, and a valid
		// address is stored under KEY_STORED_EMAIL and closes the dialog.
		dialog.findViewById(R.id.tv_okay).performClick();
		assertEquals("Enter a valid email ID", input.getError().toString());
		input.setText("me@mail.example");
		dialog.findViewById(R.id.tv_okay).performClick();
		assertEquals("me@mail.example", prefs().getString(Global.KEY_STORED_EMAIL, null));
		assertFalse(dialog.isShowing());
	}

	private static void install(String packageName, String label, int uid, long bytes, boolean launchable) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.uid = uid;
		shadowOf(app().getPackageManager()).installPackage(info);
		UidTraffic.received.put(uid, bytes);
		// Only launchable packages get a MAIN/LAUNCHER activity, which the open-app action needs
		// to resolve.
		if (launchable) {
			ComponentName component = new ComponentName(packageName, packageName + ".Main");
			shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
		}
	}

	/**
	 * The German locale checks that sizes keep a dot: 3 * 1048576 / 2 = 1572864 bytes shows as 1.5
	 * Mbs, not 1,5.
	 */
	@Test
	@Config(qualifiers = "de-rDE") // a comma decimal separator
	public void dataUsagePerAppListsFiltersSortsAndActs() throws Exception {
		// AsyncTasks run inline so the list loads within the click; idling the looper then
		// delivers what the load posted to the main thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		install("org.example.maps", "Maps", 10101, 1048576, true);
		install("org.example.video", "Video", 10102, 5 * 1048576, false);
		install("org.example.calendar", "Calendar", 10103, 3 * 1048576 / 2, false);
		OptionsActivity options = OptionsTest.openOptions();
		TrafficPerAppActivity traffic = OptionsTest.open(TrafficPerAppActivity.class,
				() -> options.findViewById(R.id.tv_show_data_usage).performClick());
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) traffic.findViewById(R.id.lv_data_usage);
		List<String> names = rows(list, R.id.tv_app_name);
		// Other installed packages may also be listed, so only these three are required.
		assertTrue(names.containsAll(Arrays.asList("Maps", "Video", "Calendar")));
		assertEquals("1.5 Mbs", rows(list, R.id.tv_data_usage).get(names.indexOf("Calendar")));
		assertEquals(View.GONE, traffic.findViewById(R.id.pb_data_usage).getVisibility());

		SearchView search = (SearchView) MenuItemCompat.getActionView(
				shadowOf(traffic).getOptionsMenu().findItem(R.id.search));
		// The filter ignores case: Maps and Calendar contain an a, and Video does not.
		search.setQuery("A", false);
		assertEquals(Arrays.asList("Maps", "Calendar"), rows(list, R.id.tv_app_name));

		shadowOf(traffic).clickMenuItem(R.id.action_settings);
		// The first press reorders the shown rows and renames the item Refresh List; the next
		// press reloads.
		assertEquals(Arrays.asList("Calendar", "Maps"), rows(list, R.id.tv_app_name));
		assertEquals("Refresh List", shadowOf(traffic).getOptionsMenu().findItem(R.id.action_settings).getTitle());
		// Typing while the list reloads leaves the reloaded list whole.
		UidTraffic.callsBeforeUser = names.size();
		// With one getUidRxBytes call per listed app, the query is typed during the reload's last
		// read. The reloaded list must still hold every app, and the item must return to Sort
		// List.
		UidTraffic.user = () -> search.setQuery("Video", false);
		shadowOf(traffic).clickMenuItem(R.id.action_settings);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(names, rows(list, R.id.tv_app_name));
		assertEquals("Sort List", shadowOf(traffic).getOptionsMenu().findItem(R.id.action_settings).getTitle());

		int maps = names.indexOf("Maps");
		// A long press on Maps offers two actions: app details, which opens the settings page for
		// its package, and opening the app, which starts its launcher activity.
		list.getOnItemLongClickListener().onItemLongClick(list, null, maps, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent details = shadowOf(app()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:org.example.maps", details.getDataString());
		list.getOnItemLongClickListener().onItemLongClick(list, null, maps, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("org.example.maps", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
	}

	private static ScanResult network(String ssid, int frequency, int level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.frequency = frequency;
		result.level = level;
		// Every network gets the same capabilities, so the info dialog's third line can be checked
		// exactly.
		result.capabilities = "[WPA2-PSK-CCMP][ESS]";
		return result;
	}

	@Test
	public void availableNetworksListScanResults() {
		OptionsActivity options = OptionsTest.openOptions();
		AvailableNetworksActivity networks = OptionsTest.open(AvailableNetworksActivity.class,
				() -> options.findViewById(R.id.tv_view_networks).performClick());
		WifiManager wifi = (WifiManager) app().getSystemService(android.content.Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(network("Home", 2412, -55), network("", 5180, -85),
				network("Cafe", 2437, -30)));
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) networks.findViewById(R.id.lv_available_networks);
		// An empty SSID shows as <No SSID>; levels of -55, -85 and -30 dBm map to Decent, Very
		// Poor and Good.
		assertEquals(Arrays.asList("Home", "<No SSID>", "Cafe"), rows(list, R.id.tv_ssid));
		assertEquals(Arrays.asList("Frequency : 2412  |  Signal Strength : Decent",
				"Frequency : 5180  |  Signal Strength : Very Poor", "Frequency : 2437  |  Signal Strength : Good"),
				rows(list, R.id.tv_gen_info));
		assertEquals(View.GONE, networks.findViewById(R.id.pb).getVisibility());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network Info", shadowOf(info).getTitle().toString());
		assertEquals("Capabilities : [WPA2-PSK-CCMP][ESS]", shadowOf(info).getItems()[2].toString());
		list.getOnItemClickListener().onItemClick(list, null, 1, 0);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
		// The click opens Wi-Fi settings, and the empty queue afterwards shows that the long press
		// and the click started nothing else.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
