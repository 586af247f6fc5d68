package com.jalterex.globalidentity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.MyConstants;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.io.IOException;

/**
 * This service is used to listen and register with GCM server for
 * push notifications.
 *
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * With in this method, we obtain a new token using the InstanceID.getToken()
     * and then send that token to our server.
     */
    @Override
    public void onTokenRefresh() {
        getGCMIdInBackgroundAndSaveOnServer();
    }

    /**
     *
     * Getting the registration ID from Google Server. If it differs
     * from the one stored in shared preference, it is sent to the
     * server and, on success, stored in shared preference.
     */
    private void getGCMIdInBackgroundAndSaveOnServer()
    {

        new AsyncTask<Void,Void,Model.GeneralResponse>()
        {
            String token;
            @Override
            protected Model.GeneralResponse doInBackground(Void... params) {
                Model.GeneralResponse resp = new Model.GeneralResponse();
                try {
                    // InstanceID provides access to a subset of the same identity information
                    // that is associated with third-party identifiers but is suitable for vending to
                    // external parties.
                    InstanceID instanceID = InstanceID.getInstance(MyInstanceIDListenerService.this);

                    // Project Number as the sender ID.
                    token = instanceID.getToken(getString(R.string.gcmSenderId), "GCM", null);

                    String registrationId = "";
                    // registrationId will be empty the first time
                    // check if this is the current gcmRegId we have.
                    SharedPreferences prefs = getSharedPreferences("UserDetails", MODE_PRIVATE);
                    registrationId = prefs.getString("regId", "");

                    if (!TextUtils.isEmpty(token) && !token.equals(registrationId)) {

                        Model.UpdateDeviceTokenRequest req = new Model.UpdateDeviceTokenRequest();
                        req.NewDeviceToken = token;
                        req.OldDeviceToken = registrationId;
                        req.DeviceTypeId = MyConstants.DeviceTypeId; // Android ID
                        req.UserId = Integer.valueOf(JalteRexApplication.getInstance().getDbHelper()
                                .getSettingValueForkey(Model.SettingKeys.userId.toString()));

                        // Store the GCM Access Token to GDot ID server so that it can be used afterward for message push notification.
                        resp = JalteRexApplication.getInstance().getClient()
                                .UpdateDeviceTokenSynchronous(req);
                    } else if (TextUtils.isEmpty(token)) {
                        resp.ErrorOccurred = true;
                    }

                } catch (IOException ex) {
                    resp.ErrorOccurred = true;
                    resp.ErrorMessage = ex.getMessage();
                }
                return resp;
            }

            protected void onPostExecute(Model.GeneralResponse msg) {
                // We will be here if we got our token.
                if (!TextUtils.isEmpty(token) && !msg.ErrorOccurred) {

                    // Store the token to avoid sending the same one to the server again.
                    storeRegIdinSharedPref(MyInstanceIDListenerService.this.getApplicationContext(), token);
                } else {
                    // If gcm registration fails or a network error occurs, tell the user.
                    Toast.makeText(getApplicationContext(),
                            "Application failed to register for receiving messages.\n\nEither you haven't enabled Internet or Server is busy right now. Make sure you enabled Internet and try again after some time."
                                    + msg,
                            Toast.LENGTH_LONG).show();
                }
            }

        }.execute(null,null,null);
    }

    /**
     * Stores the registration ID in the application's
     * shared preferences.
     * @param context Context of the application.
     * @param regId Registration ID of GCM.
     */
    private void storeRegIdinSharedPref(Context context, String regId) {

        SharedPreferences prefs = getSharedPreferences("UserDetails", MODE_PRIVATE);
        prefs.edit()
                .putString("regId", regId).commit();
    }
}
