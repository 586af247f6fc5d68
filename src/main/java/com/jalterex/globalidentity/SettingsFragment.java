/*
 * Shows and edits the signed-in user's privacy settings in an Android support fragment.
 * onCreateView binds four checkable items, two toggles and several links, then loadUserSettings
 * fetches the current values with the stored auth token and ticks the views. Every tap goes
 * through the single onClick switch, which toggles an item, saves, opens another screen or starts
 * the change-password dialog. loadUserSettings, saveSetting and changePasswordOnServer share one
 * pattern: a toast when offline, otherwise a progress dialog, an asynchronous client call, and on
 * HTTP 403 a token refresh followed by the same call again. The host activity must implement
 * OnSettingsSavedListener, because onAttach casts it and keeps it for callbacks and dialogs.
 */
package com.jalterex.globalidentity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.DBHelper;
import com.jalterex.globalidentity.util.Model;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Host activity seen as a listener: set in onAttach and cleared in onDetach, so the
	 * save-success dialog checks it for null before calling back.
	 */
	private OnSettingsSavedListener mListener;
	Button btnDelete;
	/**
	 * Context for toasts, dialogs and intents; it is assigned only in onAttach, and every network
	 * callback uses it.
	 */
	Activity mActivity;
	CheckedTextView chkLocation, chkContacts, chkEmails, chkSocialNetworks;
	/**
	 * Checked rbPrivateProfile means private while the server field means public, so loading and
	 * saving both negate it.
	 */
	ToggleButton rbPrivateProfile, rbCanAnyUserSendMessage;
	TextView txtChangePassword, txtEditProfile, txtContactUs, txtHelp;
	Typeface tfNormal;


	/**
	 * Fields of the change-password dialog; the 403 retry in changePasswordOnServer reads its
	 * values again from these fields.
	 */
	EditText currentPassword, newPassword, confirmNewPassword;
	JalteRexApplication app;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View root_view = inflater.inflate(R.layout.fragment_settings, container,
				false);

		app = JalteRexApplication.getInstance();
		// tfNormal is applied later to the change-password dialog title.
		tfNormal = app.getCustom_font();		
		
		chkLocation=(CheckedTextView) root_view.findViewById(R.id.chkLocation);
		chkContacts=(CheckedTextView) root_view.findViewById(R.id.chkContacts);
		chkEmails=(CheckedTextView) root_view.findViewById(R.id.chkEmails);
		chkSocialNetworks=(CheckedTextView) root_view.findViewById(R.id.chkSocialNetworks);		
		rbPrivateProfile = (ToggleButton) root_view.findViewById(R.id.rbPrivateProfile);  
		rbCanAnyUserSendMessage = (ToggleButton) root_view.findViewById(R.id.rbCanAnyUserSendMessage);		
		btnDelete =(Button)root_view.findViewById(R.id.btnDelete);
		txtChangePassword = (TextView) root_view.findViewById(R.id.txtChangePassword);
		txtContactUs = (TextView) root_view.findViewById(R.id.txtContactUs);
		txtEditProfile = (TextView) root_view.findViewById(R.id.txtEditProfile);
		txtHelp = (TextView) root_view.findViewById(R.id.txtHelp);
		
		// Underlines the whole delete label: the span runs from 0 to the text length, e.g. 0 to 14
		// for a 14-character string.
		SpannableString content = new SpannableString(getString(R.string.deleteAccount));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		btnDelete.setText(content);

		// Each clickable view routes to this fragment's onClick, which dispatches by view id.
		chkContacts.setOnClickListener(this);
		chkEmails.setOnClickListener(this);
		chkLocation.setOnClickListener(this);
		chkSocialNetworks.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		txtChangePassword.setOnClickListener(this);
		txtContactUs.setOnClickListener(this);
		txtEditProfile.setOnClickListener(this);
		txtHelp.setOnClickListener(this);

		Button	btnSave= (Button) root_view.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);
		
		// Runs on every view creation, so coming back to this fragment reloads the server values
		// over any toggles that were not saved.
		loadUserSettings();
		
		return root_view;
	}
	
	private void loadUserSettings() 
	{

		// The offline check comes before the progress dialog, so no dialog is left open when there
		// is no connection.
		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(mActivity, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		} 
		else {
			final CustomProgressBar pInnerDialog;
			pInnerDialog = app.getPDialog(mActivity);
			pInnerDialog.show();

			DBHelper dbHelper=app.getDbHelper();
			// The token is read from the local settings store under the authToken key and sent
			// with the request.
			String authToken = dbHelper.getSettingValueForkey(Model.SettingKeys.authToken.toString());

			app.getClient().GetMySettings3(authToken,new Callback<Model.GetMySettingsResponse3>() {

				@Override
				public void failure(RetrofitError error) {

					pInnerDialog.dismiss();

					// A 403 is treated as an expired token. If refreshToken returns true, the
					// whole load repeats, including a new offline check and progress dialog. Any
					// other failure, or a network error with no response, shows the generic
					// connection error.
					if (error.getResponse()!=null && error.getResponse().getStatus()==403) 
					{
						if(app.refreshToken()){
							loadUserSettings();
						}
						else {
							Toast.makeText(mActivity, mActivity.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
						}	
					}else {
						Toast.makeText(mActivity, mActivity.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void success(Model.GetMySettingsResponse3 details, Response response) 
				{
					pInnerDialog.dismiss();
					// The call can succeed at HTTP level yet flag an error in the body; that
					// message is shown and the views keep their current state.
					if (details.ErrorOccurred){	

						AlertDialog.Builder customBuilder = new AlertDialog.Builder(mActivity);
						customBuilder.setTitle(mActivity.getString(R.string.Error))
						.setMessage(details.ErrorMessage)
						.setNegativeButton(mActivity.getString(R.string.OK), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {dialog.dismiss();}});
						final AlertDialog dial=customBuilder.create();
						dial.setCancelable(false);
						dial.show();
					}
					else {						
						chkContacts.setChecked(details.ShowContactNumbers);
						chkEmails.setChecked(details.ShowEmails);
						chkLocation.setChecked(details.ShowLocation);
						chkSocialNetworks.setChecked(details.ShowSocialNetworks);
						// Negated because the toggle means private while IsPublicProfile means
						// public.
						rbPrivateProfile.setChecked(!details.IsPublicProfile);
						rbCanAnyUserSendMessage.setChecked(details.CanAnyUserSendMessage);


					}
				}});
		}
	}

	    @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        try {
	            // A host that does not implement the interface fails here at attach time instead
	            // of at the first callback.
	            mListener = (OnSettingsSavedListener) activity;
	            mActivity=activity;
	        } catch (ClassCastException e) {
	            // Rethrown with a message that names the activity, so the crash says which host is
	            // misconfigured.
	            throw new ClassCastException(activity.toString()
	                    + " must implement OnSettingsSavedListener");
	        }
	    }

	    @Override
	    public void onDetach() {
	        super.onDetach();
	        // Cleared so that a success dialog confirmed after detaching does not call into the
	        // old activity.
	        mListener = null;
	    }

	    /**
	     * Implemented by the host activity; it is called once a save succeeds and the user
	     * confirms the success dialog.
	     */
	    public interface OnSettingsSavedListener {
	    	public void onSettingsSaved();
	    }	

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnSave:
				saveSetting();
				break;

			case R.id.chkContacts:
			case R.id.chkEmails:	
			case R.id.chkLocation:
			// CheckedTextView does not flip its checked state on click by itself, so the four
			// privacy items are toggled here. The new state reaches the server only through
			// btnSave.
			case R.id.chkSocialNetworks:(	(CheckedTextView)v).toggle();

			break;
			
			case R.id.btnDelete: 								
				Intent intent = new Intent(mActivity, DeleteConfirmationActivity.class);				
				// Request code 102 for delete and 101 for edit profile let the two results be told
				// apart when they return.
				startActivityForResult(intent,102);
				break;
			case R.id.txtChangePassword: 								
				changePassword();							
				break;
				
			case R.id.txtEditProfile: 								
				 intent = new Intent(mActivity, EditProfileActivity.class);	
				 startActivityForResult(intent,101);						
				break;
			case R.id.txtContactUs: 								
				 intent = new Intent(mActivity, FeedbackActivity.class);							 
				// The contact and help screens return nothing, so a plain startActivity is used.
				startActivity(intent);						
				break;			
			case R.id.txtHelp: 								
				 intent = new Intent(mActivity, HelpActivity.class);							 
				startActivity(intent);						
				break;			
			}		
		}

		/**
		 * Builds and shows the password form; validation runs in its OK handler, and only valid
		 * input reaches changePasswordOnServer.
		 */
		private void changePassword()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

			// Inflated with no parent because the dialog hosts the view.
			LinearLayout view = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.change_password, null);		

			TextView txtTitle =(TextView) view.findViewById(R.id.lblTitle);
			txtTitle.setTypeface(tfNormal);

			currentPassword =(EditText) view.findViewById(R.id.currentPassword);
			newPassword = (EditText) view.findViewById(R.id.newPassword);
			confirmNewPassword = (EditText) view.findViewById(R.id.confirmNewPassword);

			currentPassword.setHint(getString(R.string.currentPassword));
			newPassword.setHint(getString(R.string.newPassword));
			confirmNewPassword.setHint(getString(R.string.confirmNewPassword));


			builder.setView(view)				
			.setPositiveButton(getString(R.string.OK),new DialogInterface.OnClickListener() 
			{					
				@Override
				public void onClick(DialogInterface dialog, int id) 
				{					
					String errorMessage="";

					// Any empty field gives the mandatory message. Otherwise the confirmation must
					// equal the new password exactly: "abc1" against "ABC1" fails.
					if (currentPassword.getText().toString().length()==0 || newPassword.getText().toString().length()==0 || confirmNewPassword.getText().toString().length()==0) {
						errorMessage=getString(R.string.allFieldsMandatory);				
					}
					else {
						if(!confirmNewPassword.getText().toString().equals(newPassword.getText().toString())){
							errorMessage=getString(R.string.ConfirmPasswordIncorrect);
						}				
					}
					// The form is dismissed in every case, so after a validation error the user
					// must reopen it and type all three fields again.
					dialog.dismiss();

					if (errorMessage.length()>0) {
						AlertDialog.Builder customBuilder = new AlertDialog.Builder(mActivity);
						customBuilder.setTitle(getString(R.string.Error))
						.setMessage(errorMessage)
						.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) 
							{								
								dialog.dismiss();
							}
						});
						final AlertDialog dial=customBuilder.create();
						dial.setCancelable(false);
						dial.show();
					} 
					else {
						// Reached only when errorMessage stayed empty.
						changePasswordOnServer(currentPassword.getText().toString(), newPassword.getText().toString());
					}
				}})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

			// Create the AlertDialog object and show it
			final AlertDialog dial=builder.create();
			// Cancelable, unlike the error and result dialogs, so back closes the form with no
			// change.
			dial.setCancelable(true);
			dial.show();

		}

		/**
		 * Sends the old and new password with the auth token. On success the stored password is
		 * updated and a confirmation is shown; on a body error the server message is shown.
		 */
		protected void changePasswordOnServer(String oldPassword,String newPasswordParam) 
		{
			if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
				Toast.makeText(mActivity, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
			} 
			else {
				final CustomProgressBar pInnerDialog;
				pInnerDialog = app.getPDialog(mActivity);
				pInnerDialog.show();

				final Model.ChangePasswordRequest req = new Model.ChangePasswordRequest();
				// Both passwords pass through app.getMD5 before sending, and the same transformed
				// new value is stored locally on success.
				req.NewPassword=app.getMD5(newPasswordParam);
				req.OldPassword=app.getMD5(oldPassword);


				DBHelper dbHelper=app.getDbHelper();
				String authToken = dbHelper.getSettingValueForkey(Model.SettingKeys.authToken.toString());

				app.getClient().ChangePassword(authToken,req,new Callback<Model.GeneralResponse>() {

					@Override
					public void failure(RetrofitError error) 

					{

						pInnerDialog.dismiss();
						if (error.getResponse()!=null && error.getResponse().getStatus()==403) 
						{
							if(app.refreshToken()){
								// The retry takes its values from the dialog fields, not from this
								// method's parameters.
								changePasswordOnServer(currentPassword.getText().toString(), newPassword.getText().toString());
							}
							else {
								Toast.makeText(mActivity, mActivity.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
							}	
						}else {
							Toast.makeText(mActivity, mActivity.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void success(Model.GeneralResponse details, Response response) 
					{
						pInnerDialog.dismiss();
						// One builder serves both outcomes; only the title and message differ.
						AlertDialog.Builder customBuilder = new AlertDialog.Builder(mActivity);

						if (details.ErrorOccurred)  	
						{	
							customBuilder.setTitle(mActivity.getString(R.string.Error))
							.setMessage(details.ErrorMessage)
							.setNegativeButton(mActivity.getString(R.string.OK), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) 
								{								
									dialog.dismiss();
								}
							});
							final AlertDialog dial=customBuilder.create();
							dial.setCancelable(false);
							dial.show();
						}
						else
						{
							DBHelper db=app.getDbHelper();							
							// Keeps the locally stored password in step with the server, using the
							// transformed value already in the request.
							db.setSettingValue(Model.SettingKeys.password.toString(), req.NewPassword);

							customBuilder.setTitle(mActivity.getString(R.string.success))
							.setMessage(mActivity.getString(R.string.PasswordChangeSuccess))
							.setNegativeButton(mActivity.getString(R.string.OK), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) 
								{								
									dialog.dismiss();
								}
							});
							final AlertDialog dial=customBuilder.create();
							dial.setCancelable(false);
							dial.show();
						}
					}});
			}	
		}		

	/**
	 * Sends the current view state as the user's settings and confirms the result in a dialog. On
	 * success, confirming the dialog notifies the host.
	 */
	private void saveSetting() {

		if (!JalteRexApplication.getInstance().isNetworkAvailable()) {
			Toast.makeText(mActivity, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
		} 
		else {
			final CustomProgressBar pInnerDialog;
			pInnerDialog = app.getPDialog(mActivity);
			pInnerDialog.show();

			DBHelper dbHelper=app.getDbHelper();
			String authToken = dbHelper.getSettingValueForkey(Model.SettingKeys.authToken.toString());

			// Built from the views at the moment of sending. IsPublicAccount is the inverse of the
			// private toggle, matching the negation in loadUserSettings.
			Model.SaveMySettingsRequest3 tempInfo = new Model.SaveMySettingsRequest3();
			tempInfo.ShowContactNumbers	= chkContacts.isChecked();
			tempInfo.ShowEmails = chkEmails.isChecked();
			tempInfo.ShowLocation			=chkLocation.isChecked();
			tempInfo.ShowSocialNetworks	=chkSocialNetworks.isChecked();
			tempInfo.IsPublicAccount			=!rbPrivateProfile.isChecked();		
			tempInfo.CanAnyUserSendMessage = rbCanAnyUserSendMessage.isChecked();

			app.getClient().SaveMySettings3(authToken,tempInfo,new Callback<Model.GeneralResponse>() {

				@Override
				public void failure(RetrofitError error) {

					pInnerDialog.dismiss();

					if (error.getResponse()!=null && error.getResponse().getStatus()==403) 
					{
						if(app.refreshToken()){
							// The retry rebuilds the request from the views, so toggles changed in
							// the meantime are included.
							saveSetting();
						}
						else {
							Toast.makeText(mActivity, mActivity.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
						}	
					}else {
						Toast.makeText(mActivity, mActivity.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void success(Model.GeneralResponse details, Response response) 
				{
					pInnerDialog.dismiss();
					if (details.ErrorOccurred){	

						AlertDialog.Builder customBuilder = new AlertDialog.Builder(mActivity);
						customBuilder.setTitle(mActivity.getString(R.string.Error))
						.setMessage(details.ErrorMessage)
						.setNegativeButton(mActivity.getString(R.string.OK), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {dialog.dismiss();}});
						final AlertDialog dial=customBuilder.create();
						dial.setCancelable(false);
						dial.show();
					}
					else {						
						AlertDialog.Builder customBuilder = new AlertDialog.Builder(mActivity);
						customBuilder.setTitle(mActivity.getString(R.string.success))
						.setMessage(mActivity.getString(R.string.settingsSavedSuccessfully))
						.setNegativeButton(mActivity.getString(R.string.OK), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// The cached current user info is reset to null, and the host is
							// notified, only after the user presses OK.
							app.setCurrentUserInfo(null);
							if (mListener!=null) {
								mListener.onSettingsSaved();
							}
						}
						});

						final AlertDialog dial=customBuilder.create();
						// Not cancelable, so the host can be notified only through the OK button.
						dial.setCancelable(false);
						dial.show();
					}
				}});
		}		
	}

}
