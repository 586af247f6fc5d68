/*
 * Asks the system ConnectivityManager whether an active network is reported. One variant also
 * shows a short toast with the caller's text when none is.
 */
package com.jalterex.globalidentity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

public class ConnectionUtil {

	/**
	 * Only tests that an active network object exists; it does not inspect that network's
	 * connected state.
	 */
	public static boolean hasConnection(Context context) {
		ConnectivityManager man = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return man.getActiveNetworkInfo() != null;
	}
	
	public static boolean checkConnectionAndShotNotif(Context context, String notif) {
		ConnectivityManager man = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean hasConnection = man.getActiveNetworkInfo() != null;
		if (!hasConnection) {
			Toast.makeText(context, notif, Toast.LENGTH_SHORT).show();
		}
		return hasConnection;
	}
}
