/*
 * Plays the clip from the "clip to play" extra under the "message to show" text. Each resume sends
 * a local broadcast that pauses beacon scanning, and each stop sends one that resumes it. Zooming
 * hands the position and play state to AFMEnlargedVideoActivity, and mZooming keeps onStop from
 * resuming the scan in the meantime. A receiver picks up the state sent back, so playback goes on
 * where the enlarged view left it. The mute setting is read once in onCreate and applied to the
 * music stream while the screen is shown.
 */
package com.dralerix.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.dralerix.R;
import com.dralerix.controller.AFMScreenTracker;
import com.dralerix.model.AFMSettings;
import com.dralerix.model.AFMUtil;

/**
 * Plays the clip of the found beacon and shows its message. Scanning is paused while it is shown.
 */
public class AFMPlayVideoActivity extends Activity {

	/**
	 * Starts true so the first prepare plays at once; the receiver overwrites it with the enlarged
	 * view's state.
	 */
	private boolean mIsPlaying = true;
	/**
	 * Position in milliseconds applied on every prepare; 0 until the enlarged view reports one.
	 */
	private int mSeekTime;
	private String mMovieLink;
	private VideoView mVideoView;
	private AudioManager mAudioManager;
	private LocalBroadcastManager mLocalBroadcastManager;
	private BroadcastReceiver mBroadcastReceiver;
	private final String TAG = "PlayVideo";
	private boolean mZooming;
	private boolean mIsMuted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_video_layout);
		mLocalBroadcastManager = LocalBroadcastManager
				.getInstance(getApplicationContext());
		mIsMuted = AFMSettings.getInstance(getApplicationContext())
				.getIsMuted();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mMovieLink = getIntent().getStringExtra("clip to play");
		((TextView) findViewById(R.id.tv_video_message)).setText(getIntent()
				.getStringExtra("message to show"));
		mVideoView = (VideoView) findViewById(R.id.video_play);
		mVideoView.setVideoURI(Uri.parse(mMovieLink));
		mVideoView.setMediaController(new MediaController(this));

		// Seek and start video after you ensure that video is prepared.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Seeking before start matters after a return from zoom: for example, 4000 with
				// mIsPlaying false leaves the clip paused at 4 s.
				mVideoView.seekTo(mSeekTime);
				if (mIsPlaying) {
					mVideoView.start();
				}
			}
		});

		// Open the enlarged video at the same position and play state.
		findViewById(R.id.zb_video_zoom_in).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Set before leaving so that onStop does not send the scan-enable
						// broadcast.
						mZooming = true;
						Intent intent = new Intent(AFMPlayVideoActivity.this,
								AFMEnlargedVideoActivity.class);
						intent.putExtra("clip to play", mMovieLink);
						intent.putExtra("is playing", mVideoView.isPlaying());
						intent.putExtra("seek video", mVideoView.getCurrentPosition());
						startActivity(intent);
					}
				});

		// The enlarged video sends its position and play state on pause: continue from there.
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The action is shared with the scan and end broadcasts, including the one
				// onResume sends, so only intents carrying a position are handled.
				if (intent.hasExtra("seek video")) {
					mIsPlaying = intent.getBooleanExtra("is playing", false);
					mSeekTime = intent.getIntExtra("seek video", 0);
					mVideoView.seekTo(mSeekTime);
					if (mIsPlaying) {
						mVideoView.start();
					} else {
						mVideoView.pause();
					}
				}
			}
		};
		// Registered in onCreate and removed in onDestroy, not in onResume and onPause, because
		// the enlarged view sends its state while this activity is stopped behind it.
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver,
				new IntentFilter("custom action filter"));
	}

	@Override
	protected void onStart() {
		AFMScreenTracker.getInstance(getApplicationContext()).track(TAG);
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on return, so a later stop without zooming resumes scanning.
		mZooming = false;
		mLocalBroadcastManager.sendBroadcast(AFMUtil.GetScanningIntent(false));
		if (mIsMuted) {
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unmuted on every stop, zooming included; onResume mutes again only when the setting says
		// so.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		if (!mZooming) {
			mLocalBroadcastManager.sendBroadcast(AFMUtil.GetScanningIntent(true));
		}
	}

	@Override
	protected void onDestroy() {
		mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
}
