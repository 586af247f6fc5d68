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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.Model;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Deletes the user's account once the confirmation box is ticked, then signs the user out and
 * returns to the welcome screen.
 */
public class DeleteConfirmationActivity extends Activity implements View.OnClickListener {

	JalteRexApplication app;
	CheckBox chkConfirmation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_delete_confirmation);

		//  Setup action bar for navigation
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#da4336")));
		setTitle(getString(R.string.deleteAccount));

		app = JalteRexApplication.getInstance();

		chkConfirmation = (CheckBox)findViewById(R.id.chkConfirmation);
		Button btnDelete = (Button)findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);

		//  The action bar title closes the screen, as the back button does
		int abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		View title = findViewById(abTitleId);
		if (title != null) title.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				DeleteConfirmationActivity.this.finish();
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
		// Nothing happens until the user has ticked the confirmation box.
		if(v.getId() == R.id.btnDelete && chkConfirmation.isChecked()){
			deleteAccountOnServer();
		}
	}

	private void deleteAccountOnServer(){
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(this,getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		} else {
			final CustomProgressBar pInnerDialog = app.getPDialog(this);
			pInnerDialog.show();

			String authToken = app.getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
			app.getClient().DeleteMyAccount(authToken, new Callback<Model.GeneralResponse>() {
				@Override
				public void failure(RetrofitError error) {
					pInnerDialog.dismiss();

					if(error.getResponse() != null && error.getResponse().getStatus() == 403){
						if(app.refreshToken()){
							deleteAccountOnServer();
						}
						else{
							Toast.makeText(DeleteConfirmationActivity.this,getString(R.string.connectionError), Toast.LENGTH_LONG).show();
						}
					}
					else{
						Toast.makeText(DeleteConfirmationActivity.this,getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void success(Model.GeneralResponse result, Response response) {
					pInnerDialog.dismiss();
					if (result.ErrorOccurred) {
						AlertDialog.Builder customBuilder = new AlertDialog.Builder(DeleteConfirmationActivity.this);
						customBuilder.setTitle(getString(R.string.Error)).setMessage(result.ErrorMessage).setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

						AlertDialog dial = customBuilder.create();
						dial.setCancelable(false);
						dial.show();
					}else{
						//  Sign the user out on this device
						app.signOut();

						Intent intent = new Intent(DeleteConfirmationActivity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					}
				}
			});
		}
	}
}
