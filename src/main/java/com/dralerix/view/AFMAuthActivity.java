package com.dralerix.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dralerix.R;
import com.dralerix.controller.AFMHttpRequest;
import com.dralerix.controller.AFMRequestTracker;
import com.dralerix.controller.AFMScreenTracker;
import com.dralerix.model.AFMRequestType;
import com.dralerix.model.AFMSettings;
import com.dralerix.model.AFMUtil;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is aimed to deliver authentication interface and to be able to
 * register a new user or login to current account.
 */
public class AFMAuthActivity extends Activity implements
		AFMHttpRequest.AFMRequestListener, View.OnClickListener {

	private View mProgress;
	private boolean mIsSignup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.auth_activity_layout);
		String sign_type = null;

		// According the Intent's flag decide if it's sign up or login.
		// Default is login.
		if (getIntent() == null) {
			sign_type = "login";
		} else {
			sign_type = getIntent().getStringExtra("auth");
		}
		// Comparing from the literal keeps a missing "auth" extra, which comes back as null, from
		// throwing. Any value other than "signup" means login.
		mIsSignup = "signup".equals(sign_type);

		mProgress = findViewById(R.id.progress);

		((Button) findViewById(R.id.auth))
				.setText(mIsSignup ? getString(R.string.auth_signup)
						: getString(R.string.auth_login));

		// If sign up, make confirm password field visible.
		findViewById(R.id.confirm).setVisibility(
				mIsSignup ? View.VISIBLE : View.GONE);
	}

	/**
	 * Compose a request to get APIKEY by login and password.
	 * 
	 * @param login
	 *            AFM system login.
	 * @param password
	 *            AFM system password.
	 */
	private void login(final String login, final String password) {

		// The request is built and run inside a task handed to AFMRequestTracker. The outcome
		// arrives through onRequestComplete or onRequestError on this activity.
		AFMRequestTracker.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				AFMHttpRequest request = new AFMHttpRequest.Builder(AFMAuthActivity.this,
						AFMAuthActivity.this).request_type(
						AFMRequestType.GET_USER).build();
				// Login sends no body. The credentials are passed only as the token built from
				// login and password.
				request.execute(AFMUtil.getToken(login, password));
			}
		});
	}

	/**
	 * Compose request to register new AFM user.
	 * 
	 * @param login
	 *            New user's login.
	 * @param password
	 *            New user's password.
	 */
	private void signup(final String login, final String password) {

		AFMRequestTracker.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Compose user object and transform it into string.
					JSONObject user = new JSONObject();
					user.put("username", login);
					user.put("password", password);
					// Every sign-up sends the same fixed customer name.
					user.put("customer_name", "AFMBeaconing");
					AFMHttpRequest request = new AFMHttpRequest.Builder(
							AFMAuthActivity.this, AFMAuthActivity.this).request_type(
							AFMRequestType.POST_USER).build();
					request.executePost(user.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onRequestComplete(int status, String errormsg, String result) {
		JSONObject response;
		try {
			String login = ((EditText) findViewById(R.id.login)).getText()
					.toString();
			response = new JSONObject(result);
			// Only the first element of "objects" is used. An empty array throws JSONException and
			// ends in the parse-error branch.
			if (response.has("objects")) {
				// If the response has objects it is an array: take 0 element.
				response = response.getJSONArray("objects").getJSONObject(0);
			}

			// Important! Parse user's APIKEY and save it to settings with
			// login as key parameter.
			String api = response.getString("apikey");
			// The login is read from the field when the response arrives, not taken from the
			// request, and the key is stored against it.
			AFMSettings.getInstance(this).setApi(login, api);
			AFMScreenTracker.getInstance(this).trackEmail(login);
			// RESULT_OK tells the caller the key was saved. The activity closes without hiding the
			// progress view.
			setResult(RESULT_OK);
			finish();
		} catch (JSONException e) {
			// Status 0 matches no case, so the user sees the generic message followed by " 0".
			onRequestError(0, "Parser error");
		}
	}

	@Override
	public void onRequestError(final int status, String errormsg) {
		// Posted to the UI thread because this callback touches views and shows a toast, and it
		// may be called from the request's thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mProgress.setVisibility(View.GONE);
				String message;
				switch (status) {
				case HttpStatus.SC_BAD_REQUEST:
					message = getString(R.string.message_400);
					break;
				case HttpStatus.SC_UNAUTHORIZED:
					message = getString(R.string.message_401);
					break;
				case HttpStatus.SC_FORBIDDEN:
					message = getString(R.string.message_403);
					break;
				case HttpStatus.SC_NOT_FOUND:
					message = getString(R.string.message_404);
					break;
				// The -1 below is the status treated as a network failure.
				case HttpStatus.SC_NOT_IMPLEMENTED:
					message = getString(R.string.message_501);
					break;
				case HttpStatus.SC_SERVICE_UNAVAILABLE:
					message = getString(R.string.message_503);
					break;
				case -1:
					message = getString(R.string.network_problem);
					break;
				default:
					message = getString(R.string.message_problems) + " "
							+ status;
					break;
				}
				Toast.makeText(AFMAuthActivity.this, message, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * Validate user's input in fields.
	 * 
	 * @param login
	 *            String with login value.
	 * @param password
	 *            String with password value.
	 * @param confirm
	 *            String with confirm pass value.
	 * @return true if there is no errors or false otherwise.
	 */
	private boolean validate(String login, String password, String confirm) {
		// Checks run in order and only the first failure is shown: empty fields, then password
		// confirmation (sign-up only), then the login must look like an email address in both
		// modes.
		if (login.isEmpty() || password.isEmpty()) {
			Toast.makeText(this, getString(R.string.auth_error_empty),
					Toast.LENGTH_LONG).show();
		} else if (mIsSignup && !password.equals(confirm)) {
			Toast.makeText(this, getString(R.string.auth_error_confirm),
					Toast.LENGTH_LONG).show();
		} else if (!Patterns.EMAIL_ADDRESS.matcher(login).matches()) {
			Toast.makeText(this, getString(R.string.auth_error_email),
					Toast.LENGTH_LONG).show();
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.auth:
			String login = ((EditText) findViewById(R.id.login)).getText()
					.toString();
			String password = ((EditText) findViewById(R.id.password))
					.getText().toString();
			// The confirm field is read even when it is hidden in login mode. validate ignores it
			// unless signing up.
			String confirm = ((EditText) findViewById(R.id.confirm)).getText()
					.toString();

			if (validate(login, password, confirm)) {
				// Progress shows only after validation passes. onRequestError hides it, while
				// success finishes the activity.
				mProgress.setVisibility(View.VISIBLE);
				if (mIsSignup) {
					signup(login, password);
				} else {
					login(login, password);
				}
			}
			break;
		default:
			break;
		}
	}
}
