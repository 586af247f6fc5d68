/*
 * Shows the users who have marked the signed-in user as a favorite, and lets the user open a
 * profile or remove someone from that list. onCreate styles the action bar, binds the ListView and
 * calls LoadWFMUsers. LoadWFMUsers fetches the users with the stored auth token through the app's
 * Retrofit client, then installs a SearchUsersAdapter with tap and long-press listeners. A
 * confirmed long-press leads to removeWFMUser; on success it reloads the list through LoadWFMUsers
 * and, if the app holds a user view fragment, reloads that fragment. Both network calls follow the
 * same steps: check connectivity, show a progress dialog, dismiss it in either callback, and on a
 * 403 refresh the token and repeat the call.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalterex.globalidentity.adapter.SearchUsersAdapter;
import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.Model;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WhoFavoritedMeActivity extends Activity  {

	/**
	 * Filled on each successful load, which replaces its adapter and both listeners every time.
	 */
	ListView usersList;
	JalteRexApplication app;
	/**
	 * The last list the server returned; the click listeners index into it by row position, so it
	 * is assigned before they are attached.
	 */
	List<Model.User> users;
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
	    boolean returnVal = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            returnVal = super.onOptionsItemSelected(item);
	    }
	    
	    return returnVal;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, because the framework throws if a window feature is
		// requested after the content is set.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_who_favorited_me);
		
		app = JalteRexApplication.getInstance();
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da4336")));
		// Finds the platform's own action bar title view by resource name, so that tapping the
		// title closes the screen like the up arrow; if the lookup fails, findViewById gives null
		// and no listener is set.
		int abTitleId= getResources().getIdentifier("action_bar_title", "id", "android");
    	View title = findViewById(abTitleId);
    	if (title != null) title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                   finish();
            }
     });
    	setTitle(getString(R.string.whoFavoritedMe));
    	usersList = (ListView)findViewById(R.id.lstFavorites);
		LoadWFMUsers();
	}
	
	private void LoadWFMUsers()
	{
		// With no network only a toast appears; nothing is fetched and the list keeps whatever it
		// showed before.
		if(!JalteRexApplication.getInstance().isNetworkAvailable())
		{
			Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		}
		else
		{
			final CustomProgressBar pInnerDialog = JalteRexApplication.getInstance().getPDialog(this);
	    	pInnerDialog.show();
			// The token is read from the local settings store on every call, so a token saved by
			// refreshToken is used on the retry.
			String authToken = JalteRexApplication.getInstance().getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
			JalteRexApplication.getInstance().getClient().GetWhoFavoritedMe(authToken, new Callback<Model.GetMyFavoritesResponse>(){

				@Override
				public void failure(RetrofitError error) {
					pInnerDialog.dismiss();
					// A 403 means the server rejected the token: refreshToken is asked for a new
					// one and the whole load runs again. A failed refresh, any other status, or an
					// error with no HTTP response at all ends in a connection error toast.
					if(error.getResponse() != null && error.getResponse().getStatus() == 403)
					{
						if(JalteRexApplication.getInstance().refreshToken())
							LoadWFMUsers();
						else
							Toast.makeText(WhoFavoritedMeActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(WhoFavoritedMeActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
						
				}

				@Override
				public void success(Model.GetMyFavoritesResponse details, Response response) {
					pInnerDialog.dismiss();
					// A null Users field leaves the list as it was, while an empty list replaces
					// it with an empty adapter.
					if(details.Users != null)
					{
						users = details.Users;
						SearchUsersAdapter adapter = new SearchUsersAdapter(WhoFavoritedMeActivity.this, details.Users);
						usersList.setAdapter(adapter);
				        adapter.notifyDataSetChanged();
				        usersList.invalidateViews();
						usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							 
				            @Override
				            public void onItemClick(AdapterView<?> parent, View view, int position,
				                    long id) {
				            	// The adapter was built from the same list, so the row index maps
				            	// straight to the tapped user; the profile screen gets that user's
				            	// id in the "UserId" extra.
				            	Model.User user = users.get(position);
				            	if(user != null)
				            	{
				            		Intent intent = new Intent(WhoFavoritedMeActivity.this, SearchUserViewActivity.class);
							    	intent.putExtra("UserId", user.UserId);
							    	startActivity(intent);
				            	}
				            }
				        });
						usersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							 
				            @Override
				            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				                    long id) {
				            	// Returns true only when the dialog is shown, which consumes the
				            	// long-press so the normal tap does not also open the profile.
				            	boolean result = false;
				            	final Model.User user = users.get(position);
				            	if(user != null)
				            	{
				            		AlertDialog.Builder customBuilder = new AlertDialog.Builder(WhoFavoritedMeActivity.this);
								      customBuilder
								        .setMessage(WhoFavoritedMeActivity.this.getString(R.string.ConfirmRemoveFavorite)).setNegativeButton(WhoFavoritedMeActivity.this.getString(R.string.cancel),new DialogInterface.OnClickListener() {
								           @Override
								           public void onClick(DialogInterface dialog, int id) {
								        	  dialog.dismiss();
								           }
								        });
								      customBuilder.setPositiveButton(WhoFavoritedMeActivity.this.getString(R.string.OK),new DialogInterface.OnClickListener() {
								           @Override
								           public void onClick(DialogInterface dialog, int id) {
								        	  dialog.dismiss();
								        	  // user is captured as final, so the id removed is
								        	  // the one that was long-pressed even if the list
								        	  // reloads while the dialog is open.
								        	  removeWFMUser(user.UserId);
								              
								           }
								        });
								      AlertDialog dial1 = customBuilder.create();
								      // Not cancelable: Back or a tap outside does nothing, so the
								      // user must pick Cancel or OK.
								      dial1.setCancelable(false);
								      dial1.show();
								      result = true;
				            	}
								return result;
				            }
				        });
					}
				}
			});
		}
	}
	
	/**
	 * Asks the server to drop userId from the who-favorited-me list, with the same connectivity
	 * check, progress dialog and 403 retry as LoadWFMUsers, but through the cached app field.
	 */
	private void removeWFMUser(final int userId)
	{
		if(!JalteRexApplication.getInstance().isNetworkAvailable())
		{
			Toast.makeText(this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		}
		else
		{
			
			final CustomProgressBar pInnerDialog = app.getPDialog(this);
	    	pInnerDialog.show();
			String authToken = app.getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
			app.getClient().DeleteWhoFavoritedMe(authToken,userId, new Callback<Model.GeneralResponse>(){

				@Override
				public void failure(RetrofitError error) {
					pInnerDialog.dismiss();
					
					// On a 403 the token is refreshed and the same userId is sent again; every
					// other failure shows the connection error toast.
					if(error.getResponse() != null && error.getResponse().getStatus() == 403)
					{
						if(app.refreshToken())
							removeWFMUser(userId);
						else
							Toast.makeText(WhoFavoritedMeActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(WhoFavoritedMeActivity.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
						
						
				}

				@Override
				public void success(Model.GeneralResponse details, Response response) {
					pInnerDialog.dismiss();
					AlertDialog.Builder customBuilder = new AlertDialog.Builder(WhoFavoritedMeActivity.this);
					// A call can succeed over HTTP yet report ErrorOccurred; the server's
					// ErrorMessage is then shown in a non-cancelable dialog and the list is not
					// reloaded.
					if(details.ErrorOccurred)
					{
						 customBuilder
					        .setTitle(WhoFavoritedMeActivity.this.getString(R.string.Error))
					        .setMessage(details.ErrorMessage).setNegativeButton(WhoFavoritedMeActivity.this.getString(R.string.OK),new DialogInterface.OnClickListener() {
					           @Override
					           public void onClick(DialogInterface dialog, int id) {
					        	  dialog.dismiss();
					           }
					        });
					      
					      AlertDialog dial = customBuilder.create();
					      dial.setCancelable(false);
					      dial.show();
					}
					else
					{
						// Fetching again instead of dropping the row locally keeps users, the
						// adapter and the listeners in step with the server's list.
						LoadWFMUsers(); // refresh the list
						
						// reload user's view fragment
						if(app.getUserViewFragment() != null)
							app.getUserViewFragment().loadUserInfoFromServer(false);
					}
				}
			});
		}
	}
}
