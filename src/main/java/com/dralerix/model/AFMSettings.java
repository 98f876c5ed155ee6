package com.dralerix.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the application, read from "iAvocado_settings", which AFMMainActivity
 * rewrites in its onDestroy. The CMS API key is kept in a file of its own, since
 * AFMMainActivity clears "iAvocado_settings".
 */
public class AFMSettings {

	private static AFMSettings mInstance = null;
	private SharedPreferences mSettings;
	private SharedPreferences mApiSettings;
	private boolean mIsMuted;
	private boolean mPlayJingle;

	private AFMSettings(Context context) {
		mSettings = context.getSharedPreferences("iAvocado_settings", Context.MODE_PRIVATE);
		mApiSettings = context.getSharedPreferences("iAvocado_api", Context.MODE_PRIVATE);
		mIsMuted = mSettings.getBoolean("is sound muted", false);
	}

	public static synchronized AFMSettings getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AFMSettings(context.getApplicationContext());
		}
		return mInstance;
	}

	// Beacons with a signal at or below this level are not asked of the CMS.
	public int getRSSIlevel() {
		return mSettings.getInt("Threshold", -80);
	}

	// How long one LE scan lasts, in milliseconds.
	public long getScanPeriod() {
		return mSettings.getLong("Scan", 3000);
	}

	// The pause between two scans, in milliseconds.
	public long getPause() {
		return mSettings.getLong("Pause", 2000);
	}

	public String getServer() {
		return mSettings.getString("Server", "http://203.0.113.10:8004");
	}

	public boolean getIsMuted() {
		return mIsMuted;
	}

	public void setIsMuted(boolean isMuted) {
		mIsMuted = isMuted;
	}

	public void setmPlayJingle(boolean playJingle) {
		mPlayJingle = playJingle;
	}

	/**
	 * Saves the API key that the CMS gave for this login.
	 */
	public void setApi(String login, String apikey) {
		mApiSettings.edit().putString("login", login).putString("apikey", apikey).commit();
	}

	/**
	 * @return the Authorization value for the CMS, or null before any log in.
	 */
	public String getApi() {
		String login = mApiSettings.getString("login", null);
		String apikey = mApiSettings.getString("apikey", null);
		if (login == null || apikey == null) {
			return null;
		}
		return "ApiKey " + login + ":" + apikey;
	}
}
