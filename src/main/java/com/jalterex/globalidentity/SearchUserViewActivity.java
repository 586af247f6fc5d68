/*
 * Loads another user's profile by the id in the UserId extra and fills the header, country row,
 * action buttons and expandable contact groups, then lets the viewer add the user to favorites or
 * start a message. Both server calls read the auth token from the settings table, and on HTTP 403
 * they ask the application to refresh it and call themselves again; a failed refresh or any other
 * failure shows a connection-error toast. An error flag from the server is shown through
 * showError. The message button reads userInfo, which is set only after a successful load.
 */
package com.jalterex.globalidentity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterex.globalidentity.adapter.MyExpandableListAdapter;
import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.RoundedCornerNetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows another user's profile, opened with the extra UserId. The server applies that user's
 * privacy, so the screen shows what it sends. Offers add to favorites and a new message.
 */
public class SearchUserViewActivity extends Activity implements View.OnClickListener {

	/**
	 * Taken from the intent and 0 when the extra is missing; both the profile request and the
	 * favorite request send this id.
	 */
	int userId;
	/**
	 * Null until loadUserProfile succeeds with a non-null user.
	 */
	Model.UserInfo3 userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_user_view);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da4336")));
		setTitle(getString(R.string.userProfile));
		// Looks up the platform action bar title view by name. That id may not exist, hence the
		// null check; when it does, tapping the title closes the screen like the up button.
		int abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		View title = findViewById(abTitleId);
		if (title != null) title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnFavorite).setOnClickListener(this);
		findViewById(R.id.imgNewMessage).setOnClickListener(this);
		userId = getIntent().getIntExtra("UserId", 0);
		loadUserProfile();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void loadUserProfile() {
		// Without a connection only a toast is shown and no request is made.
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		} else {
			final CustomProgressBar pInnerDialog = JalteRexApplication.getInstance().getPDialog(this);
			pInnerDialog.show();
			// Read on each call, so a retry after refreshToken sends the newly saved token.
			String authToken = JalteRexApplication.getInstance().getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
			JalteRexApplication.getInstance().getClient().GetUsersProfile3(authToken, userId, new Callback<Model.UserProfileResponse3>() {
				@Override
				public void failure(RetrofitError error) {
					pInnerDialog.dismiss();
					// Only a 403 response triggers a token refresh; a failure with no response
					// goes straight to the toast.
					if (error.getResponse() != null && error.getResponse().getStatus() == 403) {
						// refreshToken blocks until the new login ends. On success the whole load
						// repeats with a new progress dialog, and another 403 would refresh again.
						if (JalteRexApplication.getInstance().refreshToken())
							loadUserProfile();
						else
							Toast.makeText(SearchUserViewActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(SearchUserViewActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
				}

				@Override
				public void success(Model.UserProfileResponse3 details, Response response) {
					pInnerDialog.dismiss();
					// An error flag shows the server's message, while a response with neither an
					// error nor a user leaves the screen as laid out.
					if (details.ErrorOccurred)
						showError(details.ErrorMessage);
					else if (details.UserInfo3 != null) {
						userInfo = details.UserInfo3;
						showUserInfo();
					}
				}
			});
		}
	}

	private void showUserInfo() {
		RoundedCornerNetworkImageView thumbNail = (RoundedCornerNetworkImageView) findViewById(R.id.imgUser);
		// A null or empty URL shows the placeholder and starts no network load.
		if (userInfo.ProfileImageUrl != null && userInfo.ProfileImageUrl.length() > 0)
			thumbNail.setImageUrl(userInfo.ProfileImageUrl, JalteRexApplication.getInstance().getImageLoader());
		else
			thumbNail.setImageResource(R.drawable.avatar_placeholder);
		((TextView) findViewById(R.id.txtName)).setText(userInfo.FullName);
		((TextView) findViewById(R.id.txtCode)).setText(userInfo.Code);
		findViewById(R.id.imgVerified).setVisibility(userInfo.IsUserVerified ? View.VISIBLE : View.GONE);
		if (userInfo.CountryCode != null && userInfo.CountryCode.length() == 2) {
			// Flags are drawables named by the lower-case code, so "US" looks up drawable "us";
			// getIdentifier returns 0 when none exists, and the image then keeps its layout
			// default.
			int resID = getResources().getIdentifier(userInfo.CountryCode.toLowerCase(Locale.US), "drawable", getPackageName());
			if (resID > 0)
				((ImageView) findViewById(R.id.imgCountry)).setImageResource(resID);
			((TextView) findViewById(R.id.txtCountry)).setText(JalteRexApplication.getInstance().getDbHelper().getCountryNameForCode(userInfo.CountryCode));
		} else
			findViewById(R.id.layCountry).setVisibility(View.GONE);

		// The favorite button is hidden for a user already in favorites, the message button unless
		// the server allows a message, and the private label for public accounts.
		findViewById(R.id.btnFavorite).setVisibility(userInfo.IsFavorite ? View.GONE : View.VISIBLE);
		findViewById(R.id.imgNewMessage).setVisibility(userInfo.CanSendMessage ? View.VISIBLE : View.GONE);
		findViewById(R.id.lblPrivate).setVisibility(userInfo.IsPublicAccount ? View.GONE : View.VISIBLE);

		((TextView) findViewById(R.id.txtDescription)).setText(userInfo.Description);
		((TextView) findViewById(R.id.txtWebsite)).setText(userInfo.Website1);
		((TextView) findViewById(R.id.txtCity)).setText(userInfo.City);

		// Lists the server left out (hidden by that user's settings) get no group.
		List<String> groups = new ArrayList<String>();
		// Group names go into the list in call order, and the map links each name to its items.
		Map<String, List<Object>> dataCollections = new HashMap<String, List<Object>>();
		UserViewFragment.addGroup(groups, dataCollections, getString(R.string.contactNumbers), userInfo.ContactNumbers);
		UserViewFragment.addGroup(groups, dataCollections, getString(R.string.emails), userInfo.Emails);
		UserViewFragment.addGroup(groups, dataCollections, getString(R.string.socials), userInfo.SocialNetworks);
		((ExpandableListView) findViewById(R.id.multi_list)).setAdapter(new MyExpandableListAdapter(this, groups, dataCollections));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnFavorite) {
			saveAsFavorite();
		} else if (v.getId() == R.id.imgNewMessage) {
			Intent intent = new Intent(this, MessageActivity.class);
			// Reads userInfo, which is set only after a successful load.
			intent.putExtra("FromUserId", userInfo.UserId);
			intent.putExtra("FromUserName", userInfo.FullName);
			intent.putExtra("FromUserImageUrl", userInfo.ProfileImageUrl);
			startActivity(intent);
		}
	}

	private void saveAsFavorite() {
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		} else {
			final CustomProgressBar pInnerDialog = JalteRexApplication.getInstance().getPDialog(this);
			pInnerDialog.show();
			String authToken = JalteRexApplication.getInstance().getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
			// Sends userId from the intent, and a 403 is retried on the same path as in
			// loadUserProfile.
			JalteRexApplication.getInstance().getClient().SaveAsFavorite(authToken, userId, new Callback<Model.GeneralResponse>() {
				@Override
				public void failure(RetrofitError error) {
					pInnerDialog.dismiss();
					if (error.getResponse() != null && error.getResponse().getStatus() == 403) {
						if (JalteRexApplication.getInstance().refreshToken())
							saveAsFavorite();
						else
							Toast.makeText(SearchUserViewActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(SearchUserViewActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
				}

				@Override
				public void success(Model.GeneralResponse details, Response response) {
					pInnerDialog.dismiss();
					if (details.ErrorOccurred)
						showError(details.ErrorMessage);
					else {
						// Hidden after success so this screen cannot submit the same user twice.
						findViewById(R.id.btnFavorite).setVisibility(View.GONE);
						// A public user is added at once. For a private one the server only sends a
						// request.
						boolean requestSent = !userInfo.IsPublicAccount;
						String message = getString(requestSent ? R.string.favoriteRequestSubmitted : R.string.addToFavoriteMessage);
						AlertDialog.Builder customBuilder = new AlertDialog.Builder(SearchUserViewActivity.this);
						customBuilder.setTitle(getString(R.string.success)).setMessage(message).setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						AlertDialog dial = customBuilder.create();
						// Not cancelable, so only the OK button closes it.
						dial.setCancelable(false);
						dial.show();
					}
				}
			});
		}
	}

	/**
	 * Shows the server's message in a dialog that only its OK button closes.
	 */
	private void showError(String errorMessage) {
		AlertDialog.Builder customBuilder = new AlertDialog.Builder(this);
		customBuilder.setTitle(getString(R.string.Error)).setMessage(errorMessage).setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog dial = customBuilder.create();
		dial.setCancelable(false);
		dial.show();
	}
}
