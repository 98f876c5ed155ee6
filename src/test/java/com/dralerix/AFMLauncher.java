package com.dralerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CmsServer;
import standin.TrackingServer;

/**
 * The README's start command, `mvn -B test -Dtest=AFMLauncher` (the normal test run skips it, as its
 * name is no test's): runs the app in Robolectric, its host here, against the stand-ins of stubs/standin.
 * It launches the manifest's launcher activity as Android does, starts the service that it asks for,
 * and prints what the screen shows and what was started.
 */
@RunWith(RobolectricTestRunner.class)
public class AFMLauncher {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CmsServer cms = new CmsServer(0, new File("stubs/standin/beacons.json"));
		TrackingServer tracking = new TrackingServer(80);
		app.getSharedPreferences("iAvocado_settings", 0).edit().putString("Server", cms.getUrl()).commit();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-phone");
		System.out.println("CMS stand-in at " + cms.getUrl() + ", tracking stand-in at http://tracking.example (127.0.0.1:80)");

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		System.out.println("Screen " + launch.getComponent().getShortClassName() + " \"" + main.getTitle() + "\":");
		print(main.findViewById(android.R.id.content));

		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
				started).create().startCommand(0, 1);
		System.out.println("Started and running: " + started.getComponent().getShortClassName()
				+ " (is scan enabled: " + started.getBooleanExtra("is scan enabled", false) + ")");
		for (int i = 0; i < 40 && tracking.getHits().isEmpty(); i++) {
			Thread.sleep(50);
		}
		System.out.println("Tracking hits: " + tracking.getHits());
	}

	private static void print(View view) {
		if (view instanceof TextView) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
