/*
 * Runs a background beacon scanner that alternates timed Bluetooth LE scans with pauses on its own
 * thread, controlled by start-command extras and local broadcasts. After each scan the collected
 * beacons are sorted and, for those above the RSSI threshold, looked up one by one over HTTP until
 * a response carries a content link. A hit opens a video or image activity unless the contacts or
 * messaging process is reported first in the running-process list, and scanning stays off until a
 * broadcast re-enables it. A fused-location client supplies the position that is pushed back to
 * the server for each looked-up beacon.
 */
package com.dralerix.controller;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dralerix.R;
import com.dralerix.model.AFMBeacon;
import com.dralerix.model.AFMRequestType;
import com.dralerix.model.AFMSettings;
import com.dralerix.model.AFMUtil;
import com.dralerix.view.AFMDialogActivity;
import com.dralerix.view.AFMNoInterentActivity;
import com.dralerix.view.AFMPlayVideoActivity;
import com.dralerix.view.AFMShowImageActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AFMScanService extends Service implements
		AFMHttpRequest.AFMRequestListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	private static final int INDEX_OF_FOREGROUND_TASK = 0;
	private static final String SMS_PROCESS_NAME = "com.android.mms";
	private static final String CONCTACT_PROCESS_NAME = "com.android.contacts";
	/**
	 * Read and written through synchronized accessors because the scan thread, the broadcast
	 * receiver and the main thread all touch it.
	 */
	private boolean mEndServices = false; // notice that services are going to
											// end
	private Thread mScanThread;
	/**
	 * Synchronized wrapper, since the LE callback adds to it while scanEnd iterates and sorts it.
	 */
	public List<AFMBeacon> mDeviceList;
	public BluetoothAdapter mBluetoothAdapter;
	private boolean mIsBeaconFound = false;
	/**
	 * When false the scan thread idles and scanEnd skips lookups; scanEnd clears it itself so
	 * lookups for one scan are not repeated.
	 */
	private boolean mScanEnable;
	private Location mLocation = null;
	private AFMSettings mSettings;
	private ActivityManager mActivityManager;
	private List<ActivityManager.RunningAppProcessInfo> mProcesList;
	private static final int MAJOR_UPPER_INDEX = 25;
	private static final int MAJOR_LOWER_INDEX = 26;
	private static final int MINOR_UPPER_INDEX = 27;
	private static final int MINOR_LOWER_INDEX = 28;
	private static final int BIT_MASK = 0xff;
	private static final int SHIFT_MASK = 256;
	private BroadcastReceiver mBroadcastReceiver;
	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * Replaced by each successful lookup response; the instance built at setup is only a fallback
	 * with no extras.
	 */
	private Intent mPlayIntent;

	public IntentFilter mIntentFilter;

	private Runnable mScanRunable;

	GoogleApiClient mGoogleApiClient;

	public synchronized boolean isEndServices() {
		return mEndServices;
	}

	public synchronized void setEndServices(boolean isitEnd) {
		this.mEndServices = isitEnd;
	}

	public synchronized boolean isScanEnable() {
		return mScanEnable;
	}

	public synchronized void setScanEnable(boolean mScanEnable) {
		this.mScanEnable = mScanEnable;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;

	}

	public void onCreate() {

		super.onCreate();

		mSettings = AFMSettings.getInstance(this);
		mDeviceList = Collections
				.synchronizedList(new ArrayList<AFMBeacon>());

		mDeviceList.clear();

		// Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to BluetoothAdapter through BluetoothManager.

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		initializationServiceValues();

		// Cycle: scan for getScanPeriod, stop and process, then poll every getPause while scanning
		// is disabled, then sleep one more pause. An interrupt during the scan sleep still stops
		// the LE scan before leaving, and leaving the loop stops the service.
		mScanRunable = new Runnable() {

			@Override
			public void run() {
				while (!isEndServices()) {
					if (isScanEnable()) {

						scanStart();
						try {
							Thread.sleep(mSettings.getScanPeriod());
						} catch (InterruptedException e) {
							scanEnd();
							break;
						}
						scanEnd();

						while (!isScanEnable() && !isEndServices()) {
							try {
								Thread.sleep(mSettings.getPause());
							} catch (InterruptedException e) {
								// Restores the interrupt flag so the following pause sleep throws
								// at once and the outer loop breaks.
								Thread.currentThread().interrupt();
								break;
							}
						}
					}
					try {
						Thread.sleep(mSettings.getPause());
					} catch (InterruptedException e) {
						break;
					}
				}
				stopSelf();
			}

		};

		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API)
				.build();

		startLocationService();

	}

	/**
	 * Each start request re-arms the service and sets the scan flag from the extra; only one scan
	 * thread runs, so a second start just toggles scanning.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setEndServices(false);
		boolean isScan = false;
		// A restart with a null intent lands here and leaves scanning disabled.
		try {
			isScan = intent.getBooleanExtra("is scan enabled", false);
		} catch (NullPointerException e) {
		}
		setScanEnable(isScan);

		if (mScanThread == null || mScanThread.isAlive() == false) {
			mScanThread = new Thread(mScanRunable);
			mScanThread.start();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Location updates can only be removed while connected; the thread is interrupted after the
	 * receiver is gone, so no late broadcast can touch a nulled thread, and both trackers persist
	 * and stop last.
	 */
	public void onDestroy() {

		if (mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(
					mGoogleApiClient, this);
		}
		mGoogleApiClient.disconnect();

		mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		mScanThread.interrupt();
		mScanThread = null;
		AFMScreenTracker.getInstance(this).shutdown();
		AFMRequestTracker.getInstance().shutdown();
		super.onDestroy();
	}

	private void initializationServiceValues() {
		mPlayIntent = new Intent(this, AFMPlayVideoActivity.class);
		mPlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AFMSettings.getInstance(getApplicationContext()).setmPlayJingle(true);
		mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		mLocalBroadcastManager = LocalBroadcastManager
				.getInstance(getApplicationContext());
		// Extra values: 0 turns a flag off, any other value turns it on, -1 means absent. The scan
		// extra wins when both are present, and ending also interrupts the thread so a long sleep
		// is cut short.
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra(
						"is it scan", -1) != -1) {
					if (intent.getIntExtra(
							"is it scan", -1) == 0) {
						setScanEnable(false);
					} else {
						setScanEnable(true);
					}

				} else if (intent.getIntExtra(
						"it is end", -1) != -1) {
					if (intent
							.getIntExtra("it is end",
									-1) == 0) {
						setEndServices(false);
					} else {
						setEndServices(true);
						mScanThread.interrupt();
					}
				}

			}

		};

		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver,
				new IntentFilter("custom action filter"));

	}

	/**
	 * Clearing first means each scan period starts from an empty list. If Bluetooth is off, no
	 * scan runs and the system enable prompt is shown instead.
	 */
	public void scanStart() {

		mDeviceList.clear();

		if (mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.startLeScan(scanCallback);
		} else {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(enableBtIntent);
		}

	}

	/**
	 * Stops the LE scan, then only proceeds to lookups when the network is up, beacons were seen,
	 * scanning is still enabled and a location provider is on. For example, with RSSI threshold
	 * -70, a beacon at -65 is looked up and one at -80 is skipped.
	 */
	public void scanEnd() {
		mBluetoothAdapter.stopLeScan(scanCallback);
		Collections.sort(mDeviceList);
		if (!AFMUtil.isConnected(getApplicationContext())) {
			startActivity(new Intent(this, AFMNoInterentActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {

			if (mLocation == null) {
				// Retries the location client connection whenever no fix has arrived yet.
				startLocationService();
			}

			if (!mDeviceList.isEmpty() && isScanEnable() && isLocationEnabled()) {
				setScanEnable(false);

				mIsBeaconFound = false;

				for (int i = 0; i < mDeviceList.size(); i++) {
					if (isEndServices()) {
						return;
					}

					if (mDeviceList.get(i).getSignalStrenght() > mSettings
							.getRSSIlevel()) {

						AFMBeacon beacon = mDeviceList.get(i);

						AFMHttpRequest request = new AFMHttpRequest.Builder(
								this, this)
								.request_type(AFMRequestType.GET_BEACON)
								.format().major((beacon.getMajor()))
								.minor((beacon.getMinor())).build();

						if (AFMUtil.isConnected(getApplicationContext())) {

							AFMUtil.sendEvent(
									getString(R.string.category_discovery),
									getString(R.string.action_c_m_s_request));

							String httpRespons = request
									.execute(AFMSettings
											.getInstance(AFMScanService.this)
											.getApi());

							setLonLat(httpRespons);

							// mIsBeaconFound is only set in onRequestComplete, so the loop stops
							// early only if that callback has already run by this point.
							if (mIsBeaconFound)
								break;

						} else {
							startActivity(new Intent(this,
									AFMNoInterentActivity.class)
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							break;
						}

					}
				}

				// Scanning stays disabled after content is launched and is re-enabled only when
				// nothing was found or the foreground process is contacts or messaging.
				if (mIsBeaconFound) {
					mProcesList = mActivityManager.getRunningAppProcesses();
					String processName = mProcesList
							.get(INDEX_OF_FOREGROUND_TASK).processName;
					if (processName
							.equalsIgnoreCase(CONCTACT_PROCESS_NAME)
							|| processName.equalsIgnoreCase(SMS_PROCESS_NAME)) {
						setScanEnable(true);
					} else {
						startActivity(mPlayIntent);
					}

				} else {
					setScanEnable(true);
				}
			}
		}

	}

	/**
	 * Builds a fresh play intent from the response map: a non-empty "link" marks a hit and picks
	 * the activity by the MIME type of its extension, and "msg" adds text.
	 */
	@Override
	public void onRequestComplete(int status, String errormsg, String result) {
		Map<String, String> dataMap = AFMUtil.jsonToMap(result);
		if (dataMap != null) {
			mPlayIntent = new Intent(this, AFMPlayVideoActivity.class);
			mPlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			for (Map.Entry<String, String> entry : dataMap.entrySet()) {
				String key = entry.getKey();
				if (key.equals("link") && !TextUtils.isEmpty(entry.getValue())) {
					String mContentType = null;
					String url = entry.getValue();
					// Example: "a/b/clip.PNG" gives extension "png", MIME "image/png", and the
					// image activity. A URL ending in '.' fails the check and keeps the video
					// activity.
					if (url != null && url.lastIndexOf('.') < url.length() - 1) {
						String extension = url.substring(
								url.lastIndexOf('.') + 1).toLowerCase();
						mContentType = MimeTypeMap.getSingleton()
								.getMimeTypeFromExtension(extension);
					}

					/*
					 * Decide which activity to use based on the extension of
					 * the linked resource
					 */
					if (mContentType != null
							&& (mContentType.equals("image/jpeg")
									|| mContentType.equals("image/png") || mContentType
										.equals("text/html"))) {
						mPlayIntent.setClass(this,
								AFMShowImageActivity.class);
					}
					mPlayIntent.putExtra("clip to play", entry.getValue());
					mIsBeaconFound = true;
				} else if (key.equals("msg")) {
					mPlayIntent.putExtra("message to show", entry.getValue());
				}
			}
		}
	}

	/**
	 * Maps the HTTP status to a message string; the result is not shown or returned.
	 */
	@Override
	public void onRequestError(int status, String errormsg) {

		@SuppressWarnings("unused")
		String message = "";
		switch (status) {
		case HttpStatus.SC_NO_CONTENT:
			message = getString(R.string.message_204);
			break;
		case HttpStatus.SC_NOT_IMPLEMENTED:
			message = getString(R.string.message_501);
			break;
		case HttpStatus.SC_SERVICE_UNAVAILABLE:
			message = getString(R.string.message_503);
			break;
		case HttpStatus.SC_UNAUTHORIZED:
			message = getString(R.string.message_401);
			break;
		case HttpStatus.SC_FORBIDDEN:
			message = getString(R.string.message_403);
			break;
		case HttpStatus.SC_NOT_FOUND:
			message = getString(R.string.message_404);
			break;
		default:
			message = getString(R.string.message_problems);
			break;
		}
	}

	/**
	 * Collects the beacons found by the LE scan, reading major and minor
	 * from the scan record.
	 */
	BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {

			// Accepts unnamed devices and devices with that one name. A device already in the list
			// only gets its RSSI refreshed, so each address is parsed and stored once per scan.
			if (device.getName() == null
					|| device.getName().compareToIgnoreCase("estimote") == 0) {
				boolean isStored = false;
				synchronized (mDeviceList) {
					for (AFMBeacon beacon : mDeviceList) {
						if (beacon.getMacAddress().equals(device.getAddress())) {
							beacon.setSignalStrenght(rssi);
							isStored = true;
							break;
						}
					}
				}

				// Requires at least 29 bytes so every index up to MINOR_LOWER_INDEX is in range.
				if (!isStored && scanRecord != null
						&& scanRecord.length > MINOR_LOWER_INDEX) {

					// Big-endian 16-bit value: upper byte 0x01 and lower byte 0x02 give 1*256+2 =
					// 258; the mask keeps bytes above 0x7F from going negative.
					int major = (scanRecord[MAJOR_UPPER_INDEX] & BIT_MASK)
							* SHIFT_MASK
							+ (scanRecord[MAJOR_LOWER_INDEX] & BIT_MASK);
					int minor = (scanRecord[MINOR_UPPER_INDEX] & BIT_MASK)
							* SHIFT_MASK
							+ (scanRecord[MINOR_LOWER_INDEX] & BIT_MASK);

					mDeviceList.add(new AFMBeacon(device.getName(), device
							.getAddress(), major, minor, rssi));
				}
			}
		}
	};

	/**
	 * Skipped until a location fix exists. The id of the first entry in the response's "objects"
	 * array is sent a PUT with the current longitude and latitude; a response that is not JSON or
	 * has no "objects" is logged and ignored.
	 */
	private void setLonLat(String httpRespons) {
		if (mLocation != null) {
			try {
				JSONObject json = new JSONObject(httpRespons);
				JSONArray jArray = json.getJSONArray("objects");
				if (jArray.length() > 0) {
					int id = jArray.getJSONObject(0).getInt("id");
					AFMHttpRequest request = new AFMHttpRequest.Builder(this,
							this).request_type(AFMRequestType.PUT_BEACON)
							.id(id).format().build();
					JSONObject longlat = new JSONObject();
					longlat.put("longitude", mLocation.getLongitude());
					longlat.put("latitude", mLocation.getLatitude());
					request.executePut(longlat.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;

	}

	private void startLocationService() {
		mGoogleApiClient.connect();
	}

	/**
	 * Has a side effect: when neither the GPS nor the network provider is on, it opens the dialog
	 * activity and returns false, which blocks lookups for this scan.
	 */
	private boolean isLocationEnabled() {
		LocationManager manager = (LocationManager) getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = manager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = manager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!isGPSEnabled && !isNetworkEnabled) {
			Intent intent = new Intent(this, AFMDialogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			return false;
		}
		return true;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Seeds the position from the last known fix, which may be null, then requests
		// high-accuracy updates every 10 s, no faster than every 5 s.
		mLocation = LocationServices.FusedLocationApi
				.getLastLocation(mGoogleApiClient);
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setInterval(10000);
		locationRequest.setFastestInterval(5000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, locationRequest, this);

	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}
}
