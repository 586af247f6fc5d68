/*
 * Robolectric tests of app start: launch resolves the manifest's launcher intent through the
 * package manager and builds SplashActivity with it. The tests then follow where the splash sends
 * a first-run user or a user who is not logged in, check that MainActivity's buttons open login
 * and sign-up, and cover the offline dialog.
 */
package com.jalterex.globalidentity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jalterex.globalidentity.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launcher activity of the manifest, as the host starts the app. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private Activity launch() {
		Context app = RuntimeEnvironment.getApplication();
		// This is the intent the host uses to start the app; passing it makes the splash see the
		// same extras and action as a real launch.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
	}

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@Test
	public void firstRunReachesWelcomeScreenWhoseButtonsOpenLoginAndSignUp() {
		// With the V4 upgrade flag false, the splash has already started MainActivity by the end
		// of setup, so no wait is needed here.
		AppPreferences.setV4Upgrade(RuntimeEnvironment.getApplication(), false);
		Intent next = shadowOf(launch()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		main.findViewById(R.id.btnLogin).performClick();
		// Each click is checked right away; getNextStartedActivity consumes the intent, so the
		// next click is checked alone.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btnSignUp).performClick();
		assertEquals(SignUpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void nobodyLoggedInReachesWelcomeScreen() {
		final Activity splash = launch();
		// Without the upgrade flag set, MainActivity starts later, so the test waits until some
		// activity has been started.
		TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineShowsErrorDialogThenFinishes() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		final Activity splash = launch();
		// The offline dialog is already showing when setup returns, before any wait.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(splash.getString(R.string.noInternetConnection), shadowOf(dialog).getMessage());
		// The negative button closes the dialog, and the splash then finishes without starting
		// anything.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(() -> splash.isFinishing());
	}
}
