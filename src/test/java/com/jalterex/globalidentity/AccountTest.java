/*
 * Robolectric tests that drive the sign-up, login and splash activities against the in-process
 * RestServer held by TestSupport, then check dialogs, toasts, started activities and the settings
 * stored in the app database. Every test starts with TestSupport.reset. The helpers act on views
 * by id, wait for a new AlertDialog after a click, and compare the stored settings with the
 * server's account. ShadowFixedGeocoder keeps static state: placeAt fills it before an activity
 * starts, and it records the latitude the app asked about.
 */
package com.jalterex.globalidentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.jalterex.globalidentity.util.Model;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import server.RestServer;

/** Sign up, log in, forgot password, session renewal. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * assertSettingsStored compares the stored password with getMD5 of this value, so the settings
	 * hold the hash and not the plain text.
	 */
	private static final String EMAIL = "ann@example.com", PASSWORD = "secret1";
	/**
	 * This is the single server instance from TestSupport; tests add users to it and read back
	 * accounts, tokens and profile fields.
	 */
	private final RestServer server = TestSupport.server;

	/** Geocoder answering the address a test gives, for the coordinates it was asked about. */
	@Implements(Geocoder.class)
	public static class ShadowFixedGeocoder {
		/**
		 * Static, because Robolectric creates its own shadow instances; the test sets the address
		 * ahead of time and reads askedLatitude afterwards.
		 */
		static Address address;
		static double askedLatitude;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			askedLatitude = latitude;
			// Returns exactly one address whatever maxResults is, so the app always finds a place.
			return Collections.singletonList(address);
		}
	}

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static AlertDialog waitForDialog(Dialog before) {
		// The dialog must differ from the one captured before the click, so a dialog left over
		// from an earlier step cannot satisfy the wait.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Clicks the view and returns the message of the alert dialog that follows. */
	private static String clickForDialog(Activity activity, int id) {
		Dialog before = ShadowDialog.getLatestDialog();
		click(activity, id);
		return shadowOf(waitForDialog(before)).getMessage().toString();
	}

	private static void assertHomeStarted(Activity activity) {
		// The wait uses peek, which leaves the intent in place; getNextStartedActivity then
		// consumes it. isFinishing checks that the screen closed itself after starting Home.
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	private static String setting(Model.SettingKeys key) {
		return JalteRexApplication.getInstance().getDbHelper().getSettingValueForkey(key.toString());
	}

	private void assertSettingsStored(RestServer.Account account) {
		assertEquals(EMAIL, setting(Model.SettingKeys.userName));
		assertEquals(JalteRexApplication.getInstance().getMD5(PASSWORD), setting(Model.SettingKeys.password));
		// The server may hold several tokens for an account, so the stored token only has to be
		// one of them.
		assertTrue(account.tokens.contains(setting(Model.SettingKeys.authToken)));
		assertEquals(account.info.Code, setting(Model.SettingKeys.userCode));
		// UserId is numeric on the server but is stored as a string setting.
		assertEquals(String.valueOf(account.info.UserId), setting(Model.SettingKeys.userId));
	}

	private static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the later steps expect the noInternet toast and no request to
		// reach the server.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private static SignUpActivity signUpForm(String email, String password, String confirm) {
		// setup runs the activity through create, start and resume, so the form's views exist
		// before typing.
		SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		type(activity, R.id.txtFirstName, "Ann Lee");
		type(activity, R.id.txtUsername, email);
		type(activity, R.id.txtPassword, password);
		type(activity, R.id.txtConfirmPassword, confirm);
		return activity;
	}

	/** The GPS fix GPSService finds, and the place the geocoder names for it. */
	private static void placeAt(double latitude, String countryCode, String locality) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		// The longitude stays fixed, so tests only vary the latitude, which askedLatitude lets
		// them check.
		here.setLongitude(2.35);
		ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// The GPS provider is enabled with a last known location, so GPSService takes this fix
		// from its first provider.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// The locale only constructs the Address; the country code is set separately and may be
		// null.
		ShadowFixedGeocoder.address = new Address(Locale.FRANCE);
		ShadowFixedGeocoder.address.setCountryCode(countryCode);
		ShadowFixedGeocoder.address.setLocality(locality);
	}

	@Test
	@Config(shadows = ShadowFixedGeocoder.class)
	public void signUpSendsLocationThenLogsInAndOpensHome() {
		placeAt(48.85, "FR", "Paris");

		SignUpActivity activity = signUpForm(EMAIL, PASSWORD, PASSWORD);
		// Sign-up stays disabled until the terms box is checked, even with the form complete.
		assertFalse(activity.findViewById(R.id.btnSignUp).isEnabled());
		click(activity, R.id.chkTerms);
		assertTrue(activity.findViewById(R.id.btnSignUp).isEnabled());
		// City is filled once the geocoder has answered for the GPS fix.
		TestSupport.waitFor(() -> "Paris".equals(activity.city));
		assertEquals(48.85, ShadowFixedGeocoder.askedLatitude, 1e-9);

		assertEquals(activity.getString(R.string.signupSuccessful), clickForDialog(activity, R.id.btnSignUp));
		RestServer.Account account = server.account(EMAIL);
		// The geocoder gave "FR", but the account holds it lowercased.
		assertEquals("fr", account.info.CountryCode);
		assertEquals("Paris", account.info.City);
		assertEquals("Ann Lee", account.info.FullName);

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertHomeStarted(activity);
		assertSettingsStored(account);
	}

	@Test
	@Config(shadows = ShadowFixedGeocoder.class)
	public void signUpAtAPlaceWithoutCountryKeepsItsCity() {
		placeAt(-77.85, null, "McMurdo Station");
		SignUpActivity activity = signUpForm(EMAIL, PASSWORD, PASSWORD);
		TestSupport.waitFor(() -> "McMurdo Station".equals(activity.city));
		// A null country code becomes an empty string, while the locality is still kept as the
		// city.
		assertEquals("", activity.countryCode);
	}

	@Test
	public void signUpRefusesIncompleteFormMismatchTakenEmailAndOffline() {
		// "ann@" is not accepted as an email, so the button stays disabled even with the terms
		// checked.
		SignUpActivity activity = signUpForm("ann@", PASSWORD, PASSWORD);
		click(activity, R.id.chkTerms);
		assertFalse(activity.findViewById(R.id.btnSignUp).isEnabled());
		type(activity, R.id.txtUsername, EMAIL);
		// A 5-character confirmation keeps the button disabled; the 7-character "secret2" enables
		// it, and the mismatch is then reported in a dialog on click.
		type(activity, R.id.txtConfirmPassword, "secre");
		assertFalse(activity.findViewById(R.id.btnSignUp).isEnabled());

		type(activity, R.id.txtConfirmPassword, "secret2");
		assertEquals(activity.getString(R.string.confirmPasswordMismatch), clickForDialog(activity, R.id.btnSignUp));
		assertNull(server.account(EMAIL));

		// The email is already registered on the server; the unchanged FullName shows that sign-up
		// did not overwrite that account.
		server.addUser(EMAIL, "other1", "Ann Other", "us");
		type(activity, R.id.txtConfirmPassword, PASSWORD);
		assertEquals("This email address is already registered.", clickForDialog(activity, R.id.btnSignUp));
		assertEquals("Ann Other", server.account(EMAIL).info.FullName);

		goOffline();
		click(activity, R.id.btnSignUp);
		// When offline, the refusal comes as a toast, not a dialog.
		assertEquals(activity.getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginStoresSessionAndOpensHome() {
		server.addUser(EMAIL, PASSWORD, "Ann Lee", "us");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Login stays disabled while the fields are empty.
		assertFalse(activity.findViewById(R.id.btnLogin).isEnabled());
		type(activity, R.id.txtUsername, EMAIL);
		type(activity, R.id.txtPassword, PASSWORD);
		click(activity, R.id.btnLogin);
		assertHomeStarted(activity);
		assertSettingsStored(server.account(EMAIL));
		assertEquals(server.account(EMAIL).info.UserId, JalteRexApplication.getInstance().getCurrentUserInfo().UserId);
	}

	@Test
	public void loginRefusesInvalidEmailWrongPasswordAndOffline() {
		server.addUser(EMAIL, PASSWORD, "Ann Lee", "us");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Without an "@" the address is refused before anything is sent.
		type(activity, R.id.txtUsername, "ann.example.com");
		type(activity, R.id.txtPassword, PASSWORD);
		assertEquals(activity.getString(R.string.enterValidEmail), clickForDialog(activity, R.id.btnLogin));

		type(activity, R.id.txtUsername, EMAIL);
		type(activity, R.id.txtPassword, "wrong1");
		assertEquals("Invalid email or password.", clickForDialog(activity, R.id.btnLogin));
		// A wrong password starts no activity and leaves the stored authToken as an empty string.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("", setting(Model.SettingKeys.authToken));

		goOffline();
		type(activity, R.id.txtPassword, PASSWORD);
		click(activity, R.id.btnLogin);
		assertEquals(activity.getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forgotPasswordForKnownEmailShowsSuccess() {
		server.addUser(EMAIL, PASSWORD, "Ann Lee", "us");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(activity, R.id.txtUsername, EMAIL);
		assertEquals(activity.getString(R.string.checkEmailForPasswsord), clickForDialog(activity, R.id.btnForgotPassword));
	}

	@Test
	public void forgotPasswordRefusesEmptyAndUnknownEmail() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With the email field empty, the dialog asks for an email before anything is sent.
		assertEquals(activity.getString(R.string.PleaseEnterForgotPasswordEmail), clickForDialog(activity, R.id.btnForgotPassword));

		type(activity, R.id.txtUsername, "nobody@example.com");
		// The server's own text is shown for an address no account uses.
		assertEquals("No account uses this email address.", clickForDialog(activity, R.id.btnForgotPassword));
	}

	/** Session renewal through the start screen's GetMyProfile3 (logged in, no signed user saved yet). */
	@Test
	public void staleTokenIsRenewedAndCallRetried() {
		int userId = TestSupport.loggedIn(EMAIL, PASSWORD, "Ann Lee");
		String stale = setting(Model.SettingKeys.authToken);
		// Clearing the server's tokens makes the token saved on the device stale.
		server.account(userId).tokens.clear();

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertHomeStarted(splash);
		String renewed = setting(Model.SettingKeys.authToken);
		// A renewed token differs from the stale one, and the server accepts it.
		assertNotEquals(stale, renewed);
		assertTrue(server.account(userId).tokens.contains(renewed));
	}

	@Test
	public void failedRenewalShowsConnectionErrorAndFinishes() {
		int userId = TestSupport.loggedIn(EMAIL, PASSWORD, "Ann Lee");
		server.account(userId).tokens.clear();
		// A wrong stored password makes the renewal login fail as well.
		JalteRexApplication.getInstance().getDbHelper().setSettingValue(Model.SettingKeys.password.toString(), "stale");

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TestSupport.waitFor(splash::isFinishing);
		assertEquals(splash.getString(R.string.connectionError), ShadowToast.getTextOfLatestToast());
		// After a failed renewal, the splash shows connectionError, starts nothing and finishes.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
