/*
 * Shows the user's favorite users in a list fetched from the server, opens a user's detail screen
 * on tap and removes a favorite after a confirm dialog on long press. LoadFavoriteUsers and
 * removeFavoriteUser follow one pattern: check the network, show a progress dialog, read the auth
 * token from the local database, call the client, dismiss the dialog in both callbacks, and on an
 * HTTP 403 refresh the token and call themselves again. A successful removal reloads the whole
 * list, so the users field and the list's adapter are replaced together.
 */
package com.jalterex.globalidentity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class FavoritesFragment extends Fragment{

	/**
	 * Set in onAttach and used as the context for toasts, dialogs, the adapter and intents,
	 * including inside the network callbacks.
	 */
	Activity mActivity;
	JalteRexApplication app;
	
	ListView usersList;	
	
	/**
	 * Last list received from the server; the click handlers index it by row position, so it must
	 * be the same list the adapter was built from.
	 */
	List<Model.User> users;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View root_view = inflater.inflate(R.layout.fragment_favorites,container, false);
		
		app = JalteRexApplication.getInstance();
		
		usersList = (ListView) root_view.findViewById(R.id.lstFavorites);
		
		// Runs each time the view is created, so coming back to this fragment after its view was
		// destroyed sends a new request.
		LoadFavoriteUsers();
		
		return root_view;
	}
	
	private void LoadFavoriteUsers(){
		
		// With no network only a toast is shown, and the list keeps whatever adapter it already
		// had, possibly none.
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) 
		{
			Toast.makeText(mActivity, getString(R.string.noInternet),
					Toast.LENGTH_LONG).show();
		}
		else
		{
			final CustomProgressBar pInnerDialog = JalteRexApplication.getInstance().getPDialog(mActivity);
			pInnerDialog.show();
			
			//  Get the auth token from our local DB
			String authToken = JalteRexApplication.getInstance().getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
			
			JalteRexApplication.getInstance().getClient().GetMyFavorites(authToken, new Callback<Model.GetMyFavoritesResponse>(){
				@Override
				public void failure(RetrofitError error){
					// Dismissed before any retry, because the retried call shows its own progress
					// dialog.
					pInnerDialog.dismiss();
					
					if(error.getResponse() != null && error.getResponse().getStatus() == 403){
						// A 403 is handled as an expired token: the boolean from refreshToken
						// decides between repeating the whole load, which reads the token from the
						// database again, and showing a connection error.
						if(JalteRexApplication.getInstance().refreshToken()){
							LoadFavoriteUsers();
						}
						else{
							Toast.makeText(mActivity,mActivity.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
						}
					}
					else{
					
						Toast.makeText(mActivity,mActivity.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}
				}
				
				@Override
				public void success(Model.GetMyFavoritesResponse details, Response response){					
					pInnerDialog.dismiss();
					
					// A null Users list leaves the previous adapter and items in place; an empty
					// list gives an empty adapter.
					if(details.Users != null){
						
						users = details.Users;
						
						SearchUsersAdapter adapter = new SearchUsersAdapter(mActivity, details.Users);
			            usersList.setAdapter(adapter);
			            
			            adapter.notifyDataSetChanged();
			            usersList.invalidateViews();
			            
			            // Listeners are set again on every successful load, replacing the previous
			            // ones, and they read the users field rather than the adapter.
			            usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
								Model.User user = users.get(position);
								if(user != null){
									Intent intent = new Intent(mActivity, SearchUserViewActivity.class);
									intent.putExtra("UserId",user.UserId);
									FavoritesFragment.this.startActivity(intent);
								
								}												
							}
			             });
			            
			            usersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			                @Override
			                public boolean onItemLongClick(AdapterView<?> parent, View view,
			                		int position, long id) {
			                    // Returning true marks the long press as handled; a null entry
			                    // returns false and shows no dialog.
			                    Model.User user = users.get(position);
			                    if(user != null){
			                    	AlertDialog.Builder customBuilder = new AlertDialog.Builder(mActivity);
			               		 	customBuilder.setMessage(getString(R.string.ConfirmRemoveFavorite)).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
			  						{public void onClick(DialogInterface dialog, int id) 
			  							{dialog.dismiss();}});
			               		 	
			               		 	// Only OK starts the removal; cancel just closes the dialog,
			               		 	// and setCancelable(false) below stops back or outside taps
			               		 	// from closing it.
			               		 	customBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
			  						{public void onClick(DialogInterface dialog, int id) 
			  							{                 			
			  								dialog.dismiss();	            			
			                        																							
			                         	   //  Remove the selected user from the favorites
			                         	   removeFavoriteUser(user.UserId);
			                         	   
			  						}});
			               		 	
			               		 	AlertDialog dial1 = customBuilder.create();
			                		dial1.setCancelable(false);
			               		 	dial1.show();
			               		 	return true;
			                    }
			                    return false;
			                }
			            }); 
					}
				}
			});
		}
	}
	
	/**
	 * Same network check, progress dialog, token lookup and 403 refresh-and-retry as
	 * LoadFavoriteUsers, here for one user id.
	 */
	private void removeFavoriteUser(int userId){
		
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) 
		{
			Toast.makeText(mActivity, getString(R.string.noInternet),
					Toast.LENGTH_LONG).show();
		}
		else
		{
			final CustomProgressBar pInnerDialog = app.getPDialog(mActivity);
			pInnerDialog.show();
		
			//  Get the auth token from our local DB
			String authToken = app.getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
		
			app.getClient().DeleteFavorite(authToken, userId, new Callback<Model.GeneralResponse>(){
				@Override
				public void failure(RetrofitError error){
					pInnerDialog.dismiss();
					
					if(error.getResponse() != null && error.getResponse().getStatus() == 403){
						if(app.refreshToken()){
							removeFavoriteUser(userId);
						}
						else{
							Toast.makeText(mActivity,mActivity.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
						}
					}
					else{
					
						Toast.makeText(mActivity,mActivity.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}					
				}
			
				@Override
				public void success(Model.GeneralResponse details, Response response){					
					pInnerDialog.dismiss();
					
					AlertDialog.Builder customBuilder = new AlertDialog.Builder(mActivity);
					// A call can succeed at HTTP level yet carry ErrorOccurred; then the server's
					// message is shown and the list is left as it is.
					if(details.ErrorOccurred){
				   		 	
				   		 	customBuilder.setTitle(mActivity.getString(R.string.Error)).setMessage(details.ErrorMessage).setNegativeButton(mActivity.getString(R.string.OK), new DialogInterface.OnClickListener() 
							{public void onClick(DialogInterface dialog, int id) 
								{dialog.dismiss();}});
				   		 	
				   		 	AlertDialog dial = customBuilder.create();
				    		dial.setCancelable(false);
				   		 	dial.show();
					}else{
						// Reloads the whole list from the server instead of dropping the row
						// locally, so the view matches the server after each removal.
						LoadFavoriteUsers();						
					}	
				}
			});
		}	
	}

}
