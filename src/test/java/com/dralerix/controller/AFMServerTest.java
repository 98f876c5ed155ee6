/*
 * Runs the scan service, the log-in and sign-up screen, and the screen and e-mail trackers in
 * Robolectric against CmsServer and TrackingServer, which are created anew for each test. setUp
 * clears the app's singletons, points the "Server" setting at CmsServer, shortens the scan cycle
 * and fixes ANDROID_ID, so the expected tracking paths are known. Background work is awaited in
 * one of two ways: waitFor polls a condition, and awaitRequests drains AFMRequestTracker's
 * executor and then idles the main looper.
 */
package com.dralerix.controller;

import static com.dralerix.view.AFMScreensTest.resetSingletons;
import static com.dralerix.view.AFMScreensTest.setLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.dralerix.R;
import com.dralerix.model.AFMSettings;
import com.dralerix.model.AFMUtil;
import com.dralerix.view.AFMAuthActivity;
import com.dralerix.view.AFMDialogActivity;
import com.dralerix.view.AFMNoInterentActivity;
import com.dralerix.view.AFMPlayVideoActivity;
import com.dralerix.view.AFMShowImageActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.CmsServer;
import standin.TrackingServer;

/** The parts of the app that reach the CMS and the tracking server, through the stand-ins in stubs/standin. */
@RunWith(RobolectricTestRunner.class)
public class AFMServerTest {

	/**
	 * Becomes ANDROID_ID in setUp; tracking paths are expected to carry it after "d=" or "c=".
	 */
	private static final String DEVICE = "device-1";
	private Application app;
	private CmsServer cms;
	private TrackingServer tracking;

	@Before
	public void setUp() throws Exception {
		// Done first, so AFMSettings and the trackers are rebuilt on this test's Application
		// instead of keeping the previous test's one.
		resetSingletons();
		app = RuntimeEnvironment.getApplication();
		cms = new CmsServer(0, new File("stubs/standin/beacons.json"));
		tracking = new TrackingServer(80);
		// A 1000 ms scan and a 100 ms pause, against the defaults of 3000 and 2000, let several
		// cycles fit within waitFor's five seconds.
		app.getSharedPreferences("iAvocado_settings", 0).edit().putString("Server", cms.getUrl())
				.putLong("Scan", 1000).putLong("Pause", 100).commit();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
	}

	@After
	public void tearDown() {
		// Both servers are stopped so the next test can start new ones, with TrackingServer again
		// on port 80.
		cms.stop();
		tracking.stop();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 polls 25 ms apart, about 5 s in all; the final assert turns a timeout into a
		// test failure instead of a hang.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits until AFMRequestTracker has run every task given to it, then runs the main looper. */
	private static void awaitRequests() throws Exception {
		// mExecutor is private and static, so it is read by reflection with a null instance.
		Field field = AFMRequestTracker.class.getDeclaredField("mExecutor");
		field.setAccessible(true);
		final ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
		// Equal counts mean every submitted task has finished; a task that submits another keeps
		// the counts apart until that one ends too.
		waitFor(() -> executor.getCompletedTaskCount() == executor.getTaskCount());
		// Idling afterwards runs whatever the finished tasks posted to the main thread, before the
		// test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void setNetwork(boolean connected) {
		// A null active network makes AFMUtil.isConnected return false; a connected Wi-Fi one
		// makes it return true.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private BluetoothAdapter bluetooth(boolean enabled) {
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(enabled);
		return adapter;
	}

	/** Hands the LE scan an iBeacon of major 100 and this minor. */
	private static void advertise(BluetoothAdapter adapter, String address, int minor, int rssi) {
		// Bytes 25 and 26 hold the big-endian major, 0 * 256 + 100 = 100, and bytes 27 and 28 hold
		// the minor with byte 27 left at 0, so only minors 0 to 255 can be given.
		byte[] record = new byte[30];
		record[25] = 0;
		record[26] = 100;
		record[28] = (byte) minor;
		// Calls every LE callback the service registered, as if the radio had seen the device;
		// with no scan running nothing is delivered, hence the waits for a callback.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(adapter.getRemoteDevice(address), rssi, record);
		}
	}

	/**
	 * Opens the screen in "login" or "signup" mode, fills all three fields and presses the button;
	 * the reply comes later, so callers run awaitRequests before asserting.
	 */
	private AFMAuthActivity auth(String mode, String login, String password, String confirm) {
		AFMAuthActivity auth = Robolectric.buildActivity(AFMAuthActivity.class,
				new Intent(app, AFMAuthActivity.class).putExtra("auth", mode)).setup().get();
		((EditText) auth.findViewById(R.id.login)).setText(login);
		((EditText) auth.findViewById(R.id.password)).setText(password);
		((EditText) auth.findViewById(R.id.confirm)).setText(confirm);
		auth.findViewById(R.id.auth).performClick();
		return auth;
	}

