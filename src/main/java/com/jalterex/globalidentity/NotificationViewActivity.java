/*
 * Shows one notification received as a serialized intent extra and lets the user act on it.
 * onCreate reads the notification, marks it read on the server and picks which controls to show by
 * notification type. loadNotificationData then fills in the sender, country and message views. A
 * favorite notification offers approve and reject through approveRejectRequest, and an admin
 * message may offer delete through deleteMessage. Each server call sends the stored auth token and
 * calls itself again when a 403 comes back and the token refresh succeeds. The two acting calls
 * set RESULT_OK and close the screen when the server reports no error.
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
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.MyConstants;
import com.jalterex.globalidentity.util.RoundedCornerNetworkImageView;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationViewActivity extends Activity implements android.view.View.OnClickListener {

	ImageView imgCountry;
	Button btnApprove;
	Button btnReject;
	Button btnDelete;
	LinearLayout layApproveButtons;
	LinearLayout layCountry;
	/**
	 * Set once in onCreate from the "Notification" extra and read by every later method, including
	 * the click handlers and the server callbacks.
	 */
	Model.Notification notification;
	/**
	 * Application singleton cached in onCreate; the mark-read callback uses it to reach the user
	 * view fragment.
	 */
	JalteRexApplication app;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow simply finishes, so the user goes back to whichever screen launched this
		// one rather than to a fixed parent.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform rejects the
		// request.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_notification_view);
		app = JalteRexApplication.getInstance();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da4336")));
		// getIdentifier returns 0 when the platform has no such id, and findViewById then yields
		// null, which the check below handles.
		int abTitleId = getResources().getIdentifier("action_bar_title", "id",  "android");
		View title = findViewById(abTitleId);
		// Tapping the action bar title closes the screen the same way the up arrow does.
		if (title != null) title.setOnClickListener(new View.OnClickListener() {
 
		    @Override
		    public void onClick(View v) {
		    	finish();
		    }
			});
		setTitle(getString(R.string.notification));
		layApproveButtons = (LinearLayout) findViewById(R.id.layApproveButtons);
		layCountry = (LinearLayout) findViewById(R.id.layCountry);
		btnApprove = (Button) findViewById(R.id.btnApprove);
		btnApprove.setOnClickListener(this);
		btnReject = (Button) findViewById(R.id.btnReject);
		btnReject.setOnClickListener(this);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		
		Bundle extras = getIntent().getExtras();
		// Both checks are needed: a launch with no extras, or extras without this key, leaves
		// notification null.
		if (extras != null && extras.containsKey("Notification")) {
			notification = (Model.Notification) extras.getSerializable("Notification");
		}
		// With no notification extra, nothing is marked read and no view is filled, so the layout
		// keeps its defaults.
		if (notification != null) {
			// The notification is marked read as soon as it is opened, before the user acts; the
			// screen is filled without waiting for that call.
			markNotificationAsRead();
			// For favorites the delete button keeps whatever visibility the layout gives it; only
			// the admin branch sets it.
			if (notification.NotificationTypeId == MyConstants.NotificationAddToFavorite) { // new favorite
				layApproveButtons.setVisibility(View.VISIBLE);
			} else { // admin message
				if (notification.IsAdminMessageForMe) {
					btnDelete.setVisibility(View.VISIBLE);
				} else {
					btnDelete.setVisibility(View.GONE);
				}
				// Admin messages have no sender country, so the country row is hidden along with
				// the approve and reject buttons.
				layApproveButtons.setVisibility(View.GONE);
				layCountry.setVisibility(View.GONE);
			}
			loadNotificationData();
		}
	}

	private void markNotificationAsRead() {
		// Without a network the notification simply stays unread on the server; no retry is
		// scheduled.
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		} else {
			String authToken = JalteRexApplication.getInstance().getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
			JalteRexApplication.getInstance().getClient().MarkNotificationRead(authToken, notification.Id, new Callback<Model.GeneralResponse>() {
				@Override
				public void failure(RetrofitError error) {
					// Failures other than a 403, including ones with no HTTP response, are dropped
					// without telling the user.
					if (error.getResponse() != null) {
						if (error.getResponse().getStatus() == 403) {
							// After a successful refresh the whole method runs again with the new
							// token; if the refresh fails, nothing more happens.
							if (JalteRexApplication.getInstance().refreshToken()) {
								markNotificationAsRead();
							}
						}
					}
				}

				@Override
				public void success(Model.GeneralResponse details, Response arg1) {
					// The user view fragment is only reloaded when one is registered with the
					// application object.
					if (app.getUserViewFragment() !=null)
						app.getUserViewFragment().loadUserInfoFromServer(false);
				}
			});
		}
	}

	private void loadNotificationData() {
		// Loading image
		RoundedCornerNetworkImageView thumbNail = (RoundedCornerNetworkImageView) findViewById(R.id.imgUser);
		ImageLoader imageLoader = JalteRexApplication.getInstance().getImageLoader();
		// A null or empty URL shows the bundled placeholder avatar instead of a network image.
		if (notification.FromUserProfileImageUrl != null && notification.FromUserProfileImageUrl.length() > 0) {
			if (imageLoader == null) {
				imageLoader = JalteRexApplication.getInstance().getImageLoader();
			}
			thumbNail.setImageUrl(notification.FromUserProfileImageUrl, imageLoader);
		} else {
			thumbNail.setImageResource(R.drawable.avatar_placeholder);
		}
		// The avatar is clickable for every notification type, but onClick only opens a profile
		// for favorites.
		thumbNail.setOnClickListener(this);
		ImageView imgVerified = (ImageView) findViewById(R.id.imgVerified);
		if (notification.NotificationTypeId == MyConstants.NotificationAddToFavorite) { // new favorite
			((TextView) findViewById(R.id.txtName)).setText(notification.FromUserName);
			((TextView) findViewById(R.id.txtCode)).setText(notification.FromUserCode);
			// The flag view is looked up only in this branch, so loadCountryImage must run after
			// this assignment.
			imgCountry = (ImageView) findViewById(R.id.imgCountry);
			if (notification.IsUserVerified) {
				imgVerified.setVisibility(View.VISIBLE);
			} else {
				imgVerified.setVisibility(View.GONE);
			}
			// Loading country image and name
			if (notification.CountryCode != null && notification.CountryCode.length() == 2) {
				loadCountryImage(notification.CountryCode);
				((TextView) findViewById(R.id.txtCountry)).setText(getCountryNameForCode(notification.CountryCode));
			} else {
				imgCountry.setVisibility(View.GONE);
				((TextView) findViewById(R.id.txtCountry)).setText("");
			}
		} else { // admin message
			((TextView) findViewById(R.id.txtMessage)).setText(notification.NotificationText);
			// The verified badge applies only to user senders, so admin messages always hide it.
			imgVerified.setVisibility(View.GONE);
			if (notification.IsAdminMessageForMe) {
				((TextView) findViewById(R.id.txtCode)).setText(getString(R.string.toMe));
			} else {
				((TextView) findViewById(R.id.txtCode)).setText(getString(R.string.toAll));
			}
			((TextView) findViewById(R.id.txtName)).setText(getString(R.string.adminRequestName));
		}
	}

	/**
	 * Reads the country name from the local database through the application's database helper.
	 */
	private String getCountryNameForCode(String countryCode) {
		return JalteRexApplication.getInstance().getDbHelper().getCountryNameForCode(countryCode);
	}

	private void loadCountryImage(String countryCode) {

		// The code is lowercased to match a drawable name, so "DE" looks up drawable "de";
		// Locale.US keeps the result the same under locales with special case rules, such as
		// Turkish.
		int resID = getResources().getIdentifier(countryCode.toLowerCase(Locale.US), "drawable", getPackageName());
		// getIdentifier returns 0 when no drawable has that name, in which case the flag keeps its
		// layout image.
		if (resID > 0) {
			imgCountry.setImageResource(resID);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnReject) {
			approveRejectRequest(false);
		} else if (v.getId() == R.id.btnApprove) {
			approveRejectRequest(true);
		} else if (v.getId() == R.id.btnDelete) {
			deleteMessage();
		} else if (v.getId() == R.id.imgUser) {
			// Only favorite notifications carry a sender whose profile can be opened; the sender
			// id goes under the "UserId" extra.
			if (notification.NotificationTypeId == MyConstants.NotificationAddToFavorite) {
				Intent intent = new Intent(NotificationViewActivity.this, SearchUserViewActivity.class);
				intent.putExtra("UserId", notification.FromUserId);
				startActivity(intent);
			}
		}
	}

	/**
	 * Asks the server to delete this notification, then closes the screen with RESULT_OK on
	 * success or shows the server's error and stays open.
	 */
	private void deleteMessage() {
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		} else {
			// A new progress dialog is made for each call, and both callbacks dismiss it first, so
			// a retry shows a fresh one.
			final CustomProgressBar pInnerDialog = JalteRexApplication.getInstance().getPDialog(this);
			pInnerDialog.show();
			String authToken = JalteRexApplication.getInstance().getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
			JalteRexApplication.getInstance().getClient().MarkNotificationDeleted(authToken, notification.Id, new Callback<Model.GeneralResponse>() {
				@Override
				public void failure(RetrofitError error) {
					pInnerDialog.dismiss();
					if (error.getResponse() != null) {
						if (error.getResponse().getStatus() == 403) {
							// On a 403 with a successful token refresh the delete runs again; if
							// the refresh fails the user sees the connection error.
							if (JalteRexApplication.getInstance().refreshToken()) {
								deleteMessage();
							} else {
								Toast.makeText(NotificationViewActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(NotificationViewActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(NotificationViewActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void success(Model.GeneralResponse details, Response arg1) {
					pInnerDialog.dismiss();
					AlertDialog.Builder customBuilder = new AlertDialog.Builder(NotificationViewActivity.this);
					// A server-side error arrives as a successful HTTP response with ErrorOccurred
					// set; its message is shown and the screen stays open so the user can try
					// again.
					if (details.ErrorOccurred) {
						customBuilder.setTitle(getString(R.string.Error)).setMessage(details.ErrorMessage).setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						AlertDialog dial = customBuilder.create();
						// The dialog cannot be dismissed by the back key, so the user must press
						// OK to close it.
						dial.setCancelable(false);
						dial.show();
					} else {
						Intent it = new Intent();
						// RESULT_OK goes back to the caller, which started this screen for a
						// result, so it knows the notification was handled.
						setResult(RESULT_OK, it);
						finish();
					}
				}
			});
		}
	}

	/**
	 * Sends the approve or reject choice for this favorite request, passing both the sender id and
	 * the notification id, and closes with RESULT_OK when the server reports no error.
	 */
	private void approveRejectRequest(final boolean isApprove) {
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		} else {
			final CustomProgressBar pInnerDialog = JalteRexApplication.getInstance().getPDialog(this);
			pInnerDialog.show();
			String authToken = JalteRexApplication.getInstance().getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
			JalteRexApplication.getInstance().getClient().AcceptRejectFavorite(authToken, notification.FromUserId, isApprove, notification.Id, new Callback<Model.GeneralResponse>() {
				@Override
				public void failure(RetrofitError error) {
					pInnerDialog.dismiss();
					if (error.getResponse() != null) {
						if (error.getResponse().getStatus() == 403) {
							if (JalteRexApplication.getInstance().refreshToken()) {
								// isApprove is final so the callback can pass the same choice into
								// the retry.
								approveRejectRequest(isApprove);
							} else {
								Toast.makeText(NotificationViewActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(NotificationViewActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(NotificationViewActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void success(Model.GeneralResponse details, Response arg1) {
					pInnerDialog.dismiss();
					AlertDialog.Builder customBuilder = new AlertDialog.Builder(NotificationViewActivity.this);
					if (details.ErrorOccurred) {
						customBuilder.setTitle(getString(R.string.Error)).setMessage(details.ErrorMessage).setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						AlertDialog dial = customBuilder.create();
						dial.setCancelable(false);
						dial.show();
					} else {
						Intent it = new Intent();
						setResult(RESULT_OK, it);
						finish();
					}
				}
			});
		}
	}

}
