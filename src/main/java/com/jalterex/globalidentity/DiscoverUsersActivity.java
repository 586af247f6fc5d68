package com.jalterex.globalidentity;

public class DiscoverUsersActivity extends android.app.Activity {
}
