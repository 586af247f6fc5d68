/*
 * Picks the first screen at launch. If the V4 upgrade flag is unset, it sets the flag, wipes the
 * stored login (signed-user preferences, credential and token settings, "regId") and opens
 * MainActivity. Otherwise, with a connection, a user who is not logged in sees the splash for
 * about 1.5 seconds before MainActivity. A logged-in user goes to HomeActivity with a cached
 * profile from AppPreferences or one fetched with the stored auth token. Without a connection a
 * non-cancelable error dialog closes the activity.
 */
package com.jalterex.globalidentity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.jalterex.globalidentity.util.AppPreferences;
import com.jalterex.globalidentity.util.ConnectionUtil;
import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.DBHelper;
import com.jalterex.globalidentity.util.Model;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		
		// False means the wipe has not run yet; the flag is set before clearing, so the wipe
		// happens on this launch only.
		boolean isV4Upgrage = AppPreferences.getV4Upgrade(this);
		
		if(!isV4Upgrage){
			//Upgrade to V4, clear users
			AppPreferences.setV4Upgrade(this, true);
			AppPreferences.clearSignedUser(this);
			DBHelper db = JalteRexApplication.getInstance().getDbHelper();
			db.setSettingValue(Model.SettingKeys.userName
					.toString(), "");
			db.setSettingValue(Model.SettingKeys.password
					.toString(), "");
			
			db.setSettingValue(Model.SettingKeys.authToken.toString(),
					"");
			db.setSettingValue(Model.SettingKeys.userCode.toString(),
					"");
			SharedPreferences prefs = getSharedPreferences("UserDetails", MODE_PRIVATE);
			prefs.edit().putString("regId", "").apply();
			
			
			startActivity(new Intent(SplashActivity.this, MainActivity.class));
			finish();
			
		}else if(ConnectionUtil.hasConnection(this)){
			DBHelper db = JalteRexApplication.getInstance().getDbHelper();
			if (!db.IsUserLoggedIn()) {			
				// Sleeps in 100 ms steps until wait reaches 1500, i.e. 15 steps. The finally block
				// still leaves the splash if sleep throws.
				Thread welcomeThread = new Thread() {
					int wait = 0;
	
					@Override
					public void run() {
						try {
							super.run();
							while (wait < 1500) {
								sleep(100);
								wait += 100;
							}
						} catch (Exception e) {
							System.out.println("EXc=" + e);
						} finally {
							// Not when the user left the splash with back.
							if (!isFinishing())
								startActivity(new Intent(SplashActivity.this, MainActivity.class));
							finish();
						}
					}
				};
				welcomeThread.start();
			} else {
				// Logged in per DBHelper; the profile comes from preferences first and the server
				// only when none is cached.
				loadUserInfoFromSP();
			}
		} else{
			AlertDialog.Builder customBuilder = new AlertDialog.Builder(
					SplashActivity.this);
			customBuilder
					.setTitle(getString(R.string.Error))
					.setMessage(getString(R.string.noInternetConnection))
					.setNegativeButton(
							getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									finish();
								}
							});
			AlertDialog dial = customBuilder.create();
			dial.setCancelable(false);
			dial.show();
			
			
		}
		
	}
	
	private void loadUserInfoFromSP() {
		final JalteRexApplication app = JalteRexApplication.getInstance();
		Model.UserInfo3 userInfo =  AppPreferences.getSignedUser(this);
		if(userInfo != null){
			openHomeScreen(app, userInfo);
		}
		else{
			loadUserInfoFromServer();
		}
	}

	/**
	 * Shared end of both logged-in paths: sets the current user, stores its id as a setting, then
	 * replaces the splash with HomeActivity.
	 */
	private void openHomeScreen(final JalteRexApplication app, Model.UserInfo3 userInfo) {
		app.setCurrentUserInfo(userInfo);
		DBHelper db = app.getDbHelper();
		db.setSettingValue(Model.SettingKeys.userId.toString(), String.valueOf(userInfo.UserId));
		startActivity(new Intent(SplashActivity.this, HomeActivity.class));
		finish();
	}

	public void loadUserInfoFromServer() {
		final JalteRexApplication app = JalteRexApplication.getInstance();
		final CustomProgressBar pInnerDialog = app.getPDialog(this);
		pInnerDialog.show();
		String authToken = app.getDbHelper().getSettingValueForkey(
				Model.SettingKeys.authToken.toString());

		app.getClient().GetMyProfile3(authToken,
				new Callback<Model.UserProfileResponse3>() {

					@Override
					public void failure(RetrofitError error) {
						pInnerDialog.dismiss();
						// A 403 response triggers app.refreshToken and, if it succeeds, the whole
						// fetch runs again with a new progress dialog. Any other failure, or a
						// failed refresh, shows a toast and finishes.
						if (error.getResponse() != null
								&& error.getResponse().getStatus() == 403) {
							if (app.refreshToken()) {
								loadUserInfoFromServer();

							} else {
								Toast.makeText(
										SplashActivity.this,
										getString(R.string.connectionError),
										Toast.LENGTH_LONG).show();
								finish();
							}
						}

						else {
							Toast.makeText(SplashActivity.this,
									getString(R.string.connectionError),
									Toast.LENGTH_LONG).show();
							finish();
						}
					}

					@Override
					public void success(Model.UserProfileResponse3 details,
							Response arg1) {
						pInnerDialog.dismiss();
						if (details.ErrorOccurred) {
							AlertDialog.Builder customBuilder = new AlertDialog.Builder(
									SplashActivity.this);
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
							// Caches the fetched profile so the next launch can skip the server
							// call in loadUserInfoFromSP.
							AppPreferences.setSignedUser(SplashActivity.this, details.UserInfo3);
							openHomeScreen(app, details.UserInfo3);	
						}
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishing on Back makes isFinishing true, which stops the welcome thread from opening
		// MainActivity afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
