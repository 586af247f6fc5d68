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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.jalterex.globalidentity.adapter.DiscoverAdapter;
import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.Model;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows other users page by page through DiscoverAdapter. Reaching the end of the grid loads the
 * next page; a tap opens that user's profile.
 */
public class DiscoverUsersActivity extends Activity {

	GridView usersGrid;
	List<Model.User> users = new ArrayList<Model.User>();
	DiscoverAdapter adapter;
	int key = 0, pageNo = 1, pageSize = 20;
	boolean hasMoreRecords = true, isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discover_users);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da4336")));
		setTitle(getString(R.string.title_activity_discover_users));
		int abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		View title = findViewById(abTitleId);
		if (title != null) title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		usersGrid = (GridView) findViewById(R.id.photoGrid);
		adapter = new DiscoverAdapter(this, users);
		usersGrid.setAdapter(adapter);
		usersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Model.User user = users.get(position);
				if (user != null) {
					Intent intent = new Intent(DiscoverUsersActivity.this, SearchUserViewActivity.class);
					intent.putExtra("UserId", user.UserId);
					startActivity(intent);
				}
			}
		});
		usersGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The last row is on screen: fetch the next page, if there is one.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && hasMoreRecords && !isLoading)
					loadUsers();
			}
		});
		loadUsers();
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

	private void loadUsers() {
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		} else {
			isLoading = true;
			final CustomProgressBar pInnerDialog = JalteRexApplication.getInstance().getPDialog(this);
			pInnerDialog.show();
			String authToken = JalteRexApplication.getInstance().getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
			JalteRexApplication.getInstance().getClient().DiscoverUsers(authToken, key, pageNo, pageSize, new Callback<Model.SearchUsersResponse>() {
				@Override
				public void failure(RetrofitError error) {
					pInnerDialog.dismiss();
					isLoading = false;
					if (error.getResponse() != null && error.getResponse().getStatus() == 403) {
						if (JalteRexApplication.getInstance().refreshToken())
							loadUsers();
						else
							Toast.makeText(DiscoverUsersActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(DiscoverUsersActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
				}

				@Override
				public void success(Model.SearchUsersResponse details, Response response) {
					pInnerDialog.dismiss();
					isLoading = false;
					if (details.ErrorOccurred) {
						hasMoreRecords = false;
						AlertDialog.Builder customBuilder = new AlertDialog.Builder(DiscoverUsersActivity.this);
						customBuilder.setTitle(getString(R.string.Error)).setMessage(details.ErrorMessage).setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						AlertDialog dial = customBuilder.create();
						dial.setCancelable(false);
						dial.show();
					} else if (details.Users != null) {
						// A short page is the last one.
						hasMoreRecords = details.Users.size() >= pageSize;
						pageNo += 1;
						users.addAll(details.Users);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
}
