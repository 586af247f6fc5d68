/*
 * Runs a user search and lists the matching users, opening a profile screen for the one tapped. A
 * query arrives either from the platform search widget as ACTION_SEARCH, which is sent as a
 * wildcard search, or as a plain "query" extra, which is not. handleIntent chooses between the two
 * on the first launch and on any later intent. searchAndLoadUsers sends the query with the stored
 * auth token and fills the list or shows the no-results label, and on a 403 it refreshes the token
 * and runs the same search again.
 */
package com.jalterex.globalidentity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterex.globalidentity.adapter.SearchUsersAdapter;
import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.Model;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchResultsActivity extends Activity {

	ListView usersList;
	/**
	 * Holds the latest non-empty result so the click handler can map a list position back to a
	 * user.
	 */
	List<Model.User> users;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_results);
		usersList = (ListView) findViewById(R.id.lstResults);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da4336")));
		setTitle(getString(R.string.search_results));
		// getIdentifier returns 0 when the platform has no such id, and findViewById then yields
		// null, which the check below handles.
		int abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		View title = findViewById(abTitleId);
		if (title != null) title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The launching intent is handled here; later intents come through onNewIntent.
		handleIntent(getIntent());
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

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes getIntent return the newest intent rather than the one that first
		// started the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Starts empty, so an intent with neither a search action nor a "query" extra falls into
		// the too-short message.
		String query = "";
		boolean isWildcardSearch = false;
		// Queries from the search widget are sent with the wildcard flag set to true.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			isWildcardSearch = true;
		} else if (intent.getExtras() != null && intent.getExtras().containsKey("query")) {
			// An explicit "query" extra is sent with the wildcard flag left false.
			query = intent.getStringExtra("query");
		}
		// At least three characters are required: "ab" shows the length message, while "abc"
		// starts a search.
		if (query.length() > 2) {
			searchAndLoadUsers(query, isWildcardSearch);
		} else {
			Toast.makeText(SearchResultsActivity.this, getString(R.string.searchLengthMustBe3), Toast.LENGTH_LONG).show();
		}
	}

	private void searchAndLoadUsers(final String query, final boolean isWildcardSearch) {
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		} else {
			// The dialog is dismissed first in both callbacks, so a retry shows a fresh one.
			final CustomProgressBar pInnerDialog = JalteRexApplication.getInstance().getPDialog(this);
			pInnerDialog.show();
			String authToken = JalteRexApplication.getInstance().getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
			JalteRexApplication.getInstance().getClient().SearchUsers(authToken, query, isWildcardSearch, new Callback<Model.SearchUsersResponse>() {
				@Override
				public void failure(RetrofitError error) {
					pInnerDialog.dismiss();
					if (error.getResponse() != null) {
						if (error.getResponse().getStatus() == 403) {
							if (JalteRexApplication.getInstance().refreshToken()) {
								// The same query and wildcard flag are sent again after a
								// successful token refresh.
								searchAndLoadUsers(query, isWildcardSearch);
							} else {
								Toast.makeText(SearchResultsActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(SearchResultsActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(SearchResultsActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void success(Model.SearchUsersResponse details, Response arg1) {
					pInnerDialog.dismiss();
					// An empty result empties the list and shows the no-results label.
					if (details.Users.size() > 0) {
						((TextView)findViewById(R.id.txtNoResults)).setVisibility(View.GONE);
						// Keep the list for item clicks
						users = details.Users;
						// A new adapter replaces the previous one, so each search shows only its
						// own results.
						SearchUsersAdapter adapter = new SearchUsersAdapter(SearchResultsActivity.this, details.Users);
						usersList.setAdapter(adapter);
						usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// Reads the field set by the latest search, which matches the
								// current adapter.
								Model.User user = users.get(position);
								if (user != null) {
									Intent intent = new Intent(SearchResultsActivity.this, SearchUserViewActivity.class);
									intent.putExtra("UserId", user.UserId);
									startActivity(intent);
								}
							}
						});
					}
					else {
						// Clearing the adapter removes rows left from an earlier search.
						usersList.setAdapter(null);
						((TextView)findViewById(R.id.txtNoResults)).setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
}
