/*
 * Shows the time spent and data used on the last monitored network as the difference between start
 * and end values saved in shared preferences, and lets the user store an email address. Both
 * figures are computed once in onCreate. A negative difference means no finished record exists,
 * and a message is shown in place of the figure.
 */
package com.pelrevel.wifirunner;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;

public class StaticticsActivity extends ActionBarActivity {
	TextView tvTime,tvData,tvEmail;
	/**
	 * The pattern "##.##" prints at most two decimals and drops trailing zeros, so 1.5 prints as
	 * "1.5" and 2.0 as "2".
	 */
	DecimalFormat decimalFormat;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stats);
		// Must run before the text views are filled in and the email listener is attached below.
		findViews();
		decimalFormat=new DecimalFormat("##.##");
		
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.app_theme_actionbar)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// setting time spent on current network. A missing start reads 0, so with no saved stop
		// (-1) the difference is negative and the no-data message shows.
		long timeSpent = (GlobalMethods.getDefaultAppSharedPrefs(this).getLong(Global.KEY_NEW_TIME, -1))
				- (GlobalMethods.getDefaultAppSharedPrefs(this).getLong(Global.KEY_OLD_TIME, 0));
		if (timeSpent < 0)
			tvTime.setText("No saved Monitored Network found. Or you are being Monitored Currently.");
		else {
			// Converts milliseconds to whole seconds, dropping any remainder.
			timeSpent /= 1000;
			String str;
			// The comparisons are strict: 3725 s becomes "1 hour, 2 min, 5 sec", but exactly 3600
			// s shows as "60 min(s), 0 sec" and exactly 60 s as "60 seconds".
			if (timeSpent > 3600) {
				long hour = timeSpent / 3600;
				long remainTimeInSeconds = timeSpent % 3600;
				long min = remainTimeInSeconds / 60;
				long sec = remainTimeInSeconds % 60;
				str = hour + " hour, " + min + " min, " + sec + " sec";
			} else if (timeSpent > 60) {
				long min = timeSpent / 60;
				long sec = timeSpent % 60;
				str = min + " min(s), " + sec + " sec";
			} else {
				str = timeSpent + " seconds";
			}
			tvTime.setText(str);
		}

		// setting data used on current network, missing values read as for the time above
		double dataUsed = (GlobalMethods.getDefaultAppSharedPrefs(this).getLong(Global.KEY_NEW_BYTES, -1))
				- (GlobalMethods.getDefaultAppSharedPrefs(this).getLong(Global.KEY_OLD_BYTES, 0));
		if (dataUsed < 0)
			tvData.setText("No saved Monitored Network found. Or you are being Monitored Currently.");
		else {
			String str;
			// Uses binary units with strict comparisons: 1572864 bytes shows "1.5 MegaBytes",
			// while exactly 1048576 shows "1024 KiloBytes".
			if (dataUsed > 1048576) {
				dataUsed /= 1048576;
				str = decimalFormat.format(dataUsed) + " MegaBytes";
			} else if (dataUsed > 1024) {
				dataUsed /= 1024;
				str = decimalFormat.format(dataUsed) + " KiloBytes";
			} else {
				str = decimalFormat.format(dataUsed) + " Bytes";
			}
			tvData.setText(str);
		}
		this.tvEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEmailAlert();
			}
			private void showEmailAlert() {
				final Dialog dialogForgotPassword=new Dialog(StaticticsActivity.this);
				dialogForgotPassword.setContentView(R.layout.dialog_custom);
				dialogForgotPassword.setTitle("Enter E-mail ID");
				final EditText et=(EditText) dialogForgotPassword.findViewById(R.id.et_forgot_password);
				et.setHint("Enter E-mail ID");
				Button tvOkay=(Button) dialogForgotPassword.findViewById(R.id.tv_okay);
				Button tvCancel=(Button) dialogForgotPassword.findViewById(R.id.tv_cancel);
				
				tvCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialogForgotPassword.dismiss();
					}
				});
				tvOkay.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String email=et.getText().toString();
						// Only empty input is rejected, with an inline error; any other text is
						// saved under KEY_STORED_EMAIL exactly as typed.
						if(email.isEmpty())
						{
							et.setError("Enter a valid email ID");
						}else
						{
							GlobalMethods.getDefaultAppSharedPrefs(StaticticsActivity.this).edit().putString(Global.KEY_STORED_EMAIL, email).commit();
							dialogForgotPassword.dismiss();
						}
					}
				});
				dialogForgotPassword.show();
				// Widens the dialog to the display width minus 80 pixels once it is shown.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialogForgotPassword.getWindow().getAttributes());
				Display display = getWindowManager().getDefaultDisplay();
				lp.width=display.getWidth()-80;
				dialogForgotPassword.getWindow().setAttributes(lp);
			}
		});
	}
	private void findViews() {
		this.tvTime = (TextView) findViewById(R.id.tv_time);
		this.tvData = (TextView) findViewById(R.id.tv_data);
		this.tvEmail=(TextView) findViewById(R.id.tv_email);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves like the back button.
		if(item.getItemId()==android.R.id.home){
			onBackPressed();
		}
			return super.onOptionsItemSelected(item);
		}
}
