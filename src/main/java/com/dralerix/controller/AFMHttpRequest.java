/*
 * Builds a REST request URL by appending path segments and query parameters to a server base URL,
 * then sends it as a GET, PUT or POST through Apache HttpClient. The Builder owns the growing
 * StringBuilder, and build() hands that same object to the request, so builder calls must come
 * before build(). Query appenders differ in their separator: format(), device() and id(String) add
 * '?', while the others add '&'. Callers therefore chain one '?' method first and then the '&'
 * ones. Each execute method makes its own client, reports through the listener and shuts the
 * client down.
 */
package com.dralerix.controller;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.dralerix.R;
import com.dralerix.model.AFMRequestType;
import com.dralerix.model.AFMSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**********************************************************************************************************
 * Description : Sends http request for GET, PUT and POST.
 * 				 Use AFMHttpRequest.Builder.build() and then execute() to execute results
 *
 */
public class AFMHttpRequest {

	/**
	 * Full URL built by the Builder; read with toString() on each execute call.
	 */
	private StringBuilder mRequest;
	private Context mContext;
	private AFMRequestListener mListener; // interface to check whether the request is complete or error.
	/**
	 * Never assigned in this class, so every listener callback receives null here.
	 */
	private String mErrorMsg = null;

	/***************************************************************************************************
	 * Description : pre-initialize variables
	 * * 	
	 * @param builder
	 */
	private AFMHttpRequest(Builder builder) {
		mRequest = builder.request;
		mContext = builder.mContext;
		mListener = builder.mListener;
	}

	/*
	 * Response interface for GET and POST
	 */
	public interface AFMRequestListener {

		/*
		 * Response of http request was successful
		 * 
		 * @param status The response status code
		 * 
		 * @param response_string Response json string
		 */
		void onRequestComplete(int status, String errorMsg, String response_string);

		/*
		 * Response of http request was an error
		 * 
		 * @param iStatus The response status code, or -1 if the request failed
		 */
		void onRequestError(int iStatus, String errorMsg);

	}

	/*
	 * Builds http string request to the rest api
	 * Used to generate request string with appropriate methods
	 */
	public static class Builder {

		private Context mContext;
		private AFMRequestListener mListener;
		private StringBuilder request; 

		/**
		 * Seeds the URL with the given base; the path and query are appended to it in call order.
		 */
		public Builder(AFMRequestListener listener, String url, Context context) {
			mListener = listener;
			mContext = context;
			request = new StringBuilder();
			request.append(url);
		}

		/**
		 * Takes the base URL from the stored server setting, so the settings singleton must be
		 * readable from this context.
		 */
		public Builder(AFMRequestListener listener, Context context) {
			this(listener, AFMSettings.getInstance(context).getServer(), context);
		}

		/**
		 * Appends the resource path for the request kind, e.g. GET_BEACON followed by
		 * format().major(5).minor(2) gives base +
		 * "/api/v1/BeaconResource/?format=json&major=5&minor=2".
		 */
		public Builder request_type(AFMRequestType request_type) {

			switch (request_type) {
			case GET_BEACON:
				request.append("/api/v1/BeaconResource/");
				break;
			case GET_SETTINGS:
				request.append("/api/v1/SettingsResource/");
				break;
			case PUT_BEACON:
				request.append("/api/v1/BeaconResource/");
				break;
			case GET_MOBILE:
				request.append("/mobile");
				break;
			case GET_EMAIL:
				request.append("/e");
				break;	
			case GET_USER:
				request.append("/api/v1/UserSignInResource/");
				break;	
			case POST_USER:
				request.append("/api/v1/UserSignUpResource/");
				break;	
			// Request types with no case here leave the URL unchanged.
			default:
				break;
			}

			return this;
		}

		/**
		 * Starts the query string, so it must follow request_type() and any id(int), and come
		 * before the '&' appenders.
		 */
		public Builder format() {
			request.append("?format=json");
			return this;
		}

		/**
		 * Adds a fixed username and no variable part; it relies on a '?' having already been
		 * appended.
		 */
		public Builder user() {

			request.append("&username=admin");
			return this;
		}

		public Builder customer() {
			request.append("&customername=ExampleCustomer");
			return this;
		}

		public Builder major(int major) {
			request.append("&major=" + major);
			return this;
		}

		public Builder minor(int minor) {
			request.append("&minor=" + minor);
			return this;
		}

		/**
		 * Adds a path segment, e.g. 7 after GET_BEACON gives "/api/v1/BeaconResource/7/", so call
		 * it before format().
		 */
		public Builder id(int id) {
			request.append(id + "/");
			return this;
		}

