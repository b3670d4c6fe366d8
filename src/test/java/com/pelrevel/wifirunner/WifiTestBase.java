/*
 * Static helpers for Robolectric tests that reach the test Application, launch MainActivity from
 * the package's launch intent, and fake the Wi-Fi state. They also expose the app's default
 * preferences, the shadowed notification manager and resource colors. setWifi replaces what the
 * Wi-Fi and connectivity shadows report, so it should run before the code under test reads that
 * state.
 */
package com.pelrevel.wifirunner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** The device's Wi-Fi state and the app's pieces, as the tests set and read them. */
abstract class WifiTestBase {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static MainActivity launchMain() {
		// setup() takes the activity through create, start and resume, so the returned activity is
		// already visible.
		return Robolectric.buildActivity(MainActivity.class,
				app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup().get();
	}

	static void setWifi(boolean enabled, boolean connected) {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(enabled);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The SSID is always "Home"; only enablement and the connected flag vary.
		shadowOf(info).setSSID("Home");
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager conn = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the detailed state and the isConnected argument follow connected, so either check
		// sees the same answer.
		shadowOf(conn).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	static SharedPreferences prefs() {
		return GlobalMethods.getDefaultAppSharedPrefs(app());
	}

	static ShadowNotificationManager notificationManager() {
		return shadowOf((android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	static int color(int id) {
		return app().getResources().getColor(id);
	}
}
