/*
 * Sends a chat message to one user in the background and reports the result as a local broadcast
 * with action "SendMessage". onHandleIntent requires both a non-empty Message extra and a positive
 * ToUserId. Only then does sendMessageToServer build the request with the auth token from the
 * settings store and send it through the application's client. A successful reply forwards the
 * server's error flag and message along with the original text. A 403 triggers a token refresh and
 * a full resend. Any other failure, or a refresh that does not work, broadcasts connectionError.
 * No network check is made before sending.
 */
package com.jalterex.globalidentity.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.jalterex.globalidentity.JalteRexApplication;
import com.jalterex.globalidentity.R;
import com.jalterex.globalidentity.util.Model;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

//Send Message Service
public class SendMessageIntentService extends IntentService {
	private static final String TAG = "SendMessageIntentService";
	JalteRexApplication app = JalteRexApplication.getInstance();
	public SendMessageIntentService() {
	      super("SendMessageIntentService");
	}
	 

	 @Override
	protected void onHandleIntent(Intent intent) {
		try {
			
			int toUserId=0;
			// msg stays null without the Message extra. TextUtils.isEmpty then treats null and ""
			// the same, so Message "" with ToUserId 5 sends nothing.
			String msg=null;
			
			Bundle extras = intent.getExtras();
			
			if(extras!=null){
				
				if (extras.containsKey("ToUserId")) {
	            	toUserId = extras.getInt("ToUserId");
			    }
				  
	            
				if (extras.containsKey("Message")) {
	            	msg = extras.getString("Message");
			    }
			        
			}
			if (!TextUtils.isEmpty(msg) && toUserId>0) {
	        	 
	            sendMessageToServer(msg,toUserId);
				 
			}
		} catch (Exception e) {
		     // Only exceptions raised while reading extras or starting the call are caught here,
		     // and they are just logged.
		     Log.d(TAG, "Failed to complete token refresh", e);
		}
	    
	 }
	 
	 private void sendMessageToServer(final String msg,final int toUserId){
		 
			String authToken = app.getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString() );
			Model.SendMessageRequest req = new Model.SendMessageRequest();
			req.Message = msg;
			req.ToUserId = toUserId;
			// One intent per attempt; every branch of the callback sends it once it is filled in.
			final Intent sendMessageComplete = new Intent("SendMessage");
			
			app.getClient().SendMessage(authToken, req, new Callback<Model.GeneralResponse>() {
				
				@Override
				public void success(Model.GeneralResponse details, Response arg1) {
									
					sendMessageComplete.putExtra("ErrorOccurred", details.ErrorOccurred);
					sendMessageComplete.putExtra("ErrorMessage", details.ErrorMessage);
					// The sent text is included only on the success path; failure broadcasts carry
					// just ErrorOccurred and ErrorMessage.
					sendMessageComplete.putExtra("Message", msg);					
					LocalBroadcastManager.getInstance(app).sendBroadcast(sendMessageComplete);
				}

				@Override
				public void failure(RetrofitError error) {
												
					
					// After a successful refresh the whole method runs again, rereading the auth
					// token from the settings store and rebuilding the request.
					if(error.getResponse()!=null && error.getResponse().getStatus()==403){
						  
					  if(app.refreshToken()){
						  sendMessageToServer(msg,toUserId);
					  }
					  else{
						  
						  sendMessageComplete.putExtra("ErrorOccurred", true);
						  sendMessageComplete.putExtra("ErrorMessage",getString(R.string.connectionError));
							
						  LocalBroadcastManager.getInstance(app).sendBroadcast(sendMessageComplete);
					  }
					  
					}else{
						
						// Non-403 statuses and failures with no response, such as network errors,
						// all report connectionError.
						sendMessageComplete.putExtra("ErrorOccurred", true);
						sendMessageComplete.putExtra("ErrorMessage",getString(R.string.connectionError));
						LocalBroadcastManager.getInstance(app).sendBroadcast(sendMessageComplete);
					
					}
					
				}
			});
				
			
		 
	 }
}
