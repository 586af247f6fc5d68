/*
 * Collects a title and a required comment and sends them to the server as feedback. A tap on the
 * save button validates the comment in onClick, then saveFeedbackToServer builds the request,
 * calls the client with the stored auth token and reports the outcome in a dialog; the screen
 * closes only through the success dialog's OK. The home button and the action bar title both
 * finish the activity without sending anything.
 */
package com.jalterex.globalidentity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.Model;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedbackActivity extends Activity implements View.OnClickListener {

	JalteRexApplication app;
	EditText txtTitle,txtComment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_feedback);
		
		//  Setup action bar for navigation
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#da4336")));
		setTitle(getString(R.string.contactUs));

		app = JalteRexApplication.getInstance();
		
		txtTitle = (EditText)findViewById(R.id.txtTitle);
		txtComment = (EditText)findViewById(R.id.txtComment);
		
		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);
		
		//  This is code to override the action bar title click handler so it behaves the same as the back button
		int abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		View title = findViewById(abTitleId);
		if (title != null) title.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		
		switch(item.getItemId())
		{
			case android.R.id.home:
				this.finish();
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
		}
		
		return retValue;		
	}

	@Override
	public void onClick(View v) {		
		if(v.getId() == R.id.btnSave){			
				// Only the comment is checked, and only for zero length: an empty title, or a
				// comment made of spaces, is still sent.
				if(txtComment.getText().toString().length() == 0){
					AlertDialog.Builder customBuilder = new AlertDialog.Builder(this);
					customBuilder.setTitle(getString(R.string.Error)).setMessage(getString(R.string.commentIsMandatory)).setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
					{public void onClick(DialogInterface dialog, int id) 
						{dialog.dismiss();}});
					
					AlertDialog dial = customBuilder.create();
		    		dial.setCancelable(false);
					dial.show();	
				}else{
					//  Save change to the server
					saveFeedbackToServer();
				}
		}
	}
	
	private void saveFeedbackToServer(){
		// Check for network connection
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this,getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		} else {
			final CustomProgressBar pInnerDialog = app.getPDialog(this);
			pInnerDialog.show();
			
			// The fields are read when the request is built, so a retry after a 403 sends the text
			// as it stands at that moment.
			String authToken = app.getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
			Model.SaveFeedbackRequest request = new Model.SaveFeedbackRequest();
			request.FeedbackText = txtComment.getText().toString();
			request.Title = txtTitle.getText().toString();
			app.getClient().SaveFeedback(authToken, request, new Callback<Model.GeneralResponse>() {
			@Override
			public void failure(RetrofitError error) {
					pInnerDialog.dismiss();
					
					// On a 403 the token is refreshed and the whole send repeats, including a new
					// progress dialog; a failed refresh or any other error gives a
					// connection-error toast and leaves the entered text in place.
					if(error.getResponse() != null && error.getResponse().getStatus() == 403){
						if(app.refreshToken()){
							saveFeedbackToServer();
						}
						else{
							Toast.makeText(FeedbackActivity.this,getString(R.string.connectionError), Toast.LENGTH_LONG).show();
						}
					}
					else{
					
						Toast.makeText(FeedbackActivity.this,getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}	
				}

				@Override
				public void success(Model.GeneralResponse result, Response response) {
					pInnerDialog.dismiss();
					// A server-reported error keeps the activity open, so the user can edit the
					// text and send again.
					if (result.ErrorOccurred == true) {
						AlertDialog.Builder customBuilder = new AlertDialog.Builder(FeedbackActivity.this);
				   		customBuilder.setTitle(getString(R.string.Error)).setMessage(result.ErrorMessage).setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
						});
				
				   		AlertDialog dial = customBuilder.create();
				   		dial.setCancelable(false);
				   		dial.show();
					}else{
						// The dialog cannot be cancelled, so after a successful send the screen
						// closes through its OK button, which dismisses it and then finishes the
						// activity.
						AlertDialog.Builder customBuilder = new AlertDialog.Builder(FeedbackActivity.this);
				   		customBuilder.setTitle(getString(R.string.success)).setMessage(getString(R.string.feedbackSavedSuccessfully)).setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();	
								FeedbackActivity.this.finish();
							}
						});
				
				   		AlertDialog dial = customBuilder.create();
				   		dial.setCancelable(false);
				   		dial.show();
						
					}					
				}			
			});
		}
	}
}
