package com.dralerix.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helpers shared by the screens, the service and the trackers.
 */
public class AFMUtil {

	private static final String TAG = "AFMUtil";
	private static final byte[] ENCRYPTION_KEY = "AFMBeaconTracker".getBytes();
	private static final String TRACKER_SETTINGS = "iAvocado_tracker";
	private static final String TRACKER_SCREENS = "screen ids";

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * @return the Basic Authorization value for login and password.
	 */
	public static String getToken(String login, String password) {
		return "Basic " + Base64.encodeToString((login + ":" + password).getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Encrypts the text with AES under the key above, and gives it as Base64 text.
	 */
	public static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ENCRYPTION_KEY, "AES"));
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	/**
	 * Walks the JSON text and gives every leaf value, as key to string.
	 * 
	 * @return the map, or null when the text is not JSON.
	 */
	public static Map<String, String> jsonToMap(String json) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			putLeaves(null, new JSONTokener(json).nextValue(), map);
		} catch (JSONException e) {
			return null;
		}
		return map;
	}

	private static void putLeaves(String key, Object value, Map<String, String> map) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String name = keys.next();
				putLeaves(name, object.get(name), map);
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				putLeaves(key, array.get(i), map);
			}
		} else if (key != null) {
			map.put(key, String.valueOf(value));
		} else {
			throw new JSONException("Not a JSON object or array");
		}
	}

	/**
	 * @return the screen ids that the tracker could not send, or null when there are none.
	 */
	public static Set<String> restoreTrackerData(Context context) {
		return context.getSharedPreferences(TRACKER_SETTINGS, Context.MODE_PRIVATE)
				.getStringSet(TRACKER_SCREENS, null);
	}

	/**
	 * Keeps the screen ids that the tracker could not send; null drops them.
	 */
	public static void storeTrackerData(Context context, Set<String> screenIds) {
		SharedPreferences.Editor editor = context.getSharedPreferences(TRACKER_SETTINGS, Context.MODE_PRIVATE).edit();
		if (screenIds == null) {
			editor.remove(TRACKER_SCREENS);
		} else {
			editor.putStringSet(TRACKER_SCREENS, new HashSet<String>(screenIds));
		}
		editor.commit();
	}

	/**
	 * @return the broadcast that tells AFMScanService to scan or to pause.
	 */
	public static Intent GetScanningIntent(boolean isScan) {
		return new Intent("custom action filter").putExtra("is it scan", isScan ? 1 : 0);
	}

	/**
	 * @return the broadcast that tells AFMScanService whether the application ends.
	 */
	public static Intent GetEndApplication(boolean isEnd) {
		return new Intent("custom action filter").putExtra("it is end", isEnd ? 1 : 0);
	}

	public static void sendEvent(String category, String action) {
		Log.i(TAG, "event: " + category + " / " + action);
	}
}
