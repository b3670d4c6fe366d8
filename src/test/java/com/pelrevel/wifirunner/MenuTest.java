/*
 * Robolectric tests of the main screen's menu: the E-Mail choice in the notify-via list, which
 * starts a mail task, rating the app, and the information dialog. One mail test waits on
 * AsyncTask's serial executor while a local GreenMail SMTP server receives the message. The other
 * runs tasks inline with no server, so the app itself must absorb the failure. The rating test
 * registers intent handlers one at a time, so the store link is used only once something can open
 * it.
 */
package com.pelrevel.wifirunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends WifiTestBase {

	private static MainActivity chooseEmail() {
		MainActivity activity = launchMain();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		// Item 3 of the settings list is the E-Mail choice; picking it shows a coming-soon toast
		// while the mail task starts.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("Coming Soon...", ShadowToast.getTextOfLatestToast());
		return activity;
	}

	@Test
	public void emailChoiceSendsTheTestMail() throws Exception {
		// The hosts file that surefire gives the JVM points smtp.gmail.com at this machine.
		GreenMail server = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		server.setUser("sender@mail.example", "WiFiRunner Android", "YOUR_PASSWORD");
		server.start();
		try {
			chooseEmail();
			// AsyncTask runs its tasks one after another: when this one runs, the mail task is over.
			CountDownLatch mailTaskDone = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(mailTaskDone::countDown);
			// Thirty seconds bounds the wait, so a mail task that never ends fails here instead of
			// hanging the run.
			assertTrue(mailTaskDone.await(30, TimeUnit.SECONDS));
			// If no mail arrived, indexing the empty array throws here.
			MimeMessage mail = server.getReceivedMessages()[0];
			assertEquals("Testing Subject", mail.getSubject());
			assertEquals("sender@mail.example", mail.getFrom()[0].toString());
			assertEquals("recipient@mail.example", mail.getAllRecipients()[0].toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void emailFailureIsCaughtWhenNoServerAnswers() {
		// Tasks now run inline on the calling thread, so the send attempt with no server listening
		// happens inside the click, and any uncaught exception would fail the test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = chooseEmail();
		assertFalse(activity.isFinishing());
	}

	private static ResolveInfo handler(String packageName) {
		// A minimal ResolveInfo naming an activity in the given package, enough for the package
		// manager shadow to report a handler.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".View";
		return info;
	}

	@Test
	public void rateAppOpensTheStoreOrElseTheWebPage() {
		// With checkActivities on, starting an intent that nothing resolves throws. While only a
		// browser is registered, the app must therefore fall back from the market link to the web
		// page.
		shadowOf(app()).checkActivities(true);
		String web = "http://play.google.com/store/apps/details?id=com.pelrevel.wifirunner";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(web)), Collections.singletonList(handler("org.example.browser")));
		MainActivity activity = launchMain();
		shadowOf(activity).clickMenuItem(R.id.action_rate_app);
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());

		String market = "market://details?id=com.pelrevel.wifirunner";
		// Once a store handler exists, the same menu item opens the market link instead.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(market)), Collections.singletonList(handler("org.example.store")));
		shadowOf(activity).clickMenuItem(R.id.action_rate_app);
		assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void infoExplainsTheApp() {
		MainActivity activity = launchMain();
		shadowOf(activity).clickMenuItem(R.id.action_info);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Information", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Press START to start Monitoring your WiFi connection"));
		assertEquals("Got it !!", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}
}
