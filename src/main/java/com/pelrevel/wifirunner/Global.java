/*
 * Holds shared constants: user-facing messages, codes for WiFi state and notification choice,
 * notification ids and SharedPreferences keys. The WiFi state codes are what
 * GlobalMethods.getCurrentUserNetworkState returns. LinkSpeedUpdateService posts under
 * LINK_SPEED_NOTI_ID, and shutAlarm_dismissNoti_noteStats writes KEY_NEW_TIME and KEY_NEW_BYTES.
 */
package com.pelrevel.wifirunner;

public class Global {

	
	static final String STR_WIFI_NO_CONNECTION = "It seems you are not CONNECTED to any WiFi network. You need to be connected to a WiFi network to use the app.";
	static final String STR_WIFI_DISABLED = "Your WiFi seems to be DISABLED. You need to be connected to a WiFi network to use the app.";
	/**
	 * These are the return codes of getCurrentUserNetworkState, where disabled WiFi yields
	 * WIFI_TURNED_OFF before the connection is checked at all.
	 */
	static final int WIFI_TURNED_OFF = 0;
	static final int WIFI_NOT_CONNECTED = 1;
	static final int WIFI_CONNECTED = 2;

	//for the type of notification which user wants us to use to notify him
	static final int NOTIFY_VIA_ONLY_VIB = 0;
	static final int NOTIFY_VIA_ONLY_RING = 1;
	static final int NOTIFY_VIA_VIB_AND_RING = 2;
	
	
	static final String KEY_NETWORK_SSID = "key_network_id";
	/**
	 * The two ids differ, so the speed notification is updated in place and the monitoring
	 * notification can be cancelled without removing it.
	 */
	static final int LINK_SPEED_NOTI_ID = 2287;
	static final int MONITORING_USER_NOTI_ID = 2288;
	
	/**
	 * These are keys into the default SharedPreferences, and each string must stay the same or
	 * values stored earlier can no longer be read.
	 */
	static final String KEY_NOTIFY_VIA = "key_notify_via";
	static final String KEY_PASSWORD = "key_password";
	static final String KEY_STORED_EMAIL = "key_stored_email";
	static final String KEY_OLD_TIME = "key_old_time";
	static final String KEY_NEW_TIME = "key_new_time";
	static final String KEY_OLD_BYTES = "key_old_bytes";
	static final String KEY_NEW_BYTES = "key_new_bytes";
	static final String KEY_IS_LINK_SPEED_NOTI_VISIBLE = "key_link_speed_noti";
	static final String STR_SHUT_ALARM = "str_shut_alarm";
	
	static final String STR_PASSWORD_INFO = "This password will be asked before Stopping Monitoring.";
	
	
	static final String STR_INFO = "Press START to start Monitoring your WiFi connection (A Notification will be displayed in the Notification Bar). \n\nThen, if you try to leave this WiFi network, you will be notified by the method of your choice. \n\nYou can press STOP to stop monitoring your connection anytime.";

	static final String STR_ACTIVE = "Your Network is being Monitored";
	static final String STR_PASSIVE = "Not Monitoring your Network";
	
	
	
	
}
