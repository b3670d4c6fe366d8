/*
 * Lets the user start and stop monitoring the WiFi network they are connected to, and shows live
 * WiFi throughput on a bar graph. The saved SSID in the default shared preferences is the shared
 * state: when it is non-null, monitoring is on. onCreate, both buttons and MyNetworkMonitor read
 * that key, and MyNetworkMonitor also clears it. Start stores the SSID and a time and byte
 * baseline and posts an ongoing notification. Stop clears the SSID, after a password check if one
 * is stored. A main-thread Handler polls byte counters every second, and the options menu opens
 * the notify-mode dialog and other screens.
 */
package com.pelrevel.wifirunner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.BarGraphView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;

import java.text.DecimalFormat;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MainActivity extends ActionBarActivity implements OnClickListener {

	Button btnStart, btnStop;
	TextView tvConnSpeedIn, tvConnSpeed, tvMonitorStatus, tvColorStatus;
	NotificationManager notiMan;
	ConnectivityManager connMan;
	NetworkInfo netInfo;

	WifiManager mWifiManager;

	/**
	 * -1 means no reading has been taken yet, so the first tick displays -1 and plots nothing.
	 */
	private long oldWiFiUsage = -1;
	private long newWiFiUsage = -1;
	/**
	 * Created with the activity on the main thread, so the polling runnable runs on the UI thread
	 * and may update views directly.
	 */
	private final Handler handler = new Handler();
	/**
	 * X coordinate of the next graph point.
	 */
	int time = 0;

	/**
	 * Prints at most two fraction digits, for example 1.234 as 1.23.
	 */
	DecimalFormat decFormat = new DecimalFormat("###.##");

	@Override
	public void onClick(View v) {

		// Both buttons register this activity as their listener in onCreate.
		switch (v.getId()) {

		case R.id.btn_start:

			// Only the three network states in Global are handled. Any other value does nothing.
			int networkState = GlobalMethods.getCurrentUserNetworkState(this);

			if (networkState == Global.WIFI_TURNED_OFF) {
				Log.e("WiFiRunner", "VAL = WIFI_TURNED_OFF");
				GlobalMethods.showAlert(Global.STR_WIFI_DISABLED, "Oh no :(", "Okay", this);
			} else if (networkState == Global.WIFI_NOT_CONNECTED) {
				Log.e("WiFiRunner", "VAL = WIFI_NOT_CONNECTED");
				GlobalMethods.showAlert(Global.STR_WIFI_NO_CONNECTION, "Oh no :(", "Okay", this);
			} else if (networkState == Global.WIFI_CONNECTED) {
				Log.e("WiFiRunner", "VAL = WIFI_CONNECTED");

				// A non-null SSID means monitoring is already running, so a second start only
				// shows a toast.
				String networkID = GlobalMethods.getDefaultAppSharedPrefs(this)
						.getString(Global.KEY_NETWORK_SSID, null);

				if (networkID == null) {
					showNotification();

					WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
					String strWiFiSSID = mWifiInfo.getSSID();

					// commit() writes synchronously, so a broadcast arriving right after this
					// already sees the saved SSID.
					GlobalMethods.getDefaultAppSharedPrefs(this).edit()
							.putString(Global.KEY_NETWORK_SSID, strWiFiSSID)
							.commit();

					Toast.makeText(this, "Current Network Saved",
							Toast.LENGTH_LONG).show();

					tvMonitorStatus.setText(Global.STR_ACTIVE);

					// The start time and byte total are stored as a baseline in preferences, and
					// this class does not read them back.
					GlobalMethods.getDefaultAppSharedPrefs(this).edit()
							.putLong(Global.KEY_OLD_TIME, System.currentTimeMillis())
							.commit();

					long mobileTx = TrafficStats.getMobileTxBytes();
					long mobileRx = TrafficStats.getMobileRxBytes();

					// WiFi bytes are estimated as device totals minus mobile totals, with the same
					// formula as getWiFiUsage. For example, 5,000,000 total sent minus 1,000,000
					// mobile sent gives 4,000,000.
					long wifiTx = TrafficStats.getTotalTxBytes() - mobileTx;
					long wifiRx = TrafficStats.getTotalRxBytes() - mobileRx;

					long total = wifiTx + wifiRx;

					GlobalMethods
							.getDefaultAppSharedPrefs(this)
							.edit()
							.putLong(Global.KEY_OLD_BYTES,
									total).commit();

					bringMeGreen();
				} else {
					Toast.makeText(this, "Already Monitoring your WiFi Network.",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;

		case R.id.btn_stop:

			// Stop only has an effect while an SSID is saved.
			String networkID = GlobalMethods.getDefaultAppSharedPrefs(this)
					.getString(Global.KEY_NETWORK_SSID, null);

			if (networkID == null) {
				Toast.makeText(this, "WiFi monitor not running.",
						Toast.LENGTH_SHORT).show();
			} else {
				// Shut Alarm etc.

				String password = GlobalMethods.getDefaultAppSharedPrefs(this)
										.getString(Global.KEY_PASSWORD, null);

				// With no stored password, monitoring stops at once; otherwise it stops only after
				// the dialog confirms the password.
				if (password == null) {
					stopMonitoring();
				} else {
					showPasscodeDialog();
				}
			}
			break;
		}
	}
	
	/**
	 * Ends monitoring: clears the saved SSID, which putString with null removes so later reads get
	 * the null default, resets the status text, stops the alarm through GlobalMethods, removes the
	 * ongoing notification and turns the colour bar red.
	 */
	private void stopMonitoring() {
		GlobalMethods.getDefaultAppSharedPrefs(this).edit()
				.putString(Global.KEY_NETWORK_SSID, null).commit();

		tvMonitorStatus.setText(Global.STR_PASSIVE);
		
		GlobalMethods.shutAlarm_dismissNoti_noteStats(this);
		
		// Cancels only the notification posted by showNotification; the "left the network"
		// notification from MyNetworkMonitor uses id 0 and is handled separately.
		notiMan.cancel(Global.MONITORING_USER_NOTI_ID);

		bringMeRed();
	}

	/**
	 * Builds a password dialog from dialog_custom, reusing its et_forgot_password field as the
	 * password input.
	 */
	private void showPasscodeDialog() {
		final Dialog dialogRequirePassword = new Dialog(this);
		dialogRequirePassword.setContentView(R.layout.dialog_custom);
		dialogRequirePassword.setTitle("Enter Password");

		final EditText et = (EditText) dialogRequirePassword
				.findViewById(R.id.et_forgot_password);
		
		et.setHint("Password");
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		Button tvOkay = (Button) dialogRequirePassword
				.findViewById(R.id.tv_okay);
		Button tvCancel = (Button) dialogRequirePassword
				.findViewById(R.id.tv_cancel);

		tvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogRequirePassword.dismiss();
			}
		});

		tvOkay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					
				// Read again at click time; onClick opens this dialog only when a password was
				// stored.
				String password = GlobalMethods.getDefaultAppSharedPrefs(MainActivity.this).getString(Global.KEY_PASSWORD, null);
				
				// Requires an exact, case-sensitive match. A match stops monitoring and closes the
				// dialog; a mismatch leaves the dialog open with an error on the field.
				if(password.equals(et.getText().toString())) {
					stopMonitoring();
					dialogRequirePassword.dismiss();
				} else {
					et.setError("Wrong Password");
				}
			}
		});

		// The width is set after show(), to the display width minus 80 pixels, for example 640 on
		// a 720-pixel-wide display.
		dialogRequirePassword.show();

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialogRequirePassword.getWindow().getAttributes());

		Display display = getWindowManager().getDefaultDisplay();

		lp.width = display.getWidth() - 80;
		dialogRequirePassword.getWindow().setAttributes(lp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		btnStart = (Button) findViewById(R.id.btn_start);
		btnStop = (Button) findViewById(R.id.btn_stop);
		tvConnSpeedIn = (TextView) findViewById(R.id.tv_speed_in);
		tvConnSpeed = (TextView) findViewById(R.id.tv_conn_speed);
		tvMonitorStatus = (TextView) findViewById(R.id.tv_monitor_status);
		tvColorStatus = (TextView) findViewById(R.id.tv_color);

		notiMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		btnStart.setOnClickListener(this);
		btnStop.setOnClickListener(this);

		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(
						R.color.app_theme_actionbar)));

		// The status and colour are restored from preferences because the activity can be
		// recreated, or opened from a notification, while monitoring is on.
		String networkID = GlobalMethods.getDefaultAppSharedPrefs(this)
				.getString(Global.KEY_NETWORK_SSID, null);

		if (networkID == null) {
			tvMonitorStatus.setText(Global.STR_PASSIVE);
			bringMeRed();
		} else {
			tvMonitorStatus.setText(Global.STR_ACTIVE);
			bringMeGreen();
		}
		
		// Matches the extra that MyNetworkMonitor puts on its "left the network" notification, so
		// tapping it stops the alarm. The comparison ignores case.
		if (getIntent().hasExtra("data")) {
			if (getIntent().getStringExtra("data").equalsIgnoreCase(
					Global.STR_SHUT_ALARM)) {
				Log.e("WiFiRunner", "Cancelling Every Fucking Alarm");
				GlobalMethods.shutAlarm_dismissNoti_noteStats(this);
			}
		}

		// The button labels are underlined only while pressed, and the same span object is set on
		// both strings.
		final SpannableString ssStart = new SpannableString("START");
		final SpannableString ssStop = new SpannableString("STOP");
		UnderlineSpan underline = new UnderlineSpan();

		ssStart.setSpan(underline, 0, ssStart.toString().length(), 0);
		ssStop.setSpan(underline, 0, ssStop.toString().length(), 0);

		btnStart.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// DOWN shows the underlined span and UP restores plain text. Returning false
				// leaves the event unconsumed, so the normal click still reaches onClick.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnStart.setText(ssStart);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnStart.setText(ssStart.toString());
				}

				return false;
			}
		});
		
		btnStop.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnStop.setText(ssStop);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnStop.setText(ssStop.toString());
				}

				return false;
			}
		});

		// Starts empty; the polling runnable below appends to it.
		final GraphViewSeries speedSeries = new GraphViewSeries(
				new GraphViewData[] {});

		final GraphView graphView = new BarGraphView(this, "");

		// The Y axis is fixed at 0 to 100. Readings above 100 KBps are divided by 1000 before
		// plotting, so they are drawn in MBps on the same axis.
		graphView.setManualYAxisBounds(100, 0);
		graphView.getGraphViewStyle().setNumVerticalLabels(11);
		graphView.getGraphViewStyle().setNumHorizontalLabels(11);

		// Nine blank strings hide the X-axis values, which are only tick counts.
		graphView
				.setHorizontalLabels(new String[] { "", "", "", "", "", "", "", "", "" });
		graphView.setScrollable(true);

		graphView.addSeries(speedSeries);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		// A 10 dp margin is used for the layout margins and for the padding, for example 20 pixels
		// at density 2.0.
		int margin = dpToPixel(10);
		params.setMargins(margin, 0, margin, margin);

		graphView.setLayoutParams(params);
		graphView.setPadding(margin, margin, margin, margin);

		LinearLayout layout = (LinearLayout) findViewById(R.id.ll_graphview);
		layout.addView(graphView);

		// Polls once a second and re-posts itself until onDestroy. The difference between two
		// cumulative byte counts, divided by 1000, gives KB per second. For example, 250,000 bytes
		// gives 250 KBps, which is over 100 and so becomes 0.25 MBps.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				String str_connection_speed_type = "KBps";

				newWiFiUsage = getWiFiUsage();

				double diffWifiUsage = -1;

				if (oldWiFiUsage != -1) {
					diffWifiUsage = (newWiFiUsage - oldWiFiUsage) / 1000.0;

					if (diffWifiUsage > 100) {
						diffWifiUsage /= 1000;
						str_connection_speed_type = "MBps";
					}

					// scrollToEnd is true and at most 10 points are kept, so the graph shows the
					// latest ten readings.
					speedSeries.appendData(new GraphViewData(time,
							diffWifiUsage), true, 10);
				}

				tvConnSpeed.setText("WiFi Connection Speed : "
						+ decFormat.format(diffWifiUsage) + " "
						+ str_connection_speed_type);
				tvConnSpeedIn.setText(str_connection_speed_type);
				oldWiFiUsage = newWiFiUsage;

				// time is the X value and advances on every tick, including the first.
				time++;

				handler.postDelayed(this, 1000);
			}
		}, 1000);
	}

	@Override
	protected void onDestroy() {
		// Removes the pending polling runnable; otherwise it would keep re-posting itself after
		// the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Returns cumulative WiFi bytes sent and received, estimated as total minus mobile. Only the
	 * difference between two calls is meaningful.
	 */
	private long getWiFiUsage() {
		long mobileTx = TrafficStats.getMobileTxBytes();
		long mobileRx = TrafficStats.getMobileRxBytes();

		long wifiTx = TrafficStats.getTotalTxBytes() - mobileTx;
		long wifiRx = TrafficStats.getTotalRxBytes() - mobileRx;

		return wifiTx + wifiRx;
	}

	/**
	 * Converts dp to pixels, rounded to nearest. For example, 10 at density 2.0 gives 20.5, which
	 * truncates to 20.
	 */
	private int dpToPixel(int dp) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * A function to show a static notification which on click opens a new app
	 * Notification Bar - which will be helpful in bringing the user back to
	 * this app.
	 */
	private void showNotification() {
		// The notification is ongoing, so it stays until stopMonitoring cancels it.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.app_icon_varun)
				.setContentTitle("WiFi Runner").setOngoing(true)
				.setContentText("Monitoring your WiFi Network");

		Intent intent = new Intent(this, MainActivity.class);

		// Tapping the notification reopens MainActivity with no "data" extra, so the alarm is not
		// touched.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		// Uses MONITORING_USER_NOTI_ID, the same id stopMonitoring cancels.
		notiMan.notify(Global.MONITORING_USER_NOTI_ID, mBuilder.build());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.

		if (item.getItemId() == R.id.action_settings) {
			// Each menu id is tested on its own, and every path still ends in the superclass call.
			Log.e("WiFiRunner", "opening Settings");
			showListOfOption();
		}

		if (item.getItemId() == R.id.action_rate_app) {
			final String appPackageName = getPackageName(); // package name of the app

			// Tries the Play Store app's market URI first and falls back to the web page when no
			// activity handles it.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + appPackageName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
								+ appPackageName)));
			}
		}

		if (item.getItemId() == R.id.action_options) {
			startActivity(new Intent(this, OptionsActivity.class));
		}
		
		if (item.getItemId() == R.id.action_stats) {
			startActivity(new Intent(this, StaticticsActivity.class));
		}

		if (item.getItemId() == R.id.action_info) {
			GlobalMethods.showAlert(Global.STR_INFO, "Information", "Got it !!", this);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A function which shows a list of settings for users. The settings begin
	 * from : Notify User By (Vibration / Ring/ Both) - Listener is set which
	 * will save user's option E-Mail settings
	 */
	private void showListOfOption() {
		// The positions of the first three items are the stored NOTIFY_VIA_ values that
		// MyNetworkMonitor switches on. The default is Ring. Item 3 is never stored.
		final CharSequence[] items = { "Vibration", "Ring (Default)",
				"Vibration + Ring", "E-Mail" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The stored mode preselects that list item, or Ring if nothing is stored.
		int notifyVia = GlobalMethods.getDefaultAppSharedPrefs(this).getInt(
				Global.KEY_NOTIFY_VIA, Global.NOTIFY_VIA_ONLY_RING);

		builder.setSingleChoiceItems(items, notifyVia,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Each of the first three choices commits its mode and closes the dialog.
						// The E-Mail choice leaves the dialog open.
						switch (which) {
						case Global.NOTIFY_VIA_ONLY_VIB:
							GlobalMethods
									.getDefaultAppSharedPrefs(MainActivity.this)
									.edit()
									.putInt(Global.KEY_NOTIFY_VIA, Global.NOTIFY_VIA_ONLY_VIB)
									.commit();

							dialog.dismiss();
							break;
						case Global.NOTIFY_VIA_ONLY_RING:
							GlobalMethods
									.getDefaultAppSharedPrefs(MainActivity.this)
									.edit()
									.putInt(Global.KEY_NOTIFY_VIA, Global.NOTIFY_VIA_ONLY_RING)
									.commit();

							dialog.dismiss();
							break;
						case Global.NOTIFY_VIA_VIB_AND_RING:
							GlobalMethods
									.getDefaultAppSharedPrefs(MainActivity.this)
									.edit()
									.putInt(Global.KEY_NOTIFY_VIA, Global.NOTIFY_VIA_VIB_AND_RING)
									.commit();

							dialog.dismiss();
							break;
						case 3:
							Toast.makeText(MainActivity.this, "Coming Soon...",
									Toast.LENGTH_SHORT).show();

							// sendMail does network I/O, so it runs on a background thread. Any
							// exception, including the RuntimeException thrown by sendMail, is
							// only printed.
							new AsyncTask<Void, Void, Void>() {

								@Override
								protected Void doInBackground(Void... params) {
									try {
										sendMail();
									} catch(Exception e) {
										e.printStackTrace();
									}
									
									return null;
								}
								
							}.execute();
							
							
							break;
						}
					}
				});
		builder.setTitle("Notify Via ?");

		builder.create().show();
	}

	/**
	 * Red marks monitoring as off. It is used on stop and on launch when no SSID is saved.
	 */
	private void bringMeRed() {
		tvColorStatus.setBackgroundColor(getResources().getColor(
				R.color.app_theme_red));
	}

	/**
	 * Green marks monitoring as on.
	 */
	private void bringMeGreen() {
		tvColorStatus.setBackgroundColor(getResources().getColor(
				R.color.app_theme_green));
	}

	/*
	 * Sends a test e-mail over SMTP; must run off the main thread.
	 */
	private void sendMail() {
		final String to = "recipient@mail.example";
		final String from = "sender@mail.example"; // email used to send the mails
		final String host = "smtp.gmail.com";

		Properties props = new Properties();
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", 465);

		// The Authenticator supplies the credentials when the transport asks for them during send.
		Session session = Session.getInstance(props,
			new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(
							"WiFiRunner Android", "YOUR_PASSWORD"); // password of the email used for sending mails...
				}
			});

	    try {

	        Message message = new MimeMessage(session);
	        message.setFrom(new InternetAddress(from));
	        message.setRecipients(Message.RecipientType.TO,InternetAddress.parse(to));
	        message.setSubject("Testing Subject");
	        message.setText("Hello, this is sample for to check send email using JavaMailAPI ");

	        
	        // Transport.send connects, sends and closes in one call. A MessagingException is
	        // rethrown as a RuntimeException and ends up in the AsyncTask's catch.
	        Transport.send(message);

	        System.out.println("Sent message successfully....");

	    } catch (MessagingException e) {
	        throw new RuntimeException(e);
	    }
	}
	
}
