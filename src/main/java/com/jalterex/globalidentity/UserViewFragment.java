package com.jalterex.globalidentity;

import android.support.v4.app.Fragment;

public class UserViewFragment extends Fragment {
	public void loadUserInfoFromServer(boolean showProgress) {
	}
}
