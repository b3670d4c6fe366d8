/*
 * Handles each broadcast it receives by checking whether WiFi is off, or on but not connected,
 * while an SSID is saved in preferences. It checks only that some SSID is saved, not which network
 * is connected. When triggered, it clears the saved SSID, which ends monitoring for MainActivity
 * too. It then posts a "left the network" notification, rings or vibrates according to the stored
 * mode, and starts NotifyActivity.
 */
package com.pelrevel.wifirunner;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class MyNetworkMonitor extends BroadcastReceiver {

	Context mContext;
	String strSavedNetworkSSID;
	boolean isUserToBeMonitored;

	/**
	 * Static, so the playing ringtone and the vibrator stay reachable after onReceive returns and
	 * this receiver instance is gone.
	 */
	static NotificationManager notiMan;
	static Ringtone ringtone;
	static Vibrator vib;

	@Override
	public void onReceive(Context context, Intent intent) {

		mContext = context;

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiNetworkInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		notiMan = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		strSavedNetworkSSID = GlobalMethods.getDefaultAppSharedPrefs(context)
				.getString(Global.KEY_NETWORK_SSID, null);

		if (strSavedNetworkSSID == null) {
			isUserToBeMonitored = false;
		} else {
			isUserToBeMonitored = true;
		}

		if (isUserToBeMonitored) {
			Log.e("WiFiRunner", "User was monitored");
		} else {
			Log.e("WiFiRunner", "User was not monitored");
		}

		// Either WiFi being disabled or WiFi being enabled but not connected triggers notifyUser;
		// a connected network does nothing.
		if (!wifiManager.isWifiEnabled()) {
			Log.e("WiFiRunner", "WiFi turned OFF");

			if (isUserToBeMonitored) {
				notifyUser();
			}
		} else {

			if (wifiNetworkInfo.isConnected()) {
				Log.e("WiFiRunner", "WiFi Connected");
			} else {
				Log.e("WiFiRunner", "WiFi not Connected");

				if (isUserToBeMonitored) {
					notifyUser();
				}
			}
		}
	}

	private void notifyUser() {
		Log.e("WiFiRunner", "User Notified");

		// The SSID is cleared first, so later broadcasts see monitoring as off and do not notify
		// again.
		GlobalMethods.getDefaultAppSharedPrefs(mContext).edit()
				.putString(Global.KEY_NETWORK_SSID, null).commit();

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext).setSmallIcon(R.drawable.app_icon_varun)
				.setContentTitle("WiFi Runner").setOngoing(true)
				.setContentText("You left the WiFi Network");

		Intent intent = new Intent(mContext, MainActivity.class);
		intent.putExtra("data", Global.STR_SHUT_ALARM);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext,
				0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		// Id 0 differs from MONITORING_USER_NOTI_ID, so the ongoing monitoring notification is not
		// replaced. Its "data" extra makes MainActivity call shutAlarm_dismissNoti_noteStats.
		notiMan.notify(0, mBuilder.build());

		int notifyVia = GlobalMethods.getDefaultAppSharedPrefs(mContext)
				.getInt(Global.KEY_NOTIFY_VIA, Global.NOTIFY_VIA_ONLY_RING);

		// Any value other than the three NOTIFY_VIA_ values gives the notification and the activity,
		// but no sound or vibration.
		switch (notifyVia) {
		case Global.NOTIFY_VIA_ONLY_VIB:
			Log.e("WiFiRunner", "Notify via Vib");
			vibrateDevice();
			break;
		case Global.NOTIFY_VIA_ONLY_RING:
			Log.e("WiFiRunner", "Notify via Ring");
			ringDevice();
			break;
		case Global.NOTIFY_VIA_VIB_AND_RING:
			Log.e("WiFiRunner", "Notify via Vib + Ring");
			vibrateDevice();
			ringDevice();
			break;
		}

		// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
		mContext.startActivity(new Intent(mContext, NotifyActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private void ringDevice() {
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// Plays the device's default ringtone, which keeps playing after onReceive returns.
		ringtone = RingtoneManager.getRingtone(mContext, notification);
		ringtone.play();
	}

	private void vibrateDevice() {
		// Vibrates once for 10,000 ms, that is, 10 seconds.
		vib.vibrate(10000);
	}

}
