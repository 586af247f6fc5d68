/*
 * Runs the login screen, which takes an email and a password and keeps the login button disabled
 * until both fields hold text. On login it checks the email format, then sends the trimmed
 * username and a hashed password to the remote client. On success it stores the credentials, token
 * and user identifiers in the local settings database, sets the current user on the application,
 * and starts HomeActivity in a fresh task. The forgot-password button sends just the username and
 * shows the server's answer in a dialog. Both requests first check the network, and the progress
 * dialog is closed in both the success and the failure callback.
 */
package com.jalterex.globalidentity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.DBHelper;
import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.MyConstants;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends Activity implements View.OnClickListener {

	JalteRexApplication app;
	EditText txtUsername;
	EditText txtPassword;
	Button btnLogin;
	/**
	 * Both typefaces come from the application singleton, so every screen that reads them shares
	 * the same font objects.
	 */
	Typeface tfNormal;
	Typeface tfBold;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_login);
		app = JalteRexApplication.getInstance();
		tfNormal = app.getCustom_font();
		tfBold = app.getCustom_font_bold();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.login));
		((TextView) findViewById(R.id.lblEmail)).setTypeface(tfNormal);
		((TextView) findViewById(R.id.lblPassword)).setTypeface(tfNormal);
		txtUsername = (EditText) findViewById(R.id.txtUsername);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setTypeface(tfBold);
		btnLogin.setOnClickListener(this);
		// The button starts disabled, and the two text watchers below re-evaluate it after each
		// edit, so it only becomes usable once both fields have text.
		btnLogin.setEnabled(false);

		Button btnForgotPassword = (Button) findViewById(R.id.btnForgotPassword);
		btnForgotPassword.setTypeface(tfNormal);
		btnForgotPassword.setOnClickListener(this);

		// Only afterTextChanged does work; the other two callbacks are required by the interface
		// and stay empty.
		txtUsername.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				enableLoginIfReady();
			}
		});
		txtPassword.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				enableLoginIfReady();
			}
		});
	}

	/**
	 * Uses untrimmed lengths, so a field holding only a space counts as filled. For example,
	 * username "a" and password " " enable the button.
	 */
	public void enableLoginIfReady() {
		boolean isReady = txtUsername.getText().toString().length() > 0
				&& txtPassword.getText().toString().length() > 0;
		btnLogin.setEnabled(isReady);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Returns to the parent activity declared for this screen and reports the menu event
			// as handled.
			NavUtils.navigateUpFromSameTask(this);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnLogin) {
			// Only the login path checks the email format; the forgot-password path below only
			// checks that the field is not empty.
			if (app.isValidEmail(txtUsername.getText().toString())) {
				authenticateUser();
			} else {
				AlertDialog.Builder customBuilder = new AlertDialog.Builder(this);
				customBuilder.setTitle(getString(R.string.Error))
						.setMessage(getString(R.string.enterValidEmail))
						.setNegativeButton(getString(R.string.OK),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				AlertDialog dial = customBuilder.create();
				// With cancelable off, Back and outside taps do not close the dialog; only the OK
				// button dismisses it.
				dial.setCancelable(false);
				dial.show();
			}

		} else if (v.getId() == R.id.btnForgotPassword) {
			// This is the raw, untrimmed length, but the request later sends the trimmed value, so
			// "  " passes this check and sends an empty username.
			if (txtUsername.getText().toString().length() == 0) {
				AlertDialog.Builder customBuilder = new AlertDialog.Builder(this);
				customBuilder
						.setTitle(getString(R.string.Error))
						.setMessage(
								getString(R.string.PleaseEnterForgotPasswordEmail))
						.setNegativeButton(getString(R.string.OK),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				AlertDialog dial = customBuilder.create();
				dial.setCancelable(false);
				dial.show();
			} else {
				callForgotPassword();
			}
		}
	}

	private void callForgotPassword() {
		// When offline, it shows a toast and returns before any dialog or request is created.
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, this.getString(R.string.noInternet),
					Toast.LENGTH_LONG).show();
			return;
		} else {
			// Each request gets its own progress dialog instance, which the callbacks close
			// through the final reference.
			final CustomProgressBar pInnerDialog = app.getPDialog(this);
			pInnerDialog.show();
			final Model.ForgotPasswordRequest req = new Model.ForgotPasswordRequest();
			req.Username = txtUsername.getText().toString().trim();
			app.getClient().ForgotPassword(req, new Callback<Model.GeneralResponse>() {
				@Override
				public void failure(RetrofitError error) {
					pInnerDialog.dismiss();
					Toast.makeText(LoginActivity.this,
							getString(R.string.connectionError),
							Toast.LENGTH_LONG).show();
				}

				@Override
				public void success(Model.GeneralResponse details, Response response) {

					// Dismiss the dialog
					pInnerDialog.dismiss();
					AlertDialog.Builder customBuilder = new AlertDialog.Builder(
							LoginActivity.this);
					// The server reports logical errors in the response body, so an HTTP success
					// can still carry an error. Its message is shown as sent.
					if (details.ErrorOccurred) {
						customBuilder
								.setTitle(getString(R.string.Error))
								.setMessage(details.ErrorMessage)
								.setNegativeButton(getString(R.string.OK),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int id) {
												dialog.dismiss();
											}
										});
					} else {
						customBuilder.setTitle(getString(R.string.success))
								.setMessage(
										getString(R.string.checkEmailForPasswsord))
								.setNegativeButton(getString(R.string.OK),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int id) {
												dialog.dismiss();
											}
										});
					}
					AlertDialog dial = customBuilder.create();
					dial.setCancelable(false);
					dial.show();
				}
			});
		}
	}

	private void authenticateUser() {
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, this.getString(R.string.noInternet),
					Toast.LENGTH_LONG).show();
			return;
		} else {
			final CustomProgressBar pInnerDialog = app.getPDialog(this);
			pInnerDialog.show();
			final Model.LoginRequest3 req = new Model.LoginRequest3();
			req.Username = txtUsername.getText().toString().trim();
			// The password is trimmed before hashing, so "pass " and "pass" produce the same
			// value. The hashed value, not the typed text, is also what gets stored locally on
			// success.
			req.Password = app.getMD5(txtPassword.getText().toString().trim());
			req.AuthenticateOnly = false;
			req.DeviceTypeId = MyConstants.DeviceTypeId;
			req.DeviceToken = "";
			app.getClient().Login3(req, new Callback<Model.LoginResponse3>() {
				@Override
				public void failure(RetrofitError error) {
					pInnerDialog.dismiss();
					Toast.makeText(LoginActivity.this,
							getString(R.string.connectionError),
							Toast.LENGTH_LONG).show();
				}

				@Override
				public void success(Model.LoginResponse3 details, Response response) {

					pInnerDialog.dismiss();
					// An error response leaves the screen in place, and the fields keep their
					// contents so the user can retry.
					if (details.ErrorOccurred) {
						AlertDialog.Builder customBuilder = new AlertDialog.Builder(
								LoginActivity.this);
						customBuilder
								.setTitle(getString(R.string.Error))
								.setMessage(details.ErrorMessage)
								.setNegativeButton(getString(R.string.OK),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int id) {
												dialog.dismiss();
											}
										});
						AlertDialog dial = customBuilder.create();
						dial.setCancelable(false);
						dial.show();
					} else {

						// Save items in local database
						DBHelper db = app.getDbHelper();
						db.setSettingValue(Model.SettingKeys.userName.toString(),
								req.Username);
						db.setSettingValue(Model.SettingKeys.password.toString(),
								req.Password);
						db.setSettingValue(Model.SettingKeys.authToken.toString(),
								details.AuthToken);
						db.setSettingValue(Model.SettingKeys.userCode.toString(),
								details.UserInfo3.Code);
						// The numeric user id is stored as text, so readers must parse it back, as
						// the device-token update does with Integer.valueOf.
						db.setSettingValue(Model.SettingKeys.userId.toString(),
								String.valueOf(details.UserInfo3.UserId));

						// The user info is set on the application before HomeActivity starts, so
						// it is already there when that screen opens with the HasUserInfo extra.
						app.setCurrentUserInfo(details.UserInfo3);
						Intent intent = new Intent(LoginActivity.this,
								HomeActivity.class);
						intent.putExtra("HasUserInfo", true);
						// CLEAR_TASK with NEW_TASK drops the existing back stack, so Back from
						// HomeActivity does not return to login; finish() also removes this
						// instance.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					}
				}
			});
		}
	}
}
