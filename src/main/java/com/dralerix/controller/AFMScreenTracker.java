/*
 * Reports screen ids and an email to a tracking endpoint on the AFMRequestTracker executor,
 * keeping a set of screen ids that are persisted on shutdown. The instance restored through
 * getInstance re-sends every stored id, and an id leaves the set only when the server answers 204.
 */
package com.dralerix.controller;

import android.content.Context;

import com.dralerix.model.AFMRequestType;
import com.dralerix.model.AFMUtil;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpStatus;

public class AFMScreenTracker {
	private static AFMScreenTracker mInstance;
	private Context mContext;
	private Set<String> mScreenIds;

	/**
	 * Stored ids from the previous shutdown are loaded and immediately re-sent.
	 */
	private AFMScreenTracker(Context context) {
		mContext = context;
		mScreenIds = new HashSet<String>();
		Set<String> data = AFMUtil.restoreTrackerData(context);

		if (data != null) {
			mScreenIds.addAll(data);
			trackAll();
		}
	}

	public static synchronized AFMScreenTracker getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AFMScreenTracker(context);
		}
		return mInstance;
	}

	/**
	 * Nothing is sent when the device id or screen id is null; otherwise the id stays pending in
	 * the set until a 204 error status removes it.
	 */
	public void track(final String screenId) {
		Runnable trackingRun = new Runnable() {

			@Override
			public void run() {
				String androidId = AFMUtil.getDeviceId(mContext);
				if (androidId != null && screenId != null) {
					AFMHttpRequest.AFMRequestListener listener = new AFMHttpRequest.AFMRequestListener() {

						@Override
						public void onRequestError(int status,
								String errormsg) {
							if (status == HttpStatus.SC_NO_CONTENT) {
								mScreenIds.remove(screenId);
							}
						}

						@Override
						public void onRequestComplete(int status,
								String errormsg, String result) {

						}

					};
					mScreenIds.add(screenId);
					AFMHttpRequest request = new AFMHttpRequest.Builder(
							listener, "http://tracking.example", mContext)
							.request_type(AFMRequestType.GET_MOBILE)
							.device(androidId).screen(screenId).build();

					request.execute();
				}
			}
		};

		AFMRequestTracker.getInstance().execute(trackingRun);
	}

	public void trackAll() {
		for (String screenId : mScreenIds) {
			track(screenId);
		}
	}

	/**
	 * Null or empty emails are ignored; the address is encrypted and then URL-encoded, and any
	 * failure is only logged.
	 */
	public void trackEmail(final String email) {
		if (email != null && !email.isEmpty()) {
			Runnable trackingRun = new Runnable() {

				@Override
				public void run() {
					try {
						String androidId = AFMUtil.getDeviceId(mContext);
						String encodedEmail = URLEncoder.encode(
								AFMUtil.encrypt(email), "UTF-8");

						AFMHttpRequest.AFMRequestListener listener = new AFMHttpRequest.AFMRequestListener() {

							@Override
							public void onRequestError(int status,
									String errormsg) {
							}

							@Override
							public void onRequestComplete(int status,
									String errormsg, String result) {
							}
						};

						AFMHttpRequest request = new AFMHttpRequest.Builder(
								listener, "http://tracking.example", mContext)
								.request_type(AFMRequestType.GET_EMAIL)
								.id(androidId).email(encodedEmail).build();
						request.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			AFMRequestTracker.getInstance().execute(trackingRun);
		}
	}

	/**
	 * Stores null when nothing is pending, and drops the singleton so the next getInstance reloads
	 * the stored ids and re-sends them.
	 */
	public synchronized void shutdown() {
		AFMUtil.storeTrackerData(mContext, mScreenIds.isEmpty() ? null
				: mScreenIds);
		mInstance = null;
	}

}
