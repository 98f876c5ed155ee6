/*
 * Shows the link from "clip to play" in a WebView with the "message to show" text, and copies the
 * same link's bytes to the private file "savedpicture" for AFMEnlargedImageActivity. Like the
 * video screen, it sends a scan-pause broadcast on each resume. On stop it sends a scan-resume
 * broadcast, unless mZooming marks a move to the enlarged image.
 */
package com.dralerix.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dralerix.R;
import com.dralerix.controller.AFMRequestTracker;
import com.dralerix.controller.AFMScreenTracker;
import com.dralerix.model.AFMUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows the picture or the page of the found beacon and its message. Scanning is paused while it
 * is shown.
 */
public class AFMShowImageActivity extends Activity {

	private LocalBroadcastManager mLocalBroadcastManager;
	private final String TAG = "ShowImage";
	private boolean mZooming;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_image_layout);
		mLocalBroadcastManager = LocalBroadcastManager
				.getInstance(getApplicationContext());

		String link = getIntent().getStringExtra("clip to play");
		((TextView) findViewById(R.id.tv_image_message)).setText(getIntent()
				.getStringExtra("message to show"));
		((WebView) findViewById(R.id.wv_image)).loadUrl(link);
		// Fetches the link a second time, apart from the WebView's own load.
		savePicture(link);

		findViewById(R.id.zb_image_zoom_in).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Set before leaving so that onStop does not send the scan-enable
						// broadcast.
						mZooming = true;
						startActivity(new Intent(AFMShowImageActivity.this,
								AFMEnlargedImageActivity.class));
					}
				});
	}

	/**
	 * Keeps the picture as "savedpicture", which AFMEnlargedImageActivity shows.
	 */
	private void savePicture(final String link) {
		// The download is handed to AFMRequestTracker's executor instead of running inside
		// onCreate on the main thread.
		AFMRequestTracker.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				try {
					InputStream in = new URL(link).openStream();
					// MODE_PRIVATE replaces any earlier file, so each shown beacon overwrites the
					// last picture.
					FileOutputStream out = openFileOutput("savedpicture", MODE_PRIVATE);
					byte[] buffer = new byte[8192];
					int count;
					// read returns -1 at end of stream, which ends the copy.
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
					out.close();
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		AFMScreenTracker.getInstance(getApplicationContext()).track(TAG);
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on return from the enlarged image, so a later stop resumes scanning.
		mZooming = false;
		mLocalBroadcastManager.sendBroadcast(AFMUtil.GetScanningIntent(false));
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!mZooming) {
			mLocalBroadcastManager.sendBroadcast(AFMUtil.GetScanningIntent(true));
		}
	}
}
