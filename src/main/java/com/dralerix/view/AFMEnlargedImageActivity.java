/*
 * Shows a full-screen image decoded from the file named savedpicture in the app's private files
 * directory, and logs a media event and a screen view when it opens. The activity finishes as soon
 * as it is paused. On destroy it recycles the bitmap and asks for garbage collection.
 */
package com.dralerix.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.dralerix.R;
import com.dralerix.controller.AFMScreenTracker;
import com.dralerix.model.AFMUtil;

/**
 * Activity defines enlarged image interface and its behavior.
 */
public class AFMEnlargedImageActivity extends Activity{
	ImageView mImageView;
    private final String TAG = "EnlargedImage";

    Bitmap mBitmap;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enlarged_image_layout);
		ImageView zoomedImage = (ImageView) findViewById(R.id.iv_enlarged_image);
		// decodeFile returns null when the file is missing or cannot be decoded; the image view is
		// then left empty, and the null check in onDestroy skips the recycle.
		mBitmap = BitmapFactory.decodeFile(getFilesDir().getAbsolutePath() +"/"+"savedpicture");
		zoomedImage.setImageBitmap(mBitmap);

		// Track this action for WN Large click rate.
		AFMUtil.sendEvent(getString(R.string.category_media),getString(R.string.action_wnlarge));
	}

	@Override
	protected void onStart() {
		AFMScreenTracker.getInstance(getApplicationContext()).track(TAG);
		super.onStart();
	}

	// After back button pushed, finish the activity.
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		Runtime.getRuntime().gc();
	}

}
