package com.jalterex.globalidentity;

public class SearchUserViewActivity extends android.app.Activity {
}
