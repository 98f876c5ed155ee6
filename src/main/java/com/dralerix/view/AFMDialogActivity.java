package com.dralerix.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dralerix.R;
import com.dralerix.controller.AFMScreenTracker;

/**
 * The activity to inform the user that no location provider is enabled.
 */
public class AFMDialogActivity extends Activity {

	private final String TAG = "Dialog";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_layout);

		Button btOK = (Button) findViewById(R.id.bt_dialog_ok);
		btOK.setOnClickListener(new View.OnClickListener() {

			// Closes dialog, when clicked on button.
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		AFMScreenTracker.getInstance(getApplicationContext()).track(TAG);
		super.onStart();
	}
}
