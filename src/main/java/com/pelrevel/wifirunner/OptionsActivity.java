/*
 * Settings screen whose checkboxes mirror values kept in the app's default shared preferences. One
 * checkbox turns an ongoing link-speed notification and its LinkSpeedUpdateService on or off, and
 * the other sets or removes a stored password through a small dialog. Other rows open the
 * data-usage and network-list screens, or an info alert. The preferences are the source of truth:
 * each checkbox is set from them in onCreate and again whenever a password dialog closes, so a
 * cancelled action leaves the box matching what is actually saved.
 */
package com.pelrevel.wifirunner;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class OptionsActivity extends ActionBarActivity {
	/**
	 * cbPassword is checked exactly when KEY_PASSWORD holds a non-null value, and
	 * cbToggleLinkSpeedInNotiBar follows the KEY_IS_LINK_SPEED_NOTI_VISIBLE flag.
	 */
	CheckBox cbPassword,cbToggleLinkSpeedInNotiBar;
	/**
	 * Used by both the toggle's click handler and showLinkSpeedNoti, so it must be assigned here
	 * before any click can arrive.
	 */
	NotificationManager notiMan;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		this.cbPassword=(CheckBox) findViewById(R.id.cb_password);
		this.cbToggleLinkSpeedInNotiBar=(CheckBox) findViewById(R.id.checkBox_toggle_link_speed);
		this.notiMan=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.app_theme_actionbar)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.tv_show_data_usage).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(OptionsActivity.this,TrafficPerAppActivity.class));
			}
		});
		findViewById(R.id.tv_view_networks).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(OptionsActivity.this,AvailableNetworksActivity.class));
			}
		});
		// A flag that was never saved reads as false, so on first launch the box starts unchecked.
		if(GlobalMethods.getDefaultAppSharedPrefs(this).getBoolean(Global.KEY_IS_LINK_SPEED_NOTI_VISIBLE, false))
		{
			cbToggleLinkSpeedInNotiBar.setChecked(true);
		}else
		{
			cbToggleLinkSpeedInNotiBar.setChecked(false);
		}
		cbToggleLinkSpeedInNotiBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The box is cleared first so that every path leaves it unchecked unless the
				// enable succeeds, which checks it again below; a click with no WiFi therefore
				// never leaves a false tick.
				cbToggleLinkSpeedInNotiBar.setChecked(false);
				if(GlobalMethods.getDefaultAppSharedPrefs(OptionsActivity.this).getBoolean(Global.KEY_IS_LINK_SPEED_NOTI_VISIBLE, false))
				{
					Log.e("Devon", "Notification visible, cancelling it");
					// commit() writes synchronously, so the flag is already false before the
					// notification is cancelled and the service is stopped.
					GlobalMethods.getDefaultAppSharedPrefs(OptionsActivity.this).edit().putBoolean(Global.KEY_IS_LINK_SPEED_NOTI_VISIBLE, false).commit();
					notiMan.cancel(Global.LINK_SPEED_NOTI_ID);
					stopService(new Intent(OptionsActivity.this,LinkSpeedUpdateService.class));
				}else
				{
					Log.e("Devon", "Notification invisible, Showing it.");
					// Enabling only goes ahead when the network state equals WIFI_CONNECTED;
					// otherwise the flag stays false and only a toast is shown.
					if(GlobalMethods.getCurrentUserNetworkState(OptionsActivity.this)==Global.WIFI_CONNECTED)
					{
						// The flag is saved first, then the notification is posted, and the
						// service is started last.
						GlobalMethods.getDefaultAppSharedPrefs(OptionsActivity.this).edit().putBoolean(Global.KEY_IS_LINK_SPEED_NOTI_VISIBLE, true).commit();
						showLinkSpeedNoti();
						cbToggleLinkSpeedInNotiBar.setChecked(true);
						startService(new Intent(OptionsActivity.this,LinkSpeedUpdateService.class));
					}else
					{
						Toast.makeText(OptionsActivity.this, "Not connected to an active WiFi network", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		String password=GlobalMethods.getDefaultAppSharedPrefs(this).getString(Global.KEY_PASSWORD, null);
		if(password!=null)
			cbPassword.setChecked(true);
		else
			cbPassword.setChecked(false);
		this.cbPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// By the time onClick runs, the click has already toggled the box, so isChecked()
				// gives the state the user asked for: checked means set a password, unchecked
				// means remove it.
				if(cbPassword.isChecked())
				{
					Log.e("Devon", "Checked");
					showPasscodeDialog();
				}else
				{
					Log.e("Devon", "Unchecked");
					String anyPassword=GlobalMethods.getDefaultAppSharedPrefs(OptionsActivity.this).getString(Global.KEY_PASSWORD, null);
					// Removing needs the current password; if none is stored, the box simply stays
					// unchecked.
					if(anyPassword!=null)
						showPasswordConfirmationDialog();
				}
			}
			
			// Clears the stored password only when the typed text equals it; a wrong entry shows a
			// toast and keeps the dialog open for another try.
			private void showPasswordConfirmationDialog() {
				final Dialog dialogRequirePassword=new Dialog(OptionsActivity.this);
				dialogRequirePassword.setContentView(R.layout.dialog_custom);
				dialogRequirePassword.setTitle("Confirm Password");
				final EditText et=(EditText) dialogRequirePassword.findViewById(R.id.et_forgot_password);
				et.setHint("Password");
				et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				Button tvOkay=(Button) dialogRequirePassword.findViewById(R.id.tv_okay);
				Button tvCancel=(Button) dialogRequirePassword.findViewById(R.id.tv_cancel);
				
				tvCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialogRequirePassword.dismiss();
					}
				});
				tvOkay.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String storedPassword=GlobalMethods.getDefaultAppSharedPrefs(OptionsActivity.this).getString(Global.KEY_PASSWORD, null);
						String pass=et.getText().toString();
						if(storedPassword.equals(pass))
						{
							Toast.makeText(OptionsActivity.this, "Password Removed", Toast.LENGTH_SHORT).show();
							// Writing null through the editor removes the key, so later reads
							// return null and the dismiss listener unchecks the box.
							GlobalMethods.getDefaultAppSharedPrefs(OptionsActivity.this).edit().putString(Global.KEY_PASSWORD, null).commit();
							dialogRequirePassword.dismiss();
						}else
						{
							Toast.makeText(OptionsActivity.this, "Invalid Password", Toast.LENGTH_SHORT).show();
						}
					}
				});
				dialogRequirePassword.show();
				// After any dismissal, including cancel or back, the box is reset from the
				// preferences; cancelling a removal leaves the password in place, so the box is
				// checked again.
				dialogRequirePassword.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						Log.e("Devon","Dialog Dismissed");
						String password=GlobalMethods.getDefaultAppSharedPrefs(OptionsActivity.this).getString(Global.KEY_PASSWORD, null);
						if(password==null)
							cbPassword.setChecked(false);
						else
							cbPassword.setChecked(true);
					}
				});
				// Widens the dialog to the display width minus 80 pixels, for example 640 on a
				// 720-pixel-wide display; this is applied after show().
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialogRequirePassword.getWindow().getAttributes());
				Display display = getWindowManager().getDefaultDisplay();
				lp.width=display.getWidth()-80;
				dialogRequirePassword.getWindow().setAttributes(lp);
			}
			// Saves a new password from the same dialog layout; empty input is ignored without a
			// message and the dialog stays open.
			private void showPasscodeDialog() {
				final Dialog dialogRequirePassword=new Dialog(OptionsActivity.this);
				dialogRequirePassword.setContentView(R.layout.dialog_custom);
				dialogRequirePassword.setTitle("Enter Password");
				final EditText et=(EditText) dialogRequirePassword.findViewById(R.id.et_forgot_password);
				et.setHint("Password");
				et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				Button tvOkay=(Button) dialogRequirePassword.findViewById(R.id.tv_okay);
				Button tvCancel=(Button) dialogRequirePassword.findViewById(R.id.tv_cancel);
				
				tvCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialogRequirePassword.dismiss();
					}
				});
				tvOkay.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String input=et.getText().toString();
						if(input.length()!=0)
						{
							GlobalMethods.getDefaultAppSharedPrefs(OptionsActivity.this).edit().putString(Global.KEY_PASSWORD, input).commit();
							dialogRequirePassword.dismiss();
						}
					}
				});
				dialogRequirePassword.show();
				// If the user cancels without saving, no password exists, so this unchecks the box
				// that the click had just ticked.
				dialogRequirePassword.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						Log.e("Devon","Dialog Dismissed");
						String password=GlobalMethods.getDefaultAppSharedPrefs(OptionsActivity.this).getString(Global.KEY_PASSWORD, null);
						if(password==null)
							cbPassword.setChecked(false);
						else
							cbPassword.setChecked(true);
					}
				});
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialogRequirePassword.getWindow().getAttributes());
				Display display = getWindowManager().getDefaultDisplay();
				lp.width=display.getWidth()-80;
				dialogRequirePassword.getWindow().setAttributes(lp);
			}
		});
		findViewById(R.id.iv_info_password).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GlobalMethods.showAlert(Global.STR_PASSWORD_INFO,"Information","Oh, great !",OptionsActivity.this);
			}
		});
	}
	/**
	 * Posts an ongoing notification under LINK_SPEED_NOTI_ID, the same id the toggle cancels.
	 * Tapping it opens MainActivity, and FLAG_UPDATE_CURRENT with request code 0 reuses any
	 * matching PendingIntent, updating it instead of creating a new one.
	 */
	private void showLinkSpeedNoti() {
		NotificationCompat.Builder mBuilder =
	    new NotificationCompat.Builder(this)
	    .setSmallIcon(R.drawable.app_icon_varun)
	    .setContentTitle("WiFi Runner")
	    .setOngoing(true)
	    .setContentText("Calculating WiFi Link Speed");
		// Creates an explicit intent for an Activity in your app
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    this,
		    0,
		    intent,
		    PendingIntent.FLAG_UPDATE_CURRENT
		);
		mBuilder.setContentIntent(resultPendingIntent);
		notiMan.notify(Global.LINK_SPEED_NOTI_ID, mBuilder.build());
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	// The action-bar up arrow behaves like the back button.
	if(item.getItemId()==android.R.id.home){
		onBackPressed();
	}
		return super.onOptionsItemSelected(item);
	}
}
