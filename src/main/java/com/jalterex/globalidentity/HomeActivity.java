package com.jalterex.globalidentity;

public class HomeActivity extends android.app.Activity {
}
