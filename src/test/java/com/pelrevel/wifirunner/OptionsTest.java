/*
 * Robolectric tests of the options screen reached from the main menu. They cover setting and
 * removing the password through its masked-input dialog, toggling the link-speed notification
 * service, and that service's own readings. Screens open as a user opens them: a click on their
 * entry, then an activity built from the intent that click started, a helper ScreensTest reuses.
 * The service is driven by advancing the main looper two seconds per tick.
 */
package com.pelrevel.wifirunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends WifiTestBase {

	/** Opens a screen as the user does: a click on its entry, then the activity that it started. */
	static <T extends Activity> T open(Class<T> type, Runnable click) {
		// Fails unless the click started an activity of the given type, and passes that same
		// intent to the built activity so its extras arrive; if nothing was started, this throws
		// NullPointerException.
		click.run();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static OptionsActivity openOptions() {
		final MainActivity main = launchMain();
		return open(OptionsActivity.class, () -> shadowOf(main).clickMenuItem(R.id.action_options));
	}

	private static Dialog enter(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Every password dialog reuses the et_forgot_password field and the tv_okay button, and
		// the field must mask its text.
		EditText input = (EditText) dialog.findViewById(R.id.et_forgot_password);
		assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
		input.setText(text);
		dialog.findViewById(R.id.tv_okay).performClick();
		return dialog;
	}

	@Test
	public void passwordIsSetAndRemovedThroughItsDialogs() {
		OptionsActivity options = openOptions();
		CheckBox box = (CheckBox) options.findViewById(R.id.cb_password);

		box.performClick();
		assertEquals("Enter Password", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		// An empty entry keeps the dialog open and stores nothing; the returned dialog lets the
		// caller check that.
		assertTrue(enter("").isShowing());
		assertNull(prefs().getString(Global.KEY_PASSWORD, null));
		assertFalse(enter("secret").isShowing());
		assertEquals("secret", prefs().getString(Global.KEY_PASSWORD, null));
		assertTrue(box.isChecked());

		// Unchecking asks to confirm the current password; a wrong one only toasts and keeps the
		// password.
		box.performClick();
		assertEquals("Confirm Password", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		enter("nope");
		assertEquals("Invalid Password", ShadowToast.getTextOfLatestToast());
		assertEquals("secret", prefs().getString(Global.KEY_PASSWORD, null));
		assertFalse(enter("secret").isShowing());
		assertEquals("Password Removed", ShadowToast.getTextOfLatestToast());
		assertNull(prefs().getString(Global.KEY_PASSWORD, null));
		assertFalse(box.isChecked());

		options.findViewById(R.id.iv_info_password).performClick();
		assertEquals(Global.STR_PASSWORD_INFO,
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The action bar's home item finishes the options screen.
		shadowOf(options).clickMenuItem(android.R.id.home);
		assertTrue(options.isFinishing());
	}

	@Test
	public void speedNotificationStartsAndStopsTheService() {
		setWifi(true, true);
		OptionsActivity options = openOptions();
		CheckBox box = (CheckBox) options.findViewById(R.id.checkBox_toggle_link_speed);

		// Checking the box while connected posts the link-speed notification and starts
		// LinkSpeedUpdateService; unchecking removes the notification and stops the service.
		box.performClick();
		assertEquals("Calculating WiFi Link Speed", shadowOf(
				notificationManager().getNotification(Global.LINK_SPEED_NOTI_ID)).getContentText().toString());
		assertTrue(box.isChecked());
		assertEquals(LinkSpeedUpdateService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());

		box.performClick();
		assertNull(notificationManager().getNotification(Global.LINK_SPEED_NOTI_ID));
		assertFalse(box.isChecked());
		assertEquals(LinkSpeedUpdateService.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());

		// While unconnected, the click is refused with a toast and no notification appears.
		setWifi(true, false);
		box.performClick();
		assertEquals("Not connected to an active WiFi network", ShadowToast.getTextOfLatestToast());
		assertNull(notificationManager().getNotification(Global.LINK_SPEED_NOTI_ID));
	}

	private static void ticks(int count) {
		// One tick is two seconds of main-looper time, the polling step these tests rely on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2L * count));
	}

	@Test
	public void serviceShowsSpeedFromTheSecondTickUntilDestroyed() {
		ShadowTrafficStats.setTotalRxBytes(100000);
		ServiceController<LinkSpeedUpdateService> service =
				Robolectric.buildService(LinkSpeedUpdateService.class).create().startCommand(0, 1);
		// The first tick only takes 100000 bytes as a base, so no notification exists yet.
		ticks(1);
		assertNull(notificationManager().getNotification(Global.LINK_SPEED_NOTI_ID));

		ShadowTrafficStats.setTotalRxBytes(130500);
		// 30500 bytes over two seconds is 15250 per second, shown as 15.25 at 1000 to the kilo.
		ticks(1);
		Notification notification = notificationManager().getNotification(Global.LINK_SPEED_NOTI_ID);
		assertEquals("WiFi Speed : 15.25 Kbps", shadowOf(notification).getContentText().toString());

		service.destroy();
		ShadowTrafficStats.setTotalRxBytes(500000);
		// Two more ticks after destroy would change the text if polling went on; it stays at the
		// last value.
		ticks(2);
		assertEquals("WiFi Speed : 15.25 Kbps", shadowOf(
				notificationManager().getNotification(Global.LINK_SPEED_NOTI_ID)).getContentText().toString());
	}
}
