/*
 * Robolectric tests of what follows when the watched Wi-Fi network is lost. A connectivity
 * broadcast reaches the monitor, which clears the saved SSID, posts an ongoing notification, rings
 * or vibrates as chosen and starts NotifyActivity. Each case sets the stored SSID and the Wi-Fi
 * state, sends CONNECTIVITY_ACTION and idles the main looper so the receiver runs before the
 * checks.
 */
package com.pelrevel.wifirunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest extends WifiTestBase {

	@Before
	public void giveTheDeviceARingtone() {
		// The ringtone is a static field that outlives a single test, so it is dropped here;
		// otherwise ringing() could see an earlier test's player.
		MyNetworkMonitor.ringtone = null;
		// Registers a 30-second default ringtone with the media player shadow so it can be played,
		// and gives the ring stream a volume of 5.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	private static void watchAndLeave(boolean wifiEnabled) {
		// The quoted form matches what a START click stores.
		prefs().edit().putString(Global.KEY_NETWORK_SSID, "\"Home\"").commit();
		// Not connected, whatever the enabled flag, so the watched network counts as left.
		setWifi(wifiEnabled, false);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowVibrator vibrator() {
		return Shadow.extract(app().getSystemService(Context.VIBRATOR_SERVICE));
	}

	private static boolean ringing() {
		// A null ringtone means no alarm has created one since setup; otherwise the player must be
		// playing.
		return MyNetworkMonitor.ringtone != null && MyNetworkMonitor.ringtone.isPlaying();
	}

	@Test
	public void leavingWhileMonitoringRaisesAlarmAndOpensNotifyScreen() {
		watchAndLeave(false);

		assertNull(prefs().getString(Global.KEY_NETWORK_SSID, null));
		// No notify-via choice is stored here, so this shows the default: ringing without
		// vibration.
		Notification notification = notificationManager().getNotification(0);
		assertEquals("You left the WiFi Network", shadowOf(notification).getContentText().toString());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Tapping the notification reopens MainActivity with data set to STR_SHUT_ALARM, the path
		// the last test uses to stop the alarm.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(Global.STR_SHUT_ALARM, tap.getStringExtra("data"));
		assertTrue(ringing());
		assertFalse(vibrator().isVibrating());
		assertEquals(NotifyActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notifyViaChoosesVibrationRingBothOrNeither() {
		// Stored choice 0 vibrates only, 2 does both and 5 does neither. Each round first shuts
		// the previous alarm so its ring and vibration cannot carry into the next.
		int[] choices = { 0, 2, 5 };
		boolean[][] expected = { { true, false }, { true, true }, { false, false } };
		for (int i = 0; i < choices.length; i++) {
			GlobalMethods.shutAlarm_dismissNoti_noteStats(app());
			prefs().edit().putInt(Global.KEY_NOTIFY_VIA, choices[i]).commit();
			watchAndLeave(true);
			assertEquals("vibrates for " + choices[i], expected[i][0], vibrator().isVibrating());
			assertEquals("rings for " + choices[i], expected[i][1], ringing());
			if (expected[i][0]) {
				// Whenever vibration is chosen, it runs for 10000 ms.
				assertEquals(10000, vibrator().getMilliseconds());
			}
			assertNotNull(notificationManager().getNotification(0));
		}
	}

	@Test
	public void nothingIsRaisedWhenNotMonitoringOrStillConnected() {
		// Two broadcasts must raise nothing: Wi-Fi off with no saved SSID, then a saved SSID while
		// still connected, which also keeps that SSID.
		setWifi(false, false);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		prefs().edit().putString(Global.KEY_NETWORK_SSID, "\"Home\"").commit();
		setWifi(true, true);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(notificationManager().getNotification(0));
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals("\"Home\"", prefs().getString(Global.KEY_NETWORK_SSID, null));
	}

	@Test
	public void notifyViaDialogSavesTheChoice() {
		MainActivity activity = launchMain();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Notify Via ?", shadowOf(dialog).getTitle().toString());
		assertEquals("E-Mail", dialog.getListView().getAdapter().getItem(3).toString());
		// With nothing stored, item 1 is preselected; a pick is saved at once and closes the
		// dialog.
		assertEquals(1, dialog.getListView().getCheckedItemPosition());

		shadowOf(dialog).clickOnItem(0);
		assertEquals(0, prefs().getInt(Global.KEY_NOTIFY_VIA, -1));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void notifyScreenAndNotificationTapShutTheAlarm() {
		// Choice 2 makes the alarm both ring and vibrate, so stopping both can be checked.
		prefs().edit().putInt(Global.KEY_NOTIFY_VIA, 2).commit();
		setWifi(true, true);
		launchMain().findViewById(R.id.btn_start).performClick();
		watchAndLeave(false);
		Intent started = shadowOf(app()).getNextStartedActivity();
		NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class, started).setup().get();

		notify.findViewById(R.id.btn_shut_alarm).performClick();
		assertFalse(ringing());
		assertFalse(vibrator().isVibrating());
		assertNull(notificationManager().getNotification(Global.MONITORING_USER_NOTI_ID));
		assertTrue(prefs().contains(Global.KEY_NEW_TIME));
		assertTrue(prefs().contains(Global.KEY_NEW_BYTES));
		assertTrue(notify.isFinishing());

		// Removing the stored stop time lets its return prove that the notification-tap path into
		// MainActivity also notes the statistics.
		prefs().edit().remove(Global.KEY_NEW_TIME).commit();
		launchMain().findViewById(R.id.btn_start).performClick();
		watchAndLeave(false);
		Intent tap = shadowOf(notificationManager().getNotification(0).contentIntent).getSavedIntent();
		Robolectric.buildActivity(MainActivity.class, tap).setup();
		assertFalse(ringing());
		assertFalse(vibrator().isVibrating());
		assertNull(notificationManager().getNotification(Global.MONITORING_USER_NOTI_ID));
		assertTrue(prefs().contains(Global.KEY_NEW_TIME));
	}
}
