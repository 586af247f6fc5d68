/* Stand-in for Google Play services (not served here; needs the Play services host). Only the members the app calls. */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/** Hands out one token for this install. */
public class InstanceID {
	private static InstanceID instance;
	private final String token = "iid-" + UUID.randomUUID();

	public static synchronized InstanceID getInstance(Context context) {
		if (instance == null) {
			instance = new InstanceID();
		}
		return instance;
	}

	public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
		return token;
	}
}
