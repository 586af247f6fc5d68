/*
 * Keeps the signed-in user and a boolean upgrade flag in one private SharedPreferences file. The
 * user is stored as a Gson JSON string. Each setter or clear opens a fresh editor and calls
 * commit(), which writes synchronously. Getters read the same file and fall back to null or false.
 */
package com.jalterex.globalidentity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

public class AppPreferences {

	/**
	 * The fully qualified class name is also the preferences file name, so moving or renaming the
	 * class would read from a new, empty file.
	 */
	public static final String BASIC_TAG = AppPreferences.class.getName();
	public static final String SIGNED_USER = "signed_user";

	public static SharedPreferences getSP(Context context) {
		return context.getSharedPreferences(BASIC_TAG, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		return getSP(context).edit();
	}

	/**
	 * Gson serialises every public field of the user, nested lists included, into one string under
	 * SIGNED_USER.
	 */
	public static void setSignedUser(Context context, Model.UserInfo3 user) {
		SharedPreferences.Editor editor = getEditor(context);
		Gson gson = new Gson();
		String json = gson.toJson(user);
		editor.putString(SIGNED_USER, json);
		editor.commit();
	}

	/**
	 * Returns null when the key is missing or holds an empty string; otherwise Gson rebuilds a
	 * UserInfo3 from the stored JSON.
	 */
	public static Model.UserInfo3 getSignedUser(Context context) {
		SharedPreferences pref = getSP(context);
		Gson gson = new Gson();
		String json = pref.getString(SIGNED_USER, "");
		if (!TextUtils.isEmpty(json)) {
			return gson.fromJson(json, Model.UserInfo3.class);
		}
		return null;
	}

	public static void clearSignedUser(Context context) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.remove(SIGNED_USER);
		editor.commit();
	}

	public static final String KEY_V4_UPGRADE= "v4Upgrade";

	public static void setV4Upgrade(Context context, boolean v4Upgrade) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(KEY_V4_UPGRADE, v4Upgrade);
		editor.commit();
	}

	public static boolean getV4Upgrade(Context context) {
		SharedPreferences pref = getSP(context);
		return pref.getBoolean(KEY_V4_UPGRADE, false);
	}
}