		public Builder device(String device) {
			request.append("?d=" + device);
			return this;
		}

		/**
		 * Unlike id(int), this overload starts a query with "?c=" rather than adding a path
		 * segment.
		 */
		public Builder id(String device) {
			request.append("?c=" + device);
			return this;
		}


		public Builder screen(String screen) {
			request.append("&p=" + screen);
			return this;
		}

		public Builder email(String email) {
			request.append("&u=" + email);
			return this;
		}

		/**
		 * The new request shares this builder's StringBuilder, so later builder calls still change
		 * its URL.
		 */
		public AFMHttpRequest build() {
			return new AFMHttpRequest(this);
		}
	}


	/********************************************************************************************************************************************************************
	 * Description :	A wrapper for our rest api request.
	 * 					Used to generate the get requests to our API.
	 * 				
	 * @returns a JSON string of your request.
	 ********************************************************************************************************************************************************************/
	public synchronized String execute() {
		return execute(null);
	}

	/**
	 * Sends a GET and returns the body on a 200 reply, or an empty string otherwise. The listener
	 * is also told the outcome on the calling thread.
	 */
	public synchronized String execute(String authorization) {

		HttpParams httpParameters = new BasicHttpParams();
		// The client waits 3000 ms to connect and 5000 ms between reads; the PUT and POST methods
		// use the same limits.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters); 
		HttpGet httpget = new HttpGet( mRequest.toString() );
		String result = "";

		// With no authorization, as from execute(), no header is added.
		if(authorization != null) {
			httpget.addHeader("Authorization", authorization);
		}

		try {
			HttpResponse response = httpclient.execute(httpget);
			int status = response.getStatusLine().getStatusCode();

			// Only a 200 counts as success here; any other code goes to onRequestError with that
			// status.
			if (status == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity()); 
				mListener.onRequestComplete(status, mErrorMsg, result);
			} else {
				mListener.onRequestError(status, mErrorMsg);
			}
		} catch (ClientProtocolException e) {
			// On a protocol error a toast is posted to the main looper, since this may run off the
			// UI thread. In that case no listener method is called and an empty string is
			// returned.
			Handler handler = new Handler( mContext.getMainLooper() );
			handler.post( new Runnable(){
				public void run(){
					Toast.makeText(mContext, mContext.getString(R.string.network_problem), Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure, such as a timeout or I/O error, reports status -1.
			mListener.onRequestError(-1, mErrorMsg);
		}
		// Runs after every path, because all exceptions are caught above, so each call frees its
		// own client.
		httpclient.getConnectionManager().shutdown();
		return result;
	}


	/********************************************************************************************************************************************************************
	 * Description :	A wrapper for our rest api put request.
	 * 					Used to put data to our API.
	 ********************************************************************************************************************************************************************/
	public synchronized void executePut(String jsongString){
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters); 

		HttpPut httpPut = new HttpPut( mRequest.toString() );
		try {
			// The JSON string is sent as the body with JSON content headers; the reply status is
			// not read.
			StringEntity se = new StringEntity(jsongString); 
			httpPut.setEntity(se);
			httpPut.setHeader("Accept", "application/json");
			httpPut.setHeader("Content-type", "application/json");
			// Failures in a PUT are only printed, and no listener method is called.
			httpclient.execute(httpPut);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();

	}

	/********************************************************************************************************************************************************************
	 * Description :	A wrapper for our rest api post request.
	 * 					Used to post data to our API.
	 ********************************************************************************************************************************************************************/
	public synchronized void executePost(String jsongString){

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters); 

		HttpPost httpPost = new HttpPost( mRequest.toString() );
		try {
			StringEntity se = new StringEntity(jsongString);
			httpPost.setEntity(se);

			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");

			HttpResponse response = httpclient.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();

			// A POST succeeds on 200 or 201, and the body of either is passed to
			// onRequestComplete.
			if (status == HttpStatus.SC_OK || status == HttpStatus.SC_CREATED) {

				String response_string = EntityUtils.toString(response.getEntity());
				mListener.onRequestComplete(status, mErrorMsg, response_string);

			} else {
				mListener.onRequestError(status, mErrorMsg);
			}
		} catch (Exception e) {
			// Any exception, including a body that cannot be encoded, reports -1 through the
			// listener.
			mListener.onRequestError(-1, mErrorMsg);
		}
		httpclient.getConnectionManager().shutdown();
	}

}
