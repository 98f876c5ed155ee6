package com.dralerix.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.dralerix.R;
import com.dralerix.controller.AFMScanService;
import com.dralerix.controller.AFMScreenTracker;
import com.dralerix.model.AFMSettings;
import com.dralerix.model.AFMUtil;

/**
 * This class implements interface of a main part of AFM Beacon Demo
 * application.
 */
public class AFMMainActivity extends Activity {

	
	private Button mBtScan;
	private boolean mScanEnable;
	private LocalBroadcastManager mLocalBroadcastManager;
	private AFMSettings mSettings;
	private SharedPreferences mSharedPreferences;
	private final String TAG = "Main";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity_layout);
			
        // This file is cleared and rewritten in onDestroy. The scan flag defaults to false when
        // nothing was saved.
        mSharedPreferences = getSharedPreferences("iAvocado_settings", MODE_PRIVATE);
        mSettings = AFMSettings.getInstance(this);
        
        // Restore user preference, whether the user wants to periodically scan iBeacons.
        mScanEnable = mSharedPreferences.getBoolean("is scan enabled", false);
        
        // Initialize and set start scan button, which sets scan status.
        mBtScan = (Button) findViewById(R.id.bt_start_scan);
        mBtScan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Ensure, that any location provider are enabled.
				
				if (!mScanEnable){
					// Location providers are checked only when turning scanning on. Turning it off
					// never checks.
					LocationManager locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
					boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				
					// If there are no any provider - show alert.
					if (!isGPSEnabled && !isNetworkEnabled) {
						// With no provider enabled, the dialog is shown and the scan flag stays
						// unchanged.
						Intent intent = new Intent(AFMMainActivity.this, AFMDialogActivity.class);
						
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
					} else {
						// The flag flips before finish so that the onPause to onDestroy path saves
						// and broadcasts the new value.
						mScanEnable = !mScanEnable;
						finish();
					}
				} else {
					mScanEnable = !mScanEnable;
					finish();
				}	
			}
		});
                
        // Set web site button. User can open the recipes page.
        Button btnRecipes = (Button)findViewById(R.id.btn_recipes);
        btnRecipes.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				// Track this click event.
				AFMUtil.sendEvent(getString(R.string.category_web),getString(R.string.action_click));
				
				// Open default web browser in separate activity.
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.afm_website_recipes)));
				startActivity(intent);
			}
		});
        
        
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // The service gets the restored scan flag every time this activity is created.
        startAFMService();
        
	}

	@Override
	protected void onStart() {
		AFMScreenTracker.getInstance(getApplicationContext()).track(TAG);
		super.onStart();
		
		if (mScanEnable) {
			mBtScan.setText(R.string.scan_disable);
		} else {
			mBtScan.setText(R.string.scan_enable);
		}
	}
	
	/**
     * Starts a service for work with beacons.
     */
	private void startAFMService(){
		Intent serviceIntent = new Intent(this, AFMScanService.class);
		serviceIntent.putExtra("is scan enabled", mScanEnable);
		startService(serviceIntent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// onDestroy runs on every pause, so each time the settings are saved, the service is told
		// the scan state and the tracker is shut down. The system's own onDestroy later repeats
		// this.
		onDestroy();
	}

	/**
	 * Save Shared preferences.
	 */
	@Override
	protected void onDestroy() {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
        // clear() drops every key in the file, so a key not rewritten below is lost.
        editor.clear();
        editor.putInt("Threshold", mSettings.getRSSIlevel());
        editor.putLong("Scan", mSettings.getScanPeriod());
        editor.putLong("Pause", mSettings.getPause());
        editor.putString("Server", mSettings.getServer());
        editor.putBoolean("is scan enabled", mScanEnable);
        editor.putBoolean("is sound muted", mSettings.getIsMuted()); 
        // commit writes synchronously, so the values are stored before the broadcast below.
        editor.commit();
        
        // If the scan disabled, inform service about application end, otherwise about scan state.
        if (!mScanEnable) {
        	// With scanning off the service is told the application ends. With it on, only the
        	// scan state is sent.
        	Intent endApplication = AFMUtil.GetEndApplication(true);
            mLocalBroadcastManager.sendBroadcast(endApplication);
		} else {
			Intent scan = AFMUtil.GetScanningIntent(mScanEnable);
			mLocalBroadcastManager.sendBroadcast(scan);
		}
        AFMScreenTracker.getInstance(this).shutdown();
		super.onDestroy();
	}

	/**
	 * Implement additional menu with function to switch sounds on/off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		if (mSettings.getIsMuted()) {
			menu.findItem(R.id.sound).setIcon(android.R.drawable.ic_lock_silent_mode);
		} else {
			menu.findItem(R.id.sound).setIcon(android.R.drawable.ic_lock_silent_mode_off);
		}
		return super.onCreateOptionsMenu(menu);
	}

	// Handlers of menu actions
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.sound:
			// The new mute state is saved under "is sound muted" in onDestroy and read by the
			// video screen when it is created.
			mSettings.setIsMuted(!mSettings.getIsMuted());
			if (mSettings.getIsMuted()) {
				item.setIcon(android.R.drawable.ic_lock_silent_mode);
			} else {
				item.setIcon(android.R.drawable.ic_lock_silent_mode_off);
			}
			break;

		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
