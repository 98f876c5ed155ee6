/*
 * Plays a video full screen from the URI in the launching Intent, starting at the passed position
 * and play state, and sends that state back in a local broadcast when paused. While it is in the
 * foreground it broadcasts the scanning intent with false, and it mutes the music stream if the
 * saved setting says so. On stop it unmutes the stream and, unless the zoom-out button closed it,
 * broadcasts the scanning intent with true.
 */
package com.dralerix.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;
import android.widget.ZoomButton;

import com.dralerix.R;
import com.dralerix.controller.AFMScreenTracker;
import com.dralerix.model.AFMSettings;
import com.dralerix.model.AFMUtil;

/**
 * Class implements enlarged video interface and its behavior.
 */
public class AFMEnlargedVideoActivity extends Activity {

	/**
	 * Whether to start playback once the video is prepared; taken from the "is playing" extra, and
	 * false when that extra is absent.
	 */
	private boolean mIsPlaying;
	/**
	 * Start position in milliseconds passed to seekTo, taken from the "seek video" extra; 0 starts
	 * at the beginning.
	 */
	private int mSeekTime;
	private VideoView mVideoView;
	private AudioManager mAudioManager;
	private LocalBroadcastManager mLocalBroadcastManager;
	private final String TAG = "EnlargedVideo";
	/**
	 * Set by the zoom-out button so that onStop does not send the scanning intent with true;
	 * cleared on every resume.
	 */
	private boolean mZooming;
	private boolean mIsMuted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enlarged_video);
		mLocalBroadcastManager = LocalBroadcastManager
				.getInstance(getApplicationContext());
		final ZoomButton zoomButton = (ZoomButton) findViewById(R.id.zb_enlarged_video_zoom_out);
		final ProgressBar spinnerView = (ProgressBar) findViewById(R.id.enlarged_video_spinner);
		mIsMuted = AFMSettings.getInstance(getApplicationContext())
				.getIsMuted();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		String movieLink = getIntent().getStringExtra("clip to play");
		mIsPlaying = getIntent().getBooleanExtra("is playing", false);
		mSeekTime = getIntent().getIntExtra("seek video", 0);
		mVideoView = (VideoView) findViewById(R.id.video_enalgred);
		mVideoView.setVideoURI(Uri.parse(movieLink));

		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(mVideoView);

		zoomButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Must be set before finish so that the onStop which follows sees it.
				mZooming = true;
				finish();
			}
		});

		// Show the zoom button only while the media controller is attached.
		mediaController.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

					@Override
					public void onViewDetachedFromWindow(View v) {
						zoomButton.setVisibility(View.GONE);
					}

					@Override
					public void onViewAttachedToWindow(View v) {
						zoomButton.setVisibility(View.VISIBLE);
					}
				});

		mVideoView.setMediaController(mediaController);
		mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				// The spinner is hidden when the first frame renders or buffering ends, and shown
				// again while buffering.
				if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
					spinnerView.setVisibility(View.GONE);
				}
				if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
					spinnerView.setVisibility(View.GONE);
				}
				if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
					spinnerView.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});

		// Seek and start video after you ensure that video is prepared.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Seeking waits for preparation; for example, seek 5000 with "is playing" false
				// moves to 5000 ms without starting playback.
				mVideoView.seekTo(mSeekTime);
				if (mIsPlaying) {
					mVideoView.start();
				}
			}
		});
		
		// Track this event for WN Large click rate.
		AFMUtil.sendEvent(getString(R.string.category_media),getString(R.string.action_wnlarge));
	}

	@Override
	protected void onStart() {
		AFMScreenTracker.getInstance(getApplicationContext()).track(TAG);
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mZooming = false;
		Intent scanningIntent = AFMUtil
				.GetScanningIntent(false);
		mLocalBroadcastManager.sendBroadcast(scanningIntent);
		// mIsMuted is read once in onCreate, so a change to the setting made while this activity
		// is alive is not picked up here.
		if (mIsMuted) {
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unmutes even when onResume did not mute the stream.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		
		if (!mZooming) {
			Intent scanningIntent = AFMUtil
					.GetScanningIntent(true);
			mLocalBroadcastManager.sendBroadcast(scanningIntent);
		}
	}

	/**
	 * Send info broadcast about media player state.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Uses the same extra keys that this activity reads on launch, so a receiver can continue
		// from the same point. Because onPause runs before onStop, this is sent on every exit, the
		// zoom button included.
		Intent sendVideoProp = new Intent("custom action filter");
		sendVideoProp.putExtra("is playing", mVideoView.isPlaying());
		sendVideoProp.putExtra("seek video", mVideoView.getCurrentPosition());
		mLocalBroadcastManager.sendBroadcast(sendVideoProp);
	}
}
