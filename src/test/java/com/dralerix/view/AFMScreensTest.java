/*
 * Robolectric tests of the screens: the main activity's scan button, menu and recipes link, the
 * video and picture screens with their enlarged views, the no-internet and location screens, and
 * the auth screen. Before each test the app's singletons are cleared and every local broadcast on
 * "custom action filter" is kept in order. lastBroadcast can then tell whether scanning was last
 * paused (0) or resumed (1), whether the end was sent, or which position the enlarged video
 * reported. resetSingletons and setLocation are shared with AFMServerTest.
 */
package com.dralerix.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dralerix.R;
import com.dralerix.controller.AFMRequestTracker;
import com.dralerix.controller.AFMScanService;
import com.dralerix.controller.AFMScreenTracker;
import com.dralerix.model.AFMSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AFMScreensTest {

	private Application app;
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		resetSingletons();
		app = RuntimeEnvironment.getApplication();
		// Registered after resetSingletons, so it sits on the LocalBroadcastManager built for this
		// test's Application, which the screens then use too.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter("custom action filter"));
	}

	/** The app's singletons outlive a test; each test gets a new Application. */
	public static void resetSingletons() throws Exception {
		// Each listed class must declare a static mInstance, or getDeclaredField throws; nulling
		// it makes the next getInstance build one on the current context.
		for (Class<?> c : new Class<?>[] { AFMSettings.class, AFMScreenTracker.class,
				AFMRequestTracker.class, LocalBroadcastManager.class }) {
			Field instance = c.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** The last value of the extra among the local broadcasts delivered so far, or -1. */
	private int lastBroadcast(String extra) {
		// LocalBroadcastManager.sendBroadcast delivers through the main looper, so pending
		// broadcasts are run first.
		shadowOf(Looper.getMainLooper()).idle();
		int value = -1;
		for (Intent intent : broadcasts) {
			// Passing the value so far as the default keeps the value from the latest intent that
			// has the extra. For scan 0, end 1, scan 1, "is it scan" gives 1 and "it is end" gives
			// 1; no matching intent gives -1.
			value = intent.getIntExtra(extra, value);
		}
		return value;
	}

	public static void setLocation(boolean enabled) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Both the GPS and the network provider are set, so enabled means both are on and disabled
		// means both are off.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
	}

	private String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherShowsSavedScanFlagAndStartsScanService() {
		// A saved true flag is expected to show the disable label and to start AFMScanService with
		// the flag true.
		app.getSharedPreferences("iAvocado_settings", 0).edit().putBoolean("is scan enabled", true).commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.dralerix");
		assertEquals(AFMMainActivity.class.getName(), launch.getComponent().getClassName());

		AFMMainActivity main = Robolectric.buildActivity(AFMMainActivity.class, launch).setup().get();

		assertEquals(app.getString(R.string.scan_disable), text(main, R.id.bt_start_scan));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AFMScanService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("is scan enabled", false));
	}

	@Test
	public void scanButtonWithLocationOffOpensDialogAndKeepsFlag() {
		setLocation(false);
		AFMMainActivity main = Robolectric.buildActivity(AFMMainActivity.class).setup().get();

		// With no provider, the button only opens the location dialog: the screen stays and the
		// label still offers enabling.
		main.findViewById(R.id.bt_start_scan).performClick();

		assertEquals(AFMDialogActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(main.isFinishing());
		assertEquals(app.getString(R.string.scan_enable), text(main, R.id.bt_start_scan));
	}

	@Test
	public void scanButtonFlipsFlagSavesSettingsAndTellsService() {
		setLocation(true);
		ActivityController<AFMMainActivity> controller = Robolectric.buildActivity(AFMMainActivity.class).setup();

		// Turning scanning on finishes the screen; the saved flag and a resume broadcast are
		// checked once it is destroyed.
		controller.get().findViewById(R.id.bt_start_scan).performClick();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();

		assertTrue(app.getSharedPreferences("iAvocado_settings", 0).getBoolean("is scan enabled", false));
		assertEquals(1, lastBroadcast("is it scan"));

		// Turning it off again ends the service.
		controller = Robolectric.buildActivity(AFMMainActivity.class).setup();
		controller.get().findViewById(R.id.bt_start_scan).performClick();
		// Here the saved false flag and the end broadcast are already checked after pause.
		controller.pause();
		assertFalse(app.getSharedPreferences("iAvocado_settings", 0).getBoolean("is scan enabled", true));
		assertEquals(1, lastBroadcast("it is end"));
	}

	@Test
	public void recipesButtonOpensWebsiteAndSendsEvent() {
		AFMMainActivity main = Robolectric.buildActivity(AFMMainActivity.class).setup().get();

		main.findViewById(R.id.btn_recipes).performClick();

		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(app.getString(R.string.afm_website_recipes), view.getDataString());
		// AFMUtil.sendEvent logs "event: " + category + " / " + action under the tag AFMUtil, so
		// this checks for a Web, Click event.
		assertEquals("event: Web / Click", ShadowLog.getLogsForTag("AFMUtil").get(0).msg);
	}

	@Test
	public void soundMenuFlipsMuteChangesIconAndSaves() {
		ActivityController<AFMMainActivity> controller = Robolectric.buildActivity(AFMMainActivity.class).setup();
		MenuItem sound = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.sound);

		// Selecting the sound item mutes and switches to the silent icon, and pause saves the mute
		// flag.
		controller.get().onMenuItemSelected(0, sound);

		assertTrue(AFMSettings.getInstance(app).getIsMuted());
		assertEquals(android.R.drawable.ic_lock_silent_mode, shadowOf(sound.getIcon()).getCreatedFromResId());
		controller.pause();
		assertTrue(app.getSharedPreferences("iAvocado_settings", 0).getBoolean("is sound muted", false));
	}

	@Test
	public void playVideoPlaysMutedPausesScanAndContinuesAfterZoom() {
		// Set before the activity exists, since the screen reads the mute flag only in onCreate.
		AFMSettings.getInstance(app).setIsMuted(true);
		String clip = "http://cms.example/clip.mp4";
		ActivityController<AFMPlayVideoActivity> controller = Robolectric.buildActivity(AFMPlayVideoActivity.class,
				new Intent(app, AFMPlayVideoActivity.class).putExtra("clip to play", clip)
						.putExtra("message to show", "Fresh avocados")).setup();
		AFMPlayVideoActivity play = controller.get();
		VideoView video = (VideoView) play.findViewById(R.id.video_play);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

		assertEquals(clip, shadowOf(video).getVideoURIString());
		assertEquals("Fresh avocados", text(play, R.id.tv_video_message));
		// The prepared callback is fired directly; with mIsPlaying still true it seeks to 0 and
		// starts.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		// 0 here means onResume paused scanning.
		assertEquals(0, lastBroadcast("is it scan"));

		video.seekTo(1500);
		// At 1500 ms the zoom intent carries seek 1500; stopping while zooming must not send a
		// resume, so the last value stays 0.
		play.findViewById(R.id.zb_video_zoom_in).performClick();
		Intent zoom = shadowOf(play).getNextStartedActivity();
		assertEquals(AFMEnlargedVideoActivity.class.getName(), zoom.getComponent().getClassName());
		controller.pause().stop();
		assertEquals(0, lastBroadcast("is it scan"));

		// The enlarged video goes on from 1500, is paused at 4000 and zooms out.
		ActivityController<AFMEnlargedVideoActivity> enlarged = Robolectric.buildActivity(
				AFMEnlargedVideoActivity.class, zoom).setup();
		VideoView big = (VideoView) enlarged.get().findViewById(R.id.video_enalgred);
		shadowOf(big).getOnPreparedListener().onPrepared(null);
		assertEquals(1500, big.getCurrentPosition());
		big.seekTo(4000);
		big.pause();
		// Zooms out at 4000 while paused; the enlarged screen's pause broadcasts seek 4000 with is
		// playing false.
		enlarged.get().findViewById(R.id.zb_enlarged_video_zoom_out).performClick();
		enlarged.pause().stop().destroy();
		controller.restart().resume();
		// Idling delivers that broadcast to the play screen's receiver, which stayed registered
		// while it was stopped, so it seeks to 4000 and pauses.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(4000, video.getCurrentPosition());
		assertFalse(video.isPlaying());
		// Stopping without a zoom resumes scanning (1) and unmutes music.
		controller.pause().stop();
		assertEquals(1, lastBroadcast("is it scan"));
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void showImageShowsLinkKeepsPictureAndZooms() throws Exception {
		File picture = new File(app.getCacheDir(), "beacon.png");
		byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		FileOutputStream out = new FileOutputStream(picture);
		out.write(bytes);
		out.close();
		// A file: URI lets URL.openStream in savePicture copy the seven bytes without a network.
		String link = picture.toURI().toString();
		AFMShowImageActivity show = Robolectric.buildActivity(AFMShowImageActivity.class,
				new Intent(app, AFMShowImageActivity.class).putExtra("clip to play", link)
						.putExtra("message to show", "Recipe of the day")).setup().get();

		assertEquals(link, shadowOf((WebView) show.findViewById(R.id.wv_image)).getLastLoadedUrl());
		assertEquals("Recipe of the day", text(show, R.id.tv_image_message));
		assertEquals(0, lastBroadcast("is it scan"));
		File saved = new File(app.getFilesDir(), "savedpicture");
		// The copy runs off the main thread, so the file is polled up to 100 times 50 ms apart
		// until all its bytes are there.
		for (int i = 0; i < 100 && saved.length() < bytes.length; i++) {
			Thread.sleep(50);
		}
		assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));

		show.findViewById(R.id.zb_image_zoom_in).performClick();
		assertEquals(AFMEnlargedImageActivity.class.getName(),
				shadowOf(show).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void enlargedImageShowsSavedPicture() throws Exception {
		FileOutputStream out = app.openFileOutput("savedpicture", 0);
		// A 3 x 2 PNG written under the name AFMShowImageActivity uses; the enlarged screen must
		// decode it at that size.
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		AFMEnlargedImageActivity enlarged = Robolectric.buildActivity(AFMEnlargedImageActivity.class).setup().get();

		Bitmap shown = ((BitmapDrawable) ((ImageView) enlarged.findViewById(R.id.iv_enlarged_image))
				.getDrawable()).getBitmap();
		assertEquals(3, shown.getWidth());
		assertEquals(2, shown.getHeight());
	}

	@Test
	public void enlargedVideoPlaysFromSeekAndSendsStateOnPause() {
		// Extras as the play screen sends them: clip, playing, 2000 ms.
		ActivityController<AFMEnlargedVideoActivity> controller = Robolectric.buildActivity(
				AFMEnlargedVideoActivity.class, new Intent(app, AFMEnlargedVideoActivity.class)
						.putExtra("clip to play", "http://cms.example/clip.mp4").putExtra("is playing", true)
						.putExtra("seek video", 2000)).setup();
		VideoView video = (VideoView) controller.get().findViewById(R.id.video_enalgred);

		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertEquals(2000, video.getCurrentPosition());
		assertTrue(video.isPlaying());
		// The enlarged screen also pauses scanning.
		assertEquals(0, lastBroadcast("is it scan"));

		controller.get().findViewById(R.id.zb_enlarged_video_zoom_out).performClick();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop();
		// Pausing after zoom-out reports 2000 and playing true, and sends no scan resume, which is
		// left to the play screen.
		assertEquals(2000, lastBroadcast("seek video"));
		assertTrue(broadcasts.get(broadcasts.size() - 1).getBooleanExtra("is playing", false));
		assertEquals(0, lastBroadcast("is it scan"));
	}

	@Test
	public void noInternetPausesScanningUntilClosed() {
		ActivityController<AFMNoInterentActivity> controller = Robolectric.buildActivity(AFMNoInterentActivity.class)
				.setup();
		assertEquals(0, lastBroadcast("is it scan"));

		// Pressing OK finishes the screen, and pausing it resumes scanning.
		controller.get().findViewById(R.id.bt_no_interentet_ok).performClick();
		assertTrue(controller.get().isFinishing());
		controller.pause();
		assertEquals(1, lastBroadcast("is it scan"));
	}

	@Test
	public void locationDialogTellsLocationIsOffAndCloses() {
		AFMDialogActivity dialog = Robolectric.buildActivity(AFMDialogActivity.class).setup().get();
		// The message is read as the first child of the OK button's parent.
		assertEquals(app.getString(R.string.location_off),
				((TextView) ((ViewGroup) dialog.findViewById(R.id.bt_dialog_ok).getParent()).getChildAt(0)).getText());

		dialog.findViewById(R.id.bt_dialog_ok).performClick();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void authScreenOpensForSignUpWithConfirmField() {
		AFMAuthActivity auth = Robolectric.buildActivity(AFMAuthActivity.class,
				new Intent(app, AFMAuthActivity.class).putExtra("auth", "signup")).setup().get();

		// In signup mode the button shows the sign-up label and the confirm field is visible.
		assertEquals(app.getString(R.string.auth_signup), text(auth, R.id.auth));
		assertEquals(View.VISIBLE, auth.findViewById(R.id.confirm).getVisibility());
	}
}
