package com.jalterex.globalidentity;

public class EditProfileActivity extends android.app.Activity {
	public void refreshLists() {
	}
}
