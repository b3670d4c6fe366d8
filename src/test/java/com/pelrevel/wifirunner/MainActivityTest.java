/*
 * Robolectric tests drive the main screen through its START and STOP buttons. Each one checks what
 * a click leaves behind: the status text, the colour strip, the monitoring notification, toasts,
 * alert dialogs and the stored preferences. Wi-Fi state, preferences, notifications and colours
 * come from the WifiTestBase helpers. TrafficStats counters are set through ShadowTrafficStats
 * before a click or a clock step. The main looper's clock is advanced by hand so the screen's
 * periodic speed reading can be checked one step at a time.
 */
package com.pelrevel.wifirunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jjoe64.graphview.BarGraphView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WifiTestBase {

	@Test
	public void startsFromLauncherNotMonitoringWithGraph() {
		MainActivity activity = launchMain();
		assertEquals("START", ((Button) activity.findViewById(R.id.btn_start)).getText().toString());
		assertEquals("STOP", ((Button) activity.findViewById(R.id.btn_stop)).getText().toString());
		assertEquals(Global.STR_PASSIVE, text(activity, R.id.tv_monitor_status));
		assertEquals(color(R.color.app_theme_red), stripColor(activity));
		// The graph is built in code, so after launch the holder's first child must already be a
		// BarGraphView.
		LinearLayout graphHolder = (LinearLayout) activity.findViewById(R.id.ll_graphview);
		assertTrue(graphHolder.getChildAt(0) instanceof BarGraphView);
	}

	@Test
	public void startAlertsWhenWifiDisabledOrNotConnected() {
		// With Wi-Fi off, START gives the disabled alert; with Wi-Fi on but unconnected it gives
		// the no-connection alert; in neither case is an SSID stored.
		setWifi(false, false);
		MainActivity activity = launchMain();
		activity.findViewById(R.id.btn_start).performClick();
		assertEquals(Global.STR_WIFI_DISABLED, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		setWifi(true, false);
		activity.findViewById(R.id.btn_start).performClick();
		assertEquals(Global.STR_WIFI_NO_CONNECTION, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(prefs().getString(Global.KEY_NETWORK_SSID, null));
	}

	@Test
	public void startWhenConnectedSavesNetworkAndMonitors() {
		setWifi(true, true);
		// Total traffic is 5000 + 3000 = 8000 bytes and mobile traffic is 1000 + 500 = 1500, so
		// the start baseline checked below is 8000 - 1500 = 6500, the Wi-Fi share only.
		ShadowTrafficStats.setTotalRxBytes(5000);
		ShadowTrafficStats.setTotalTxBytes(3000);
		ShadowTrafficStats.setMobileRxBytes(1000);
		ShadowTrafficStats.setMobileTxBytes(500);
		MainActivity activity = launchMain();
		activity.findViewById(R.id.btn_start).performClick();

		// A successful start posts the monitoring notification and saves the connected SSID with
		// its quotes included.
		assertNotNull(notificationManager().getNotification(Global.MONITORING_USER_NOTI_ID));
		assertEquals("\"Home\"", prefs().getString(Global.KEY_NETWORK_SSID, null));
		assertEquals("Current Network Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Global.STR_ACTIVE, text(activity, R.id.tv_monitor_status));
		assertEquals(color(R.color.app_theme_green), stripColor(activity));
		assertTrue(prefs().getLong(Global.KEY_OLD_TIME, -1) > 0);
		assertEquals(6500, prefs().getLong(Global.KEY_OLD_BYTES, -1));

		// A second START while monitoring only raises the already-monitoring toast.
		activity.findViewById(R.id.btn_start).performClick();
		assertEquals("Already Monitoring your WiFi Network.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopWithoutPasswordEndsMonitoring() {
		MainActivity activity = launchMain();
		// STOP before any START only toasts. After a start, STOP clears the SSID and the
		// notification, restores the passive look and stores the stop time and byte count.
		activity.findViewById(R.id.btn_stop).performClick();
		assertEquals("WiFi monitor not running.", ShadowToast.getTextOfLatestToast());

		setWifi(true, true);
		activity.findViewById(R.id.btn_start).performClick();
		activity.findViewById(R.id.btn_stop).performClick();
		assertNull(prefs().getString(Global.KEY_NETWORK_SSID, null));
		assertNull(notificationManager().getNotification(Global.MONITORING_USER_NOTI_ID));
		assertEquals(Global.STR_PASSIVE, text(activity, R.id.tv_monitor_status));
		assertEquals(color(R.color.app_theme_red), stripColor(activity));
		assertTrue(prefs().getLong(Global.KEY_NEW_TIME, -1) > 0);
		assertTrue(prefs().contains(Global.KEY_NEW_BYTES));
	}

	@Test
	public void stopWithPasswordAsksForIt() {
		setWifi(true, true);
		MainActivity activity = launchMain();
		activity.findViewById(R.id.btn_start).performClick();
		// The password is stored after START, so only STOP then asks for it.
		prefs().edit().putString(Global.KEY_PASSWORD, "secret").commit();

		activity.findViewById(R.id.btn_stop).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText input = dialog.findViewById(R.id.et_forgot_password);
		assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
		// A wrong entry sets an error on the field and leaves monitoring on; the right one closes
		// the dialog and stops monitoring.
		input.setText("wrong");
		dialog.findViewById(R.id.tv_okay).performClick();
		assertEquals("Wrong Password", input.getError().toString());
		assertNotNull(prefs().getString(Global.KEY_NETWORK_SSID, null));

		input.setText("secret");
		dialog.findViewById(R.id.tv_okay).performClick();
		assertFalse(dialog.isShowing());
		assertNull(prefs().getString(Global.KEY_NETWORK_SSID, null));
		assertEquals(Global.STR_PASSIVE, text(activity, R.id.tv_monitor_status));
	}

	@Test
	public void liveSpeedShowsRateAndGraphsIt() throws Exception {
		// setup() runs the whole create, start and resume cycle, so the screen's speed polling is
		// already running before the counters change.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ShadowTrafficStats.setTotalRxBytes(10000);
		// Each one-second step lets one poll run. The rise from 10000 to 60000 received bytes is
		// 50000 bytes in a second, shown as 50 KBps at 1000 bytes to the kilobyte.
		idleFor(1);
		ShadowTrafficStats.setTotalRxBytes(60000);
		idleFor(1);
		assertEquals("WiFi Connection Speed : 50 KBps", text(activity, R.id.tv_conn_speed));
		assertEquals("KBps", text(activity, R.id.tv_speed_in));

		// A further 250000 bytes in a second crosses into megabytes: 250000 / 1000000 = 0.25 MBps.
		ShadowTrafficStats.setTotalRxBytes(310000);
		idleFor(1);
		assertEquals("WiFi Connection Speed : 0.25 MBps", text(activity, R.id.tv_conn_speed));

		GraphViewSeries series = seriesOf((GraphView) ((LinearLayout) activity.findViewById(R.id.ll_graphview)).getChildAt(0));
		GraphView.GraphViewData[] points = series.getValues();
		// The graph keeps each number as displayed, so its two points are 50 and 0.25, each in its
		// own unit rather than on one scale.
		assertEquals(2, points.length);
		assertEquals(50, points[0].valueY, 0.001);
		assertEquals(0.25, points[1].valueY, 0.001);

		// A screen that is gone, as on rotation, polls no more.
		controller.destroy();
		// Had polling gone on, 100000 bytes in a second would read 0.1 MBps; the unchanged text
		// shows that it stopped.
		ShadowTrafficStats.setTotalRxBytes(410000);
		idleFor(1);
		assertEquals("WiFi Connection Speed : 0.25 MBps", text(activity, R.id.tv_conn_speed));
	}

	private static GraphViewSeries seriesOf(GraphView graph) throws Exception {
		// Reads GraphView's private series field by reflection and returns its first series; a
		// missing field throws NoSuchFieldException and an empty list throws
		// IndexOutOfBoundsException.
		Field field = GraphView.class.getDeclaredField("series");
		field.setAccessible(true);
		return ((java.util.List<GraphViewSeries>) field.get(graph)).get(0);
	}

	private static void idleFor(int seconds) {
		// Moves the main looper's clock forward and runs the messages that fall due within that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int stripColor(MainActivity activity) {
		// The strip's background must be a plain ColorDrawable; any other drawable fails with
		// ClassCastException.
		return ((ColorDrawable) activity.findViewById(R.id.tv_color).getBackground()).getColor();
	}
}
