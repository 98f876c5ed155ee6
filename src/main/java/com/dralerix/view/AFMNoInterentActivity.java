package com.dralerix.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import com.dralerix.R;
import com.dralerix.model.AFMUtil;

/**
 * The activity to inform the user that there is no internet connection.
 * Scanning is paused while it is shown.
 */
public class AFMNoInterentActivity extends Activity {

	AFMUtil mCommon;
	LocalBroadcastManager mLocalBroadcastManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_internet_layout);

		Button btOK = (Button) findViewById(R.id.bt_no_interentet_ok);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		// Scanning is paused as soon as the dialog is created.
		Intent scanningIntent = AFMUtil.GetScanningIntent(false);
        mLocalBroadcastManager.sendBroadcast(scanningIntent);

		btOK.setOnClickListener(new View.OnClickListener() {

			// Closes dialog, when clicked on button.
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Scanning is paused again whenever the dialog comes back to the foreground.
		mLocalBroadcastManager.sendBroadcast(AFMUtil.GetScanningIntent(false));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Calling onDestroy here re-enables scanning as soon as the dialog leaves the foreground.
		// The system's later onDestroy sends the broadcast again.
		onDestroy();
	}
	
	@Override
	protected void onDestroy() {
		Intent scanningIntent = AFMUtil.GetScanningIntent(true);
        mLocalBroadcastManager.sendBroadcast(scanningIntent);
		super.onDestroy();
	}
}
