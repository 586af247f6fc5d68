/* Stand-in for Google Play services (not served here; needs the Play services host). Only the members the app calls. */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The host announces a new token by calling onTokenRefresh. */
public class InstanceIDListenerService extends Service {
	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