	@Test
	public void scanOpensContentOfStrongestKnownBeaconAndPutsLocation() throws Exception {
		// addUser's key is stored as the API key, so the service's CMS requests are authorized as
		// this user.
		AFMSettings.getInstance(app).setApi("ann@example.com", cms.addUser("ann@example.com", "secret"));
		setLocation(true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(24.75);
		here.setLatitude(59.43);
		// A GPS fix at 59.43, 24.75, which the test expects to find on the beacon the service
		// sends back.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		final BluetoothAdapter adapter = bluetooth(true);
		AFMScanService service = Robolectric.buildService(AFMScanService.class,
				new Intent(app, AFMScanService.class).putExtra("is scan enabled", true)).create().startCommand(0, 1)
				.get();

		// Beacons can only be advertised once the service's scan has registered a callback.
		waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
		advertise(adapter, "00:11:22:33:44:01", 1, -70);
		// Minor 2 at -50 outranks minor 1 at -70, so beacon 2's picture opens and beacon 1 gets no
		// location.
		advertise(adapter, "00:11:22:33:44:02", 2, -50);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent content = shadowOf(app).getNextStartedActivity();
		assertEquals(AFMShowImageActivity.class.getName(), content.getComponent().getClassName());
		assertEquals("http://cms.example/media/guacamole.png", content.getStringExtra("clip to play"));
		assertEquals("Guacamole recipe", content.getStringExtra("message to show"));
		waitFor(() -> cms.beacon(2).has("latitude"));
		assertEquals(59.43, cms.beacon(2).getDouble("latitude"), 0);
		assertEquals(24.75, cms.beacon(2).getDouble("longitude"), 0);
		assertFalse(cms.beacon(1).has("latitude"));

		// The content screen resumes scanning; now the video beacon is the stronger one.
		LocalBroadcastManager.getInstance(app).sendBroadcast(AFMUtil.GetScanningIntent(true));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
		advertise(adapter, "00:11:22:33:44:01", 1, -40);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		content = shadowOf(app).getNextStartedActivity();
		assertEquals(AFMPlayVideoActivity.class.getName(), content.getComponent().getClassName());
		assertEquals("http://cms.example/media/avocado.mp4", content.getStringExtra("clip to play"));

		// Ending while scanning waits to be resumed stops the scan thread.
		LocalBroadcastManager.getInstance(app).sendBroadcast(AFMUtil.GetEndApplication(true));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void scanGuardsOpenNoticesAndKeepContentBehindContacts() throws Exception {
		AFMSettings.getInstance(app).setApi("ann@example.com", cms.addUser("ann@example.com", "secret"));
		// Created without a start command, so scanStart and scanEnd are driven directly.
		AFMScanService service = Robolectric.buildService(AFMScanService.class).create().get();
		BluetoothAdapter adapter = bluetooth(false);
		service.scanStart();
		// With Bluetooth off, scanStart is expected to ask the user to enable it.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());

		bluetooth(true);
		service.scanStart();
		advertise(adapter, "00:11:22:33:44:02", 2, -50);
		service.setScanEnable(true);
		// Location is off when the scan ends, so the location dialog opens instead of content.
		setLocation(false);
		service.scanEnd();
		assertEquals(AFMDialogActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		setLocation(true);
		// A running process named com.android.contacts is expected to keep content from opening,
		// while scanning stays enabled.
		ActivityManager.RunningAppProcessInfo contacts = new ActivityManager.RunningAppProcessInfo();
		contacts.processName = "com.android.contacts";
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(contacts));
		service.scanEnd();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(service.isScanEnable());

		setNetwork(false);
		service.scanEnd();
		assertEquals(AFMNoInterentActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void broadcastsPauseAndResumeScanningAndEndStopsService() throws Exception {
		final AFMScanService service = Robolectric.buildService(AFMScanService.class,
				new Intent(app, AFMScanService.class).putExtra("is scan enabled", false)).create().startCommand(0, 1)
				.get();
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);

		broadcasts.sendBroadcast(AFMUtil.GetScanningIntent(true));
		// LocalBroadcastManager delivers on the main looper, so each broadcast needs an idle
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isScanEnable());
		broadcasts.sendBroadcast(AFMUtil.GetScanningIntent(false));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.isScanEnable());

		broadcasts.sendBroadcast(AFMUtil.GetEndApplication(true));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isEndServices());
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void logInSavesTheKeyOfTheCmsAndCloses() throws Exception {
		// The key saved after log in is "ApiKey " + login + ":" + this key, as AFMSettings.getApi
		// builds it.
		String key = cms.addUser("ann@example.com", "secret");

		AFMAuthActivity auth = auth("login", "ann@example.com", "secret", "");
		awaitRequests();

		assertEquals("ApiKey ann@example.com:" + key, AFMSettings.getInstance(app).getApi());
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		assertTrue(auth.isFinishing());
		// Log in also sends an e-mail hit; its path starts with the device after c= and the
		// encrypted address after u=.
		assertTrue(tracking.getHits().get(tracking.getHits().size() - 1).startsWith("/e?c=" + DEVICE + "&u="));
	}

	@Test
	public void signUpSavesTheNewKeyOfTheCms() throws Exception {
		AFMAuthActivity auth = auth("signup", "bob@example.com", "secret", "secret");
		awaitRequests();

		String api = AFMSettings.getInstance(app).getApi();
		assertTrue(api.startsWith("ApiKey bob@example.com:"));
		// The sign-up key is made by the CMS, so only its prefix is known here; authorized
		// confirms that the CMS accepts the full saved value.
		assertTrue(cms.authorized(api));
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
	}

	@Test
	public void authChecksInputFirstAndToastsHttpErrors() throws Exception {
		// Each row holds mode, login, password, confirm and the expected toast. An empty field, a
		// mismatched confirm and a login that is not an e-mail address are each rejected before
		// any request, so the progress view stays hidden.
		String[][] cases = { { "login", "", "secret", "", app.getString(R.string.auth_error_empty) },
				{ "signup", "bob@example.com", "secret", "other", app.getString(R.string.auth_error_confirm) },
				{ "login", "bob", "secret", "", app.getString(R.string.auth_error_email) } };
		for (String[] c : cases) {
			AFMAuthActivity auth = auth(c[0], c[1], c[2], c[3]);
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, auth.findViewById(R.id.progress).getVisibility());
		}

		// An unknown user gets the message_401 toast, the screen stays open and no key is saved.
		AFMAuthActivity auth = auth("login", "nobody@example.com", "secret", "");
		awaitRequests();
		assertEquals(app.getString(R.string.message_401), ShadowToast.getTextOfLatestToast());
		assertFalse(auth.isFinishing());
		assertNull(AFMSettings.getInstance(app).getApi());
	}

