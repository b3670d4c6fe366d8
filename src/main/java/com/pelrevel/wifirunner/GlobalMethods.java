/*
 * Static helpers shared across the app: preference access, a one-button alert, a WiFi state check,
 * and a routine that stops the alert, removes the monitoring notification and records a timestamp
 * and a WiFi byte count. That routine reaches into static fields of MyNetworkMonitor and stores
 * its results under the KEY_NEW_ keys through getDefaultAppSharedPrefs.
 */
package com.pelrevel.wifirunner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class GlobalMethods {

	
	static SharedPreferences getDefaultAppSharedPrefs(Context con) {
		
		return PreferenceManager.getDefaultSharedPreferences(con);
		
	}
	
	
	static void shutAlarm_dismissNoti_noteStats(Context con) {
		
		//shut alarm
		if (MyNetworkMonitor.vib != null) MyNetworkMonitor.vib.cancel();
		if (MyNetworkMonitor.ringtone != null) MyNetworkMonitor.ringtone.stop();
		
		//dismiss noti
		if (MyNetworkMonitor.notiMan != null) MyNetworkMonitor.notiMan.cancel(Global.MONITORING_USER_NOTI_ID);
		
		//note stats
		getDefaultAppSharedPrefs(con).edit().putLong(Global.KEY_NEW_TIME, System.currentTimeMillis()).commit();
		
		
		long mobileTx, mobileRx, wifiTx, wifiRx;
		mobileTx = TrafficStats.getMobileTxBytes();
		mobileRx = TrafficStats.getMobileRxBytes();
		
		// WiFi bytes are derived as total minus mobile; for example, 10,000 total sent bytes and
		// 3,000 mobile gives 7,000.
		wifiTx = TrafficStats.getTotalTxBytes() - mobileTx;
		wifiRx = TrafficStats.getTotalRxBytes() - mobileRx;
		
		long total_bytes = wifiTx + wifiRx;
		// commit writes synchronously, so both values are stored before this method returns.
		getDefaultAppSharedPrefs(con).edit().putLong(Global.KEY_NEW_BYTES, total_bytes).commit();
		
		
		
	}

	
	
	


	static void showAlert(String msg, String title, String btn_text, Context con) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		builder.setTitle(title);
		builder.setNeutralButton(btn_text, null);
		builder.setMessage(msg);
		builder.create().show();
		
		
	}

	
	
	
	
	
	
	static int getCurrentUserNetworkState(Context con) {
		
		int state;
		WifiManager wifiManager = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connManager = (ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// Enabled is checked first because a disabled radio cannot be connected; enabled but not
		// connected falls through to WIFI_NOT_CONNECTED.
		if (!wifiManager.isWifiEnabled()) {
			Log.e("Marlow", "WiFi turned OFF");
			state = Global.WIFI_TURNED_OFF;
		} else if (wifiNetworkInfo.isConnected()) {
			Log.e("Marlow", "WiFi Connected");
			state = Global.WIFI_CONNECTED;
		} else {
			Log.e("Marlow", "WiFi not Connected");
			state = Global.WIFI_NOT_CONNECTED;
		}
		
		return state;
		
		
	}
	
	
	
}
