/* Stand-in for Google Play services (not served here; needs the Play services host). Only the members the app calls. */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** The host delivers a push by calling onMessageReceived. */
public abstract class GcmListenerService extends Service {
	public abstract void onMessageReceived(String from, Bundle data);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