	@Test
	public void screenHitIsRemovedOn204AndUnsentIdsAreStoredAndSentAgain() throws Exception {
		AFMScreenTracker tracker = AFMScreenTracker.getInstance(app);
		// This hit succeeds and is dropped, so shutdown leaves nothing stored.
		tracker.track("Main");
		awaitRequests();
		assertEquals(Collections.singletonList("/mobile?d=" + DEVICE + "&p=Main"), tracking.getHits());
		tracker.shutdown();
		assertNull(AFMUtil.restoreTrackerData(app));

		// With the tracking server stopped the hit fails, and shutdown stores "Video" for later.
		tracking.stop();
		tracker = AFMScreenTracker.getInstance(app);
		tracker.track("Video");
		awaitRequests();
		tracker.shutdown();
		assertEquals(Collections.singleton("Video"), AFMUtil.restoreTrackerData(app));

		// A new server on the same port; getInstance alone is expected to resend the stored id.
		tracking = new TrackingServer(80);
		AFMScreenTracker.getInstance(app);
		awaitRequests();
		assertEquals(Collections.singletonList("/mobile?d=" + DEVICE + "&p=Video"), tracking.getHits());
	}

	@Test
	public void emailHitCarriesDeviceAndEncryptedAddress() throws Exception {
		AFMScreenTracker.getInstance(app).trackEmail("ann@example.com");
		awaitRequests();

		String hit = tracking.getHits().get(0);
		// The address is AES-encrypted to Base64, whose +, / and = need URL encoding, so the
		// expected path encodes it the same way; the plain address must never appear.
		assertEquals("/e?c=" + DEVICE + "&u=" + URLEncoder.encode(AFMUtil.encrypt("ann@example.com"), "UTF-8"), hit);
		assertFalse(hit.contains("example.com"));
	}

	@Test
	public void receiverResendsStoredScreensOnlyWhenConnected() throws Exception {
		// One unsent screen id is stored, as a failed hit would leave it.
		AFMUtil.storeTrackerData(app, Collections.singleton("Main"));

		setNetwork(false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitRequests();
		assertTrue(tracking.getHits().isEmpty());

		setNetwork(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling runs the connectivity receiver on the main thread, and then its request is
		// awaited.
		shadowOf(Looper.getMainLooper()).idle();
		awaitRequests();
		assertTrue(tracking.getHits().contains("/mobile?d=" + DEVICE + "&p=Main"));
	}
}
