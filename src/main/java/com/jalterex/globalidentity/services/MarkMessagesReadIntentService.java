/*
 * Marks the messages from one sender as read on the server in the background and reports the
 * outcome as a local broadcast with action "MarkMessagesRead". onHandleIntent reads the FromUserId
 * extra and goes on only for a positive id. markMessagesRead checks the network, reads the auth
 * token from the settings store and starts the call. On success it forwards the server's
 * ErrorOccurred and ErrorMessage. On a 403 it asks the application to refresh the token and, if
 * that works, runs the whole method again. Every other outcome broadcasts the connectionError
 * string with ErrorOccurred set to true.
 */
package com.jalterex.globalidentity.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.jalterex.globalidentity.JalteRexApplication;
import com.jalterex.globalidentity.R;
import com.jalterex.globalidentity.util.Model;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

//Mark Messages read service
public class MarkMessagesReadIntentService extends IntentService {
	private static final String TAG = "MarkMessagesReadIntentService";
	JalteRexApplication app = JalteRexApplication.getInstance();
	public MarkMessagesReadIntentService() {
	      super("MarkMessagesReadIntentService");
	}
	 

	 @Override
	protected void onHandleIntent(Intent intent) {
		try {
			
			// Zero is the default, so an intent without FromUserId, or with a non-positive one,
			// does nothing.
			int fromUserId=0;
		
			Bundle extras = intent.getExtras();
			
			if(extras!=null){
	        		        
	            if (extras.containsKey("FromUserId")) {
	            	fromUserId = extras.getInt("FromUserId");
			    }
			        
			}
			if (fromUserId>0 ) {
	        	 
	            markMessagesRead(fromUserId);
				 
			}
		} catch (Exception e) {
		     // An exception thrown while reading extras or starting the call is only logged; no
		     // broadcast is sent for it.
		     Log.d(TAG, "Failed to complete token refresh", e);
		}
	    
	 }
	 
	 private void markMessagesRead(final int fromUserId){
		 
		 // Without a network only a toast appears. Nothing is broadcast, so a listener waiting for
		 // "MarkMessagesRead" gets no reply in this case.
		 if(!JalteRexApplication.getInstance().isNetworkAvailable()){
				Toast.makeText(MarkMessagesReadIntentService.this,getString(R.string.noInternet), Toast.LENGTH_LONG).show();
			}
			else{
			
				String authToken = app.getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString() );
				// A single intent is built per attempt, and exactly one branch of the callback
				// fills and sends it.
				final Intent markMessagesReadComplete = new Intent("MarkMessagesRead");

				JalteRexApplication.getInstance().getClient().MarkMessagesRead(authToken,String.valueOf(fromUserId), new Callback<Model.GeneralResponse>() {
					
					@Override
					public void success(Model.GeneralResponse details, Response arg1) {
						
						markMessagesReadComplete.putExtra("ErrorOccurred", details.ErrorOccurred);
						markMessagesReadComplete.putExtra("ErrorMessage", details.ErrorMessage);
						
						LocalBroadcastManager.getInstance(app).sendBroadcast(markMessagesReadComplete);
					}

					@Override
					public void failure(RetrofitError error) {
													
						
						// A 403 leads to a token refresh. A successful refresh repeats the method,
						// which reads the auth token from the settings store again and sends a
						// fresh request.
						if(error.getResponse()!=null && error.getResponse().getStatus()==403){
							  
						  if(JalteRexApplication.getInstance().refreshToken()){
							  markMessagesRead(fromUserId);
						  }
						  else{
							  
							  markMessagesReadComplete.putExtra("ErrorOccurred", true);
							  markMessagesReadComplete.putExtra("ErrorMessage",getString(R.string.connectionError));
								
							  LocalBroadcastManager.getInstance(app).sendBroadcast(markMessagesReadComplete);
						  }
						  
						}else{						
							// Failures without a response, such as network errors, end up here
							// along with non-403 statuses.
							markMessagesReadComplete.putExtra("ErrorOccurred", true);
							markMessagesReadComplete.putExtra("ErrorMessage",getString(R.string.connectionError));
							LocalBroadcastManager.getInstance(app).sendBroadcast(markMessagesReadComplete);
						
						}
						
					}
				});
				
			}
		 
	 }
}
