/*
 * Lists the installed applications with their icon, label and combined received and sent traffic
 * in megabytes, and lets the user filter by label, sort by usage, and open an app's settings page
 * or launch it. A background task reads the package manager and TrafficStats, then on the UI
 * thread copies the result into a full list and a shown list, which the adapter reads by position.
 * Filtering rebuilds the shown list from the full list, and sorting reorders the shown list in
 * place; both then install a fresh adapter. The sort or refresh toggle relies on the menu
 * reference stored when the options menu is created.
 */
package com.pelrevel.wifirunner;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TrafficPerAppActivity extends ActionBarActivity {

	private ListView lvDataUsage ;
	/**
	 * alSetAppInfo is what the adapter and the long-press dialog index by position;
	 * alFullGlobalAppInfo keeps every loaded app so a narrower filter can be widened again.
	 */
	private ArrayList<MyAppInfo> alSetAppInfo, alFullGlobalAppInfo ;
	private LayoutInflater layInflator ;
	/**
	 * US symbols force a dot as the decimal separator, so Double.valueOf can parse the formatted
	 * text back. With a comma-using default locale, "3,14" would fail to parse.
	 */
	private DecimalFormat decFormat = new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)) ;
	/**
	 * Decides both what the toggle menu item does next and the title it shows.
	 */
	private boolean isSortedListShown = false ;
	private Menu myMenu ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traffic_per_app);

		lvDataUsage = (ListView)findViewById(R.id.lv_data_usage) ;	
		alSetAppInfo = new ArrayList<TrafficPerAppActivity.MyAppInfo>() ;
		alFullGlobalAppInfo = new ArrayList<TrafficPerAppActivity.MyAppInfo>() ;
		layInflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.app_theme_actionbar)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The list has no adapter, and so shows nothing, until the background load finishes.
		refreshListOnWorkerThread();
		
		lvDataUsage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			@TargetApi(9)
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The index of each label here is the which value the click listener receives: 0
				// opens details, 1 launches.
				CharSequence arr[] = {"App Info","Launch App" } ;
				AlertDialog.Builder builder = new AlertDialog.Builder(TrafficPerAppActivity.this) ;
				builder.setTitle("Action") ;
				builder.setItems(arr, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							try {
								Intent intent = new Intent(
										Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								// The package: URI picks which app's details page opens; position
								// refers to alSetAppInfo as currently shown.
								intent.setData(Uri.parse("package:"+
										alSetAppInfo.get(position).appPackageName));
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								 // Fall back to the general application list
								 Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
								 startActivity(intent);
							}
							
							
						} else if(1 == which){
							try {
								// getLaunchIntentForPackage returns null for a package with no
								// launchable entry; the broad catch keeps any failure in starting
								// it from ending the activity.
								Intent i = getPackageManager().getLaunchIntentForPackage(
										alSetAppInfo.get(position).appPackageName);
								startActivity(i);
							} catch (Exception e) {
								e.printStackTrace();
							} 

						}
					}
				});
				AlertDialog dlg = builder.create() ;
				dlg.show() ;
				// Returning true consumes the long press.
				return true;
			}
		});
		
	}

	/**
	 * Case-insensitive substring match on the label. Empty text matches every app, so clearing the
	 * search restores the full list. Results follow the full list's load order, so an earlier sort
	 * is not kept.
	 */
	@SuppressLint("DefaultLocale") private void filterList(String text) {
		Log.e("Jordan", "Text : "+text) ;
		alSetAppInfo.clear();
		for (MyAppInfo obj : alFullGlobalAppInfo) {
			 if (obj.appName.toLowerCase().contains(text.toLowerCase()) )  
			 {  
				 alSetAppInfo.add(obj);
			 }  
		}
		setAdapter();
	}

	private void refreshListOnWorkerThread() {
		AsyncTask<Void, Void, ArrayList<MyAppInfo>> taskObj = new AsyncTask<Void, Void, ArrayList<MyAppInfo>>() {

			@Override
			protected void onPreExecute() {
				// The progress bar stays visible until onPostExecute hides it.
				findViewById(R.id.pb_data_usage).setVisibility(View.VISIBLE);
			}

			@Override
			protected ArrayList<MyAppInfo> doInBackground(Void... params) {
				// Runs off the UI thread and only builds a new list, leaving the shared lists
				// untouched.
				return getAppInfo();
			}

			@Override
			protected void onPostExecute(ArrayList<MyAppInfo> result) {
				super.onPostExecute(result);
				// The shared lists change here on the UI thread, where filterList reads them.
				alSetAppInfo.clear();
				alSetAppInfo.addAll(result);
				alFullGlobalAppInfo.clear();
				alFullGlobalAppInfo.addAll(result);
				setAdapter();
				findViewById(R.id.pb_data_usage).setVisibility(View.GONE);
			}

		};
		taskObj.execute();

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.e("Jordan", "MenuItem clicked") ;
		if(item.getItemId() == android.R.id.home){
			onBackPressed();
		} else if (item.getItemId() == R.id.action_settings) {
			// Undoing a sort reloads everything, which also refreshes the usage figures and
			// restores load order.
			if(isSortedListShown){
				lvDataUsage.setAdapter(null);
				isSortedListShown = false ;
				myMenu.findItem(R.id.action_settings).setTitle("Sort List");
				refreshListOnWorkerThread() ;
			} else{
				Log.e("Jordan", "Sort clicked") ;
				sortListAccordingToDataUsed();
				isSortedListShown = true ;
				myMenu.findItem(R.id.action_settings).setTitle("Refresh List");				
			}
		} 
		return super.onOptionsItemSelected(item);
	}
	
	
	// Orders apps by data usage, highest first
	public class CustomComparator implements Comparator<MyAppInfo> {
		@Override
		public int compare(MyAppInfo o1, MyAppInfo o2) {
			// Larger usage comes first. For example, compare(2.0, 5.0) returns 1, so the 5.0 app
			// is placed before the 2.0 app. Collections.sort is stable, so ties keep their current
			// order.
			if(o1.appDataUsageInMegaBytes < o2.appDataUsageInMegaBytes)
				return 1 ;
			if(o1.appDataUsageInMegaBytes > o2.appDataUsageInMegaBytes)
				return -1 ;	
			return 0;
		}
	}

	private void sortListAccordingToDataUsed() {		
		Log.e("Jordan", "Sorting by Data Usage");
		try {
			// Only the shown list is reordered, so after a filter only the matching apps are
			// sorted.
			Collections.sort(alSetAppInfo, new CustomComparator());
			setAdapter();
		} catch (Exception e1) {
			e1.printStackTrace(); 
			Toast.makeText(this, "Oops, some error occurred", Toast.LENGTH_SHORT).show() ;
		}	
	}
	
	private ArrayList<MyAppInfo> getAppInfo() {
		PackageManager pacMan = getPackageManager();
		// Flag 0 asks for no extra metadata.
		List<ApplicationInfo> alAppsInstalled = pacMan
				.getInstalledApplications(0);
		// The loaded list fills both alSetAppInfo, what the list shows, and alFullGlobalAppInfo,
		// the full set that filterList draws from, with the same MyAppInfo objects.
		ArrayList<MyAppInfo> alLoadedAppInfo = new ArrayList<MyAppInfo>();
		for (ApplicationInfo appInfoObj : alAppsInstalled) {
			MyAppInfo myAppInfoObj = new MyAppInfo();
			myAppInfoObj.appUID = appInfoObj.uid;
			myAppInfoObj.appPackageName = appInfoObj.packageName ;
			
			myAppInfoObj.appName = pacMan.getApplicationLabel(appInfoObj)
					.toString();

			myAppInfoObj.appIcon = pacMan.getApplicationIcon(appInfoObj);

			// Usage is looked up by uid, so apps sharing a uid each show the same combined total.
			myAppInfoObj.appDataUsageInMegaBytes = getDataUsageByAppInMegaBytes(
					appInfoObj.uid);
			
			// Rounds to at most two decimals by formatting and reparsing. For example, 12.3456
			// becomes "12.35" and then 12.35.
			myAppInfoObj.appDataUsageInMegaBytes = Double.valueOf(decFormat.format(myAppInfoObj.appDataUsageInMegaBytes));
			
			alLoadedAppInfo.add(myAppInfoObj);
		}
		return alLoadedAppInfo;
	}

	private void setAdapter() {
		// Each call installs a new adapter rather than notifying the old one; getCount reads the
		// list's live size.
		lvDataUsage.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				MyHolder myHolder;
				// Inflation and view lookups happen only when no recycled row is offered; recycled
				// rows carry their holder as the tag.
				if (convertView == null) {
					myHolder = new MyHolder();
					convertView = layInflator.inflate(
							R.layout.data_usage_app_list_item, parent, false);
					myHolder.tvAppName = (TextView) convertView
							.findViewById(R.id.tv_app_name);
					myHolder.tvDataUsage = (TextView) convertView
							.findViewById(R.id.tv_data_usage);
					myHolder.ivAppIcon = (ImageView) convertView
							.findViewById(R.id.iv_app_icon);
					convertView.setTag(myHolder);
				} else {
					myHolder = (MyHolder) convertView.getTag();
				}
				myHolder.tvAppName.setText(alSetAppInfo.get(position).appName);
				myHolder.tvDataUsage.setText(
						alSetAppInfo.get(position).appDataUsageInMegaBytes
						+ " Mbs");
				myHolder.ivAppIcon.setImageDrawable(alSetAppInfo.get(position).appIcon);

				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return alSetAppInfo.size();
			}
		});
		
		Log.e("Jordan", "Adapter Set") ;
		
	}

	private double getDataUsageByAppInMegaBytes(int appUID) {
		double received = TrafficStats.getUidRxBytes(appUID);
		double send = TrafficStats.getUidTxBytes(appUID);
		// Divides total bytes by 1048576. For example, 2097152 received plus 1048576 sent gives
		// 3.0.
		return (received + send) / (1024.0 * 1024);
	}

	private class MyAppInfo {
		String appName;
		int appUID;
		Drawable appIcon;
		String appPackageName ;
		double appDataUsageInMegaBytes;

		/**
		 * The -1 and null defaults are placeholders; getAppInfo assigns every field before the
		 * object is listed.
		 */
		public MyAppInfo() {
			appName = null;
			appUID = -1;
			appIcon = null;
			appPackageName = null ;
			appDataUsageInMegaBytes = -1;
		}
	}
	
	/**
	 * Cached as each row's tag so getView skips findViewById on recycled rows.
	 */
	private static class MyHolder{
		public TextView tvAppName, tvDataUsage ;
		public ImageView ivAppIcon ;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.traffic_per_app, menu);
		myMenu = menu ;		
		MenuItem searchItem = menu.findItem(R.id.search) ;
		// The compat helper fetches the support-library SearchView declared as the search item's
		// action view.
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning true marks the submit as handled, so SearchView does not also run its
				// default submit action.
				filterList(query);
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String query) {
				// Filters on every keystroke, so results track the query as it is typed.
				filterList(query);
				return false;
			}
		});
		
		return super.onCreateOptionsMenu(menu);
	}
}
