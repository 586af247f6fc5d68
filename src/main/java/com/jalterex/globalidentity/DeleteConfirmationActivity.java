package com.jalterex.globalidentity;

public class DeleteConfirmationActivity extends android.app.Activity {
}
