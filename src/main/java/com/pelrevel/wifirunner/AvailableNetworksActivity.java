/*
 * Lists nearby WiFi networks from a single scan and lets the user inspect a network or open the
 * WiFi settings. onCreate builds the screen and calls getWifiNetworksList, which registers a
 * one-shot receiver and then starts a scan. When results arrive, the receiver replaces
 * alAvailableNetworks, attaches a new MyAvailableNetworksAdapter and hides the progress view. The
 * adapter and both list listeners read the same alAvailableNetworks field, so the positions they
 * receive index into whatever list the receiver last assigned. onDestroy unregisters the receiver
 * only if it is still pending.
 */
package com.pelrevel.wifirunner;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AvailableNetworksActivity extends ActionBarActivity {

	WifiManager mWifiManager;
	/**
	 * Starts empty so clear() has a list to work on before the first result; the receiver later
	 * replaces this object with the list from getScanResults rather than filling it.
	 */
	List<ScanResult> alAvailableNetworks = new ArrayList<ScanResult>();
	ListView lvAvailableNetworks;
	/**
	 * Holds the pending scan receiver and is set to null once it has unregistered itself, which is
	 * how onDestroy tells whether unregistering is still needed.
	 */
	BroadcastReceiver scanReceiver;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_available_networks);
		lvAvailableNetworks = (ListView) findViewById(R.id.lv_available_networks);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.app_theme_actionbar)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		// Called only after the list view and WifiManager are assigned, because the receiver it
		// registers uses both when results arrive.
		getWifiNetworksList();

		//Show extra info
		lvAvailableNetworks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				ArrayList<String> alData = new ArrayList<>();
				// position indexes the current alAvailableNetworks, the same list the adapter
				// draws its rows from, so the dialog describes the row that was pressed.
				ScanResult scanResObj = alAvailableNetworks.get(position);
				alData.add("Name : " + scanResObj.SSID);							
				alData.add("Frequency : " + scanResObj.frequency);
				alData.add("Capabilities : " + scanResObj.capabilities);
				alData.add("Level(In dBm) : " + scanResObj.level);
				AlertDialog.Builder builder = new AlertDialog.Builder(AvailableNetworksActivity.this);
				builder.setTitle("Network Info");
				// A null listener makes the four lines plain display items, so tapping one just
				// closes the dialog.
				builder.setItems(alData.toArray(new CharSequence[alData.size()]), null);
				
				AlertDialog dialog = builder.create();
				dialog.show();
				
				// Returning true consumes the long press so the short-click listener does not also
				// fire and open Settings.
				return true;
			}
		
		});
		
		
		//Tap action - open Settings
		lvAvailableNetworks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Every row opens the same system WiFi settings screen, because position is not
				// used.
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
			}
		});
	}

	
	
	private void getWifiNetworksList() {
		// The adapter is attached only when results arrive, so nothing is drawn from this list
		// before then.
		alAvailableNetworks.clear();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		
		
		// Registering before startScan means a result broadcast that arrives quickly is not
		// missed.
		registerReceiver(scanReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				
				// Assigning a new list instead of copying into the old one works because the
				// adapter created next reads the field itself.
				alAvailableNetworks = mWifiManager.getScanResults();
				for (int i = 0; i < alAvailableNetworks.size(); i++) {
					
					Log.e("Marlow", alAvailableNetworks.get(i).SSID);
				}
				MyAvailableNetworksAdapter adap = new MyAvailableNetworksAdapter();
				lvAvailableNetworks.setAdapter(adap);
				// The receiver unregisters itself after the first result, so later scans never
				// rebuild the list. Without a result it is unregistered in onDestroy.
				unregisterReceiver(this);
				scanReceiver = null;
				// Only the first scan result hides the progress view, so it stays visible until
				// then.
				findViewById(R.id.pb).setVisibility(View.GONE);
			}
		}, iFilter);
		mWifiManager.startScan();


	}

	@Override
	protected void onDestroy() {
		if (scanReceiver != null)
			unregisterReceiver(scanReceiver);
		super.onDestroy();
	}
	
	
	
	
	//ADAPTER
	
	private class MyAvailableNetworksAdapter extends BaseAdapter {
		
		/**
		 * Labels run from weakest to strongest, and getView picks an index from the absolute
		 * signal level.
		 */
		String[] arrSignalStrength = {"Very Poor", "Poor", "Decent", "Good", "Very Good"};
		LayoutInflater mLayoutInflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);


		@Override
		public int getCount() {
			// Reads the field on each call, so the count follows whichever list the receiver last
			// assigned.
			return alAvailableNetworks.size();
		}



		@Override
		public Object getItem(int position) {
			return null;
		}



		@Override
		public long getItemId(int position) {
			return 0;
		}



		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.e("Marlow", "GetView");
			
			// A row is inflated and its views looked up only when no recycled row is passed in; a
			// recycled row reuses the Holder stored in its tag.
			if (convertView == null) {
				
				convertView = mLayoutInflator.inflate(R.layout.available_network_list_item, parent, false);
				
				Holder hObj = new Holder();
				hObj.tvSSID = (TextView) convertView.findViewById(R.id.tv_ssid);
				hObj.tvGenInfo = (TextView) convertView.findViewById(R.id.tv_gen_info);
				hObj.ivSignalStrength = (ImageView) convertView.findViewById(R.id.iv_signal_strength);
				
				convertView.setTag(hObj);
			}
			
			Holder hObj = (Holder) convertView.getTag();
			
			//Set SSID
			String SSID = alAvailableNetworks.get(position).SSID;
			// An empty SSID gets a placeholder so the row's name line is not blank.
			if (SSID.length() == 0) {
				hObj.tvSSID.setText("<No SSID>");
			} else {
				hObj.tvSSID.setText(SSID);			
			}
			
			//SET GENERAL INFO
			int valInDecibal = alAvailableNetworks.get(position).level;
			
			//converting valInDecibal to positive form
			if (valInDecibal < 0) {
				// level is in dBm and normally negative; after negation a larger number means a
				// weaker signal.
				valInDecibal = -valInDecibal;
			}
			
			// Example: level -55 becomes 55, fails the >80 and >60 tests and matches 41 to 60,
			// giving Decent; -85 gives Very Poor, and 20 or below gives Very Good.
			String strSignalStrengthText = null;
			
			///SETTING SIGNAL STRENGHT TEXT ACCORDING TO RSSI
			if (valInDecibal > 80) {
				strSignalStrengthText = arrSignalStrength[0]; //VERY POOR SIGNAL STRENGTH
			} else if (valInDecibal <= 80 && valInDecibal > 60) {
				strSignalStrengthText = arrSignalStrength[1]; //POOR SIGNAL STRENGTH
			} else if (valInDecibal <= 60 && valInDecibal > 40) {	
				strSignalStrengthText = arrSignalStrength[2]; //DECENT SIGNAL STRENGTH
			} else if (valInDecibal <= 40 && valInDecibal > 20){
				strSignalStrengthText = arrSignalStrength[3]; //GOOD SIGNAL STRENGTH
			} else {
				strSignalStrengthText = arrSignalStrength[4]; //VERY GOOD SIGNAL STRENGTH
			}
			
			
			
			String strSignalStrength = "Frequency : " + alAvailableNetworks.get(position).frequency + "  |  Signal Strength : " + strSignalStrengthText;				
			hObj.tvGenInfo.setText(strSignalStrength);
			
			
			return convertView;
		}		
	}
	
	
	//Holder Class
	
	static class Holder {
		/**
		 * Caches a row's child views so that recycled rows skip findViewById.
		 */
		TextView tvSSID, tvGenInfo;
		ImageView ivSignalStrength;
	}
	
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) {
			// The up arrow enabled in onCreate behaves like Back, and the call still falls through
			// to the superclass.
			onBackPressed();
		}
		
		
		return super.onOptionsItemSelected(item);
	}
	
}
