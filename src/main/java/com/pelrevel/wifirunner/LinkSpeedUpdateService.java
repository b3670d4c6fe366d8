/*
 * Shows an estimate of WiFi throughput in a notification, refreshed every two seconds. onCreate
 * creates a Handler and a reusable notification builder and posts MyRunnable. Each run samples
 * cumulative WiFi bytes, compares them with lastBytes from the previous run, updates the
 * notification under LINK_SPEED_NOTI_ID and posts itself again. onDestroy removes the pending run,
 * which ends the loop.
 */
package com.pelrevel.wifirunner;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.DecimalFormat;

public class LinkSpeedUpdateService extends Service {

	
	private Handler handler;
	private MyRunnable myRun;
	private long lastBytes;
	private NotificationCompat.Builder mBuilder;
	NotificationManager mNotifyMgr;
	
	@Override
	public void onCreate() {		
		super.onCreate();
		
		Log.e("Marlow", "Service Created");
		// The Handler is bound to the thread running onCreate, so every run and every notification
		// update happen on that thread.
		handler = new Handler();
		myRun = new MyRunnable();
		handler.postDelayed(myRun, 2000);
		// -1 marks that no sample exists yet, so the first run only records a baseline and shows
		// no speed.
		lastBytes = -1;
		
		mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.app_icon_varun)
		.setContentTitle("Savvy");
		
		Intent i = new Intent(this, MainActivity.class);

		// Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses a matching
		// PendingIntent and replaces its extras with this intent's.
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);


		mBuilder.setContentIntent(pi);

		mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		

		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The system recreates the service if it kills it.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onDestroy() {
		
		handler.removeCallbacks(myRun);
		Log.e("Marlow", "Service Destroyed");
		super.onDestroy();
	}
	
	
	
	
	
	private class MyRunnable implements Runnable {

		@Override
		public void run() {
			Log.e("Marlow", "Runnable RAN");
			
			
			long mobileTx, mobileRx, wifiTx, wifiRx;
			mobileTx = TrafficStats.getMobileTxBytes();
			mobileRx = TrafficStats.getMobileRxBytes();
			
			// WiFi bytes are derived as total minus mobile, the same way as in
			// shutAlarm_dismissNoti_noteStats.
			wifiTx = TrafficStats.getTotalTxBytes() - mobileTx;
			wifiRx = TrafficStats.getTotalRxBytes() - mobileRx;
			
			long current = wifiTx + wifiRx;
			
			if (lastBytes != -1) {
				
				
				// For example, 5,500 bytes gives 5.5, then 2.75. The divide by 2 matches the
				// 2-second post interval.
				double netSpeed = ((current - lastBytes)/1000.0)/2;
				String strSpeed = new DecimalFormat("####.##").format(netSpeed)+" Kbps";
				
				mBuilder.setContentText("WiFi Speed : " + strSpeed);
				mNotifyMgr.notify(Global.LINK_SPEED_NOTI_ID, mBuilder.build());
				
			}
			
			lastBytes = current;
			// Posting again from inside run is what keeps the loop going, and this two-second
			// delay must match the divisor in the speed formula.
			handler.postDelayed(myRun, 2000);
		}
		
	}
	

}
