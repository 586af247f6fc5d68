package com.jalterex.globalidentity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.google.android.gms.iid.InstanceID;
import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.MyConstants;

import java.io.IOException;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The home screen after log-in: a drawer with the own profile, favorites, messages,
 * notifications, settings and log out, each shown in content_frame, and the search,
 * notifications and discover actions. Registers the device for push messages once.
 */
public class HomeActivity extends FragmentActivity implements SettingsFragment.OnSettingsSavedListener {

	static final int PROFILE = 0, FAVORITES = 1, MESSAGES = 2, NOTIFICATIONS = 3, SETTINGS = 4, LOGOUT = 5;

	JalteRexApplication app;
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	String[] menuTitles;
	int[] menuIcons = { R.drawable.ic_action_person, R.drawable.ic_action_important, R.drawable.messages_light,
			R.drawable.ic_action_about, R.drawable.ic_action_settings, R.drawable.ic_action_not_secure };
	SimpleCursorAdapter suggestionsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		app = JalteRexApplication.getInstance();

		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.menu_ico);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da4336")));

		menuTitles = new String[] { getString(R.string.userProfile), getString(R.string.favorites),
				getString(R.string.messages), getString(R.string.notifications), getString(R.string.settings),
				getString(R.string.logout) };
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.right_drawer);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.menu_item, R.id.title, menuTitles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((ImageView) row.findViewById(R.id.icon)).setImageResource(menuIcons[position]);
				return row;
			}
		});
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDrawerLayout.closeDrawer(mDrawerList);
				if (position == LOGOUT) {
					confirmLogout();
				} else {
					displayView(position, null);
				}
			}
		});

		// A status-bar notification opens the list it is about: type 1 the notifications, type 2
		// the conversations, which then open the chat with FromUserId.
		Intent intent = getIntent();
		Bundle args = new Bundle();
		if (intent.getBooleanExtra(MyConstants.IsFromNotification, false)
				&& intent.getIntExtra(MyConstants.NotificationType, 0) == MyConstants.AdminNotificationType) {
			displayView(NOTIFICATIONS, null);
		} else if (intent.getBooleanExtra(MyConstants.IsFromNotification, false)
				&& intent.getIntExtra(MyConstants.NotificationType, 0) == MyConstants.ChatNotificationType) {
			args.putInt(MyConstants.FromUserId, Integer.valueOf(intent.getStringExtra(MyConstants.FromUserId)));
			displayView(MESSAGES, args);
		} else {
			// The user is already in app.getCurrentUserInfo after log-in or sign-up.
			args.putBoolean(MyConstants.HasUserInfo, intent.getBooleanExtra(MyConstants.HasUserInfo, false));
			displayView(PROFILE, args);
		}

		SharedPreferences prefs = getSharedPreferences("UserDetails", MODE_PRIVATE);
		if (TextUtils.isEmpty(prefs.getString("regId", ""))) {
			registerDeviceInBackground();
		}
	}

	/**
	 * Shows the drawer entry at position in content_frame. The fragments that push messages
	 * reload register themselves again when their view is created.
	 */
	private void displayView(int position, Bundle args) {
		Fragment fragment;
		switch (position) {
		case FAVORITES:
			fragment = new FavoritesFragment();
			break;
		case MESSAGES:
			fragment = new MessagesListFragment();
			break;
		case NOTIFICATIONS:
			fragment = new NotificationsFragment();
			break;
		case SETTINGS:
			fragment = new SettingsFragment();
			break;
		default:
			fragment = new UserViewFragment();
			break;
		}
		fragment.setArguments(args);
		app.setUserViewFragment(null);
		app.setMessagesListFragment(null);
		app.setNotificationsFragment(null);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		mDrawerList.setItemChecked(position, true);
		setTitle(menuTitles[position]);
	}

	@Override
	public void onSettingsSaved() {
		displayView(PROFILE, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		suggestionsAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
				new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1 }, new int[] { android.R.id.text1 }, 0);
		searchView.setSuggestionsAdapter(suggestionsAdapter);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting searches with wildcards.
				Intent intent = new Intent(HomeActivity.this, SearchResultsActivity.class);
				intent.setAction(Intent.ACTION_SEARCH);
				intent.putExtra(SearchManager.QUERY, query);
				startActivity(intent);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				if (newText.length() > 2) {
					loadSuggestions(newText);
				}
				return false;
			}
		});
		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				// A picked suggestion is searched exactly.
				Cursor cursor = (Cursor) suggestionsAdapter.getItem(position);
				Intent intent = new Intent(HomeActivity.this, SearchResultsActivity.class);
				intent.putExtra("query", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
				startActivity(intent);
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	private void loadSuggestions(final String text) {
		if (!app.isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
			return;
		}
		String authToken = app.getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
		app.getClient().SearchAutoComplete(authToken, text, new Callback<List<String>>() {
			@Override
			public void failure(RetrofitError error) {
				if (error.getResponse() != null && error.getResponse().getStatus() == 403) {
					if (app.refreshToken()) {
						loadSuggestions(text);
					} else {
						Toast.makeText(HomeActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(HomeActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void success(List<String> names, Response response) {
				MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1 });
				for (int i = 0; i < names.size(); i++) {
					cursor.addRow(new Object[] { i, names.get(i) });
				}
				suggestionsAdapter.changeCursor(cursor);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
				mDrawerLayout.closeDrawer(mDrawerList);
			} else {
				mDrawerLayout.openDrawer(mDrawerList);
			}
			return true;
		case R.id.action_notification:
			displayView(NOTIFICATIONS, null);
			return true;
		case R.id.action_discover:
			startActivity(new Intent(this, DiscoverUsersActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void confirmLogout() {
		AlertDialog.Builder customBuilder = new AlertDialog.Builder(this);
		customBuilder.setMessage(getString(R.string.ConfirmLogout))
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						logout();
					}
				});
		AlertDialog dial = customBuilder.create();
		dial.setCancelable(false);
		dial.show();
	}

	/**
	 * Logout3 with the stored device token, so the server stops pushing to this device; then the
	 * local user is forgotten and the welcome screen starts a fresh task.
	 */
	private void logout() {
		if (!app.isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
			return;
		}
		final CustomProgressBar pInnerDialog = app.getPDialog(this);
		pInnerDialog.show();
		String authToken = app.getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
		Model.LogoutRequest req = new Model.LogoutRequest();
		req.DeviceToken = getSharedPreferences("UserDetails", MODE_PRIVATE).getString("regId", "");
		req.DeviceTypeId = MyConstants.DeviceTypeId;
		app.getClient().Logout(authToken, req, new Callback<Model.GeneralResponse>() {
			@Override
			public void failure(RetrofitError error) {
				pInnerDialog.dismiss();
				if (error.getResponse() != null && error.getResponse().getStatus() == 403) {
					if (app.refreshToken()) {
						logout();
					} else {
						Toast.makeText(HomeActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(HomeActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void success(Model.GeneralResponse details, Response response) {
				pInnerDialog.dismiss();
				if (details.ErrorOccurred) {
					AlertDialog.Builder customBuilder = new AlertDialog.Builder(HomeActivity.this);
					customBuilder.setTitle(getString(R.string.Error)).setMessage(details.ErrorMessage)
							.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					AlertDialog dial = customBuilder.create();
					dial.setCancelable(false);
					dial.show();
				} else {
					app.signOut();
					Intent intent = new Intent(HomeActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	/**
	 * Gets this install's token from InstanceID, registers it for the logged-in user with
	 * RegisterDevice and, when the server took it, stores it as regId.
	 */
	private void registerDeviceInBackground() {
		final String userId = app.getDbHelper().getSettingValueForkey(Model.SettingKeys.userId.toString());
		new AsyncTask<Void, Void, Model.GeneralResponse>() {
			String token;

			@Override
			protected Model.GeneralResponse doInBackground(Void... params) {
				Model.GeneralResponse resp = new Model.GeneralResponse();
				try {
					token = InstanceID.getInstance(HomeActivity.this).getToken(getString(R.string.gcmSenderId), "GCM", null);
					Model.RegisterDeviceRequest req = new Model.RegisterDeviceRequest();
					req.UserId = Integer.valueOf(userId);
					req.DeviceToken = token;
					req.DeviceTypeId = MyConstants.DeviceTypeId;
					resp = app.getClient().RegisterDeviceSynchronous(req);
				} catch (IOException | RetrofitError e) {
					resp.ErrorOccurred = true;
					resp.ErrorMessage = e.getMessage();
				}
				return resp;
			}

			@Override
			protected void onPostExecute(Model.GeneralResponse resp) {
				if (!TextUtils.isEmpty(token) && !resp.ErrorOccurred) {
					getSharedPreferences("UserDetails", MODE_PRIVATE).edit().putString("regId", token).commit();
				}
			}
		}.execute();
	}
}
