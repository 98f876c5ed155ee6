/*
 * Stand-in for Google Play services' LocationRequest, which no registry serves here: only the
 * members that AFMScanService calls. LocationServices asks Android for updates at its interval.
 */
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long mInterval;

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public long getInterval() {
		return mInterval;
	}
}
