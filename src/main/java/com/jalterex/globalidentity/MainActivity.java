/*
 * Entry screen with two buttons; onCreate hides the title bar before setContentView, as the
 * platform requires, and onClick opens the login or sign-up activity by the button's id.
 */
package com.jalterex.globalidentity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Welcome screen for a user who is not logged in: log in or sign up.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		findViewById(R.id.btnLogin).setOnClickListener(this);
		findViewById(R.id.btnSignUp).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnLogin) {
			startActivity(new Intent(this, LoginActivity.class));
		} else if (v.getId() == R.id.btnSignUp) {
			startActivity(new Intent(this, SignUpActivity.class));
		}
	}
}
