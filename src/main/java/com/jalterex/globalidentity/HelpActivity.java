package com.jalterex.globalidentity;

public class HelpActivity extends android.app.Activity {
}
