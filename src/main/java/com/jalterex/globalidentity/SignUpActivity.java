/*
 * Runs the sign-up screen: it gathers email, full name, password and confirmation, and keeps the
 * sign-up button enabled only while the form passes its checks. A background thread started in
 * onCreate looks up the device's country code and city. signUpUser reads those values when it
 * builds the request, so they go out as empty strings if the lookup has not finished. The path is
 * onClick, which checks that the passwords match, then signUpUser posts the request. After the
 * user confirms the success dialog, authenticateUser logs in with the same fields, stores the
 * session in DBHelper settings and opens HomeActivity as a fresh task.
 */
package com.jalterex.globalidentity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterex.globalidentity.services.GPSService;
import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.DBHelper;
import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.MyConstants;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignUpActivity extends Activity implements View.OnClickListener,
		TextWatcher {

	EditText txtUsername, txtPassword, txtFullName, txtConfirmPassword;
	Button btnSignUp;
	JalteRexApplication app;
	Typeface tfNormal, tfBold;
	CheckBox chkAgree;
	/**
	 * Written by the location thread and read on the UI thread in signUpUser; volatile makes the
	 * thread's writes visible there.
	 */
	volatile String countryCode, city;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_sign_up);
		app = JalteRexApplication.getInstance();
		tfNormal = app.getCustom_font();
		tfBold = app.getCustom_font_bold();
		// Set before the lookup thread starts, so a request sent before or without a location fix
		// carries empty strings rather than null.
		countryCode = "";
		city = "";
		// Geocoder.getFromLocation blocks while it resolves the address, so the lookup runs off
		// the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				getUserLocation();
			}
		}).start();

		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.signUp));
		((TextView) findViewById(R.id.lblEmail)).setTypeface(tfNormal);
		((TextView) findViewById(R.id.lblPassword)).setTypeface(tfNormal);
		((TextView) findViewById(R.id.lblConfirmPassword)).setTypeface(tfNormal);
		((TextView) findViewById(R.id.lblFirstName)).setTypeface(tfNormal);
		chkAgree = (CheckBox) findViewById(R.id.chkTerms);

		txtUsername = (EditText) findViewById(R.id.txtUsername);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
		txtFullName = (EditText) findViewById(R.id.txtFirstName);
		txtUsername.addTextChangedListener(this);
		txtFullName.addTextChangedListener(this);
		txtPassword.addTextChangedListener(this);
		txtConfirmPassword.addTextChangedListener(this);
		chkAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				enableSignupIfFormValid();
			}
		});
		btnSignUp = (Button) findViewById(R.id.btnSignUp);
		btnSignUp.setTypeface(tfBold);
		btnSignUp.setOnClickListener(this);
		// Starts disabled; only enableSignupIfFormValid turns it on, once every rule holds.
		btnSignUp.setEnabled(false);
		TextView terms = (TextView) findViewById(R.id.lblTerms);
		terms.setTypeface(tfNormal);
		terms.setText(Html
				.fromHtml("I agree to <a href=\"http://www.appsite.example\">Terms of Service</a> and <a href=\"http://appsite.example/termsandcondition.html\">Privacy Policy</a> "));
		terms.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Asks GPSService for a fix and, only when one is available, reverse-geocodes it to at most
	 * one Address. The country code and locality of that address fill the shared fields.
	 */
	private void getUserLocation() {
		GPSService mGPSService = new GPSService(this);
		mGPSService.getLocation();
		if (mGPSService.isLocationAvailable) {
			double latitude = mGPSService.getLatitude();
			double longitude = mGPSService.getLongitude();
			Geocoder geocoder = new Geocoder(this, Locale.getDefault());
			// Create a list to contain the result address
			List<Address> addresses = null;
			try {
				/*
				 * Return 1 address.
				 */
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
				if (addresses != null && !addresses.isEmpty()) {
					// A place outside any country has no country code.
					String code = addresses.get(0).getCountryCode();
					// Lowercases with Locale.US so the result does not depend on the device
					// locale, e.g. "GB" becomes "gb"; city may still be null, since getLocality
					// can return null.
					countryCode = code == null ? "" : code.toLowerCase(Locale.US);
					city = addresses.get(0).getLocality();
				}
			} catch (IOException exception1) {
				if (addresses != null && !addresses.isEmpty()) {
					countryCode = addresses.get(0).getCountryCode()
							.toLowerCase(Locale.US);
					city = addresses.get(0).getLocality();
				}

			}
			mGPSService.closeGPS();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// Returns to the parent activity declared for this screen in the manifest.
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSignUp) {
			// Compares the raw texts while the request trims them, so "abc123 " against "abc123"
			// counts as a mismatch here.
			if ((txtPassword.getText().toString()).equals((txtConfirmPassword
					.getText().toString()))) {
				signUpUser();
			} else {
				AlertDialog.Builder customBuilder = new AlertDialog.Builder(
						this);
				customBuilder
						.setTitle(getString(R.string.Error))
						.setMessage(getString(R.string.confirmPasswordMismatch))
						.setNegativeButton(
								getString(R.string.OK),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
				AlertDialog dial = customBuilder.create();
				// Not cancelable, so the dialog closes only through its OK button.
				dial.setCancelable(false);
				dial.show();
			}

		}
	}

	private void signUpUser() {

		// Without a network the user only sees a toast and no request is sent.
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {

			Toast.makeText(this, getString(R.string.noInternet),
					Toast.LENGTH_LONG).show();

		} else {

			final CustomProgressBar pInnerDialog = app.getPDialog(this);
			pInnerDialog.show();
			Model.SignUpRequest2 req = new Model.SignUpRequest2();
			req.EmailId = txtUsername.getText().toString().trim();
			// The password is trimmed and passed through app.getMD5. authenticateUser computes the
			// same value again for the login request and for storage.
			req.Password = app.getMD5(txtPassword.getText().toString().trim());
			req.FullName = txtFullName.getText().toString().trim();
			req.CountryCode = countryCode;
			req.City = city;

			// Both callbacks dismiss the progress dialog first, so it never stays on screen after
			// the server answers or the call fails.
			app.getClient().SignUp(req, new Callback<Model.GeneralResponse>() {

				@Override
				public void failure(RetrofitError error) {
					pInnerDialog.dismiss();
					Toast.makeText(SignUpActivity.this,
							getString(R.string.connectionError),
							Toast.LENGTH_LONG).show();
				}

				@Override
				public void success(Model.GeneralResponse details, Response arg1) {
					pInnerDialog.dismiss();
					if (details.ErrorOccurred) {

						AlertDialog.Builder customBuilder = new AlertDialog.Builder(
								SignUpActivity.this);
						customBuilder
								.setTitle(getString(R.string.Error))
								.setMessage(details.ErrorMessage)
								.setNegativeButton(
										getString(R.string.OK),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
											}
										});
						AlertDialog dial = customBuilder.create();
						dial.setCancelable(false);
						dial.show();

					} else {
						AlertDialog.Builder customBuilder = new AlertDialog.Builder(
								SignUpActivity.this);
						customBuilder
								.setTitle(getString(R.string.success))
								.setMessage(getString(R.string.signupSuccessful))
								.setNegativeButton(
										getString(R.string.OK),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
												// Login starts only after the user acknowledges the
												// success dialog; cancelling is impossible because
												// the dialog is not cancelable.
												authenticateUser();
											}
										});
						AlertDialog dial = customBuilder.create();
						dial.setCancelable(false);
						dial.show();

					}

				}
			});
		}
	}

	/**
	 * Logs in with the fields as they stand now, using the same trimming and hashing as
	 * signUpUser, with AuthenticateOnly false and an empty device token. A server error, once
	 * acknowledged, or a connection failure finishes this activity.
	 */
	private void authenticateUser() {

		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {

			Toast.makeText(this, getString(R.string.noInternet),
					Toast.LENGTH_LONG).show();
		} else {

			final CustomProgressBar pInnerDialog = app.getPDialog(this);
			pInnerDialog.show();

			final Model.LoginRequest3 req = new Model.LoginRequest3();
			req.Username = txtUsername.getText().toString().trim();
			req.Password = app.getMD5(txtPassword.getText().toString().trim());
			req.AuthenticateOnly = false;
			req.DeviceTypeId = MyConstants.DeviceTypeId;
			req.DeviceToken = "";

			Callback<Model.LoginResponse3> res = new Callback<Model.LoginResponse3>() {
				@Override
				public void success(Model.LoginResponse3 details, Response response) {
					pInnerDialog.dismiss();
					if (details.ErrorOccurred) {
						AlertDialog.Builder customBuilder = new AlertDialog.Builder(
								SignUpActivity.this);
						customBuilder
								.setTitle(getString(R.string.Error))
								.setMessage(details.ErrorMessage)
								.setNegativeButton(
										getString(R.string.OK),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
												finish();
											}
										});
						AlertDialog dial = customBuilder.create();
						dial.setCancelable(false);
						dial.show();
					} else {

						// Store username password and user token
						DBHelper db = app.getDbHelper();
						db.setSettingValue(
								Model.SettingKeys.userName.toString(),
								req.Username);
						db.setSettingValue(
								Model.SettingKeys.password.toString(),
								req.Password);
						db.setSettingValue(Model.SettingKeys.authToken.toString(),
								details.AuthToken);
						db.setSettingValue(Model.SettingKeys.userCode.toString(),
								details.UserInfo3.Code);

						db.setSettingValue(Model.SettingKeys.userId.toString(),
								String.valueOf(details.UserInfo3.UserId));

						app.setCurrentUserInfo(details.UserInfo3);

						Intent intent = new Intent(SignUpActivity.this,
								HomeActivity.class);
						intent.putExtra("HasUserInfo", true);
						// CLEAR_TASK with NEW_TASK empties the back stack, so Back from
						// HomeActivity cannot return to this screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();
					}
				}

				@Override
				public void failure(RetrofitError e) {
					pInnerDialog.dismiss();
					Toast.makeText(SignUpActivity.this,
							getString(R.string.connectionError),
							Toast.LENGTH_LONG).show();
					finish();
				}

			};

			app.getClient().Login3(req, res);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Fires for each of the four text fields, since onCreate registers this activity as their
		// TextWatcher.
		enableSignupIfFormValid();
	}

	/**
	 * Recomputes button state from scratch on every edit or checkbox change. The email must be
	 * non-empty and pass app.isValidEmail, the full name non-empty, each password field longer
	 * than 5 characters before trimming, and the terms box checked. For example "abcde" (5) keeps
	 * the button off and "abcdef" (6) allows it.
	 */
	public void enableSignupIfFormValid() {
		boolean filledFormSuccessfully = (txtUsername.getText().toString()
				.length() > 0
				&& txtPassword.getText().toString().length() > 5
				&& txtConfirmPassword.getText().toString().length() > 5
				&& txtFullName.getText().toString().length() > 0
				&& app.isValidEmail(txtUsername.getText().toString()) && chkAgree
				.isChecked());
		btnSignUp.setEnabled(filledFormSuccessfully);
	}
}
