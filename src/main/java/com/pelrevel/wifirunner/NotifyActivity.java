/*
 * Alarm screen with one control: its button passes this activity, as the Context, to
 * GlobalMethods.shutAlarm_dismissNoti_noteStats and then finishes the screen.
 */
package com.pelrevel.wifirunner;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

/**
 * Shown by MyNetworkMonitor when the user leaves the watched network. Its button shuts the alarm.
 */
public class NotifyActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify);

		// getSupportActionBar is used without a null check, so the activity's theme must give it
		// an action bar.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.app_theme_actionbar)));

		findViewById(R.id.btn_shut_alarm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GlobalMethods.shutAlarm_dismissNoti_noteStats(NotifyActivity.this);
				finish();
			}
		});
	}
}
