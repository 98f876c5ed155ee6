/*
 * Stand-in for Google Play services' LocationServices, which no registry serves here: API and
 * FusedLocationApi, whose calls hand on to Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

	public static final Object API = new Object();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	public static class FusedLocationProviderApi {

		private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<LocationListener, android.location.LocationListener>();

		private static LocationManager manager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}

		/**
		 * @return the newest last known location of the GPS or the network provider, or null.
		 */
		public Location getLastLocation(GoogleApiClient client) {
			Location newest = null;
			for (String provider : PROVIDERS) {
				Location location = manager(client).getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
			return newest;
		}

		/**
		 * Forwards the updates of the GPS and the network provider to the listener.
		 */
		public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
				final LocationListener listener) {
			android.location.LocationListener forward = mListeners.get(listener);
			if (forward == null) {
				forward = new android.location.LocationListener() {
					public void onLocationChanged(Location location) {
						listener.onLocationChanged(location);
					}
				};
				mListeners.put(listener, forward);
			}
			for (String provider : PROVIDERS) {
				manager(client).requestLocationUpdates(provider, request.getInterval(), 0, forward,
						Looper.getMainLooper());
			}
		}

		public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener forward = mListeners.remove(listener);
			if (forward != null) {
				manager(client).removeUpdates(forward);
			}
		}
	}
}
