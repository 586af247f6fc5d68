/*
 * Robolectric tests for the Settings page reached through the home screen's right drawer and the
 * screens its links open, checking both the views and the account held by TestSupport's server.
 * setUp logs Ann in before every test. openSettings must run before view, follow or
 * changePassword, because they read the home and settings fields it fills. Server calls show a
 * progress dialog and then an alert, so the helpers wait on ShadowDialog's latest dialog and pump
 * the main looper after dialog button clicks.
 */
package com.jalterex.globalidentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.jalterex.globalidentity.util.AppPreferences;
import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.MyConstants;
import com.jalterex.globalidentity.util.WebClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Scanner;

import retrofit.Callback;

/** Settings in the home screen's drawer, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Credentials of the account logged in at setUp; tests compare the server's passwordMd5
	 * against app.getMD5 of these.
	 */
	private static final String EMAIL = "ann@example.com", PASSWORD = "secret1";
	private JalteRexApplication app;
	/**
	 * Server id returned by loggedIn, used to read that account back after each action.
	 */
	private int userId;
	private HomeActivity home;
	private SettingsFragment settings;

	@Before
	public void setUp() {
		TestSupport.reset();
		app = JalteRexApplication.getInstance();
		userId = TestSupport.loggedIn(EMAIL, PASSWORD, "Ann Lee");
	}

	/** The home screen as log-in leaves it; the drawer's Settings entry; settings loaded. */
	private void openSettings() {
		// HasUserInfo true mirrors what log-in passes. The home menu item opens the drawer. The
		// loop then scans for the item equal to the settings string; if there is none, it runs
		// past the adapter's end and fails.
		Intent intent = new Intent(app, HomeActivity.class).putExtra(MyConstants.HasUserInfo, true);
		home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		shadowOf(home).clickMenuItem(android.R.id.home);
		ListView drawer = (ListView) home.findViewById(R.id.right_drawer);
		int pos = 0;
		while (!home.getString(R.string.settings).equals(drawer.getAdapter().getItem(pos))) {
			pos++;
		}
		drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, pos);
		// The drawer click swaps fragments asynchronously, so the test waits for SettingsFragment
		// in content_frame, then lets its loading call finish.
		TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
		settings = (SettingsFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		idle();
	}

	/** Waits until the progress dialog of the last call is gone. */
	private static void idle() {
		// Relies on a dialog having been shown already, as the settings load and each save do.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		// Unchecked cast: asking for the wrong T fails with ClassCastException at the call site,
		// not here.
		return (T) settings.getView().findViewById(id);
	}

	/** The message of the alert that the last action shows. */
	private static String alert() {
		// Waits for an AlertDialog that is showing, so a progress dialog still on screen is not
		// mistaken for the result.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** Clicks a dialog button; its listener runs from the main looper. */
	private static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Running the main looper's queued work lets the button's effect finish before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void ok() {
		// The alerts in these tests are dismissed through their negative button.
		click(AlertDialog.BUTTON_NEGATIVE);
	}

	/** Clicks a settings link and builds the screen it started. */
	private <T extends Activity> T follow(int id, Class<T> screen) {
		// The screen is built from the very intent that was started, so its extras reach it.
		view(id).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	@Test
	public void settingsShowServerValuesSaveStoresThemThenHomeReloadsProfile() {
		Model.GetMySettingsResponse3 held = TestSupport.server.account(userId).settings;
		held.ShowEmails = false;
		// The chained assignment makes the settings and the profile info both private.
		held.IsPublicProfile = TestSupport.server.account(userId).info.IsPublicAccount = false;
		openSettings();
		CheckedTextView emails = view(R.id.chkEmails), location = view(R.id.chkLocation);
		ToggleButton priv = view(R.id.rbPrivateProfile);
		assertFalse(emails.isChecked());
		assertTrue(priv.isChecked());
		assertTrue(location.isChecked());
		assertTrue(this.<CheckedTextView>view(R.id.chkContacts).isChecked());
		assertTrue(this.<CheckedTextView>view(R.id.chkSocialNetworks).isChecked());
		assertTrue(this.<ToggleButton>view(R.id.rbCanAnyUserSendMessage).isChecked());

		emails.performClick();
		location.performClick();
		priv.performClick();
		view(R.id.btnSave).performClick();
		assertEquals(home.getString(R.string.settingsSavedSuccessfully), alert());
		held = TestSupport.server.account(userId).settings;
		assertTrue(held.ShowEmails && held.IsPublicProfile && held.ShowContactNumbers && held.CanAnyUserSendMessage);
		assertFalse(held.ShowLocation);

		ok();
		TestSupport.waitFor(() -> app.getCurrentUserInfo() != null);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof UserViewFragment);
		assertTrue(app.getCurrentUserInfo().IsPublicAccount);
	}

	/**
	 * Fills the dialog's three fields and presses its positive button; the result is read with
	 * alert().
	 */
	private void changePassword(String current, String next, String confirm) {
		view(R.id.txtChangePassword).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.currentPassword)).setText(current);
		((EditText) d.findViewById(R.id.newPassword)).setText(next);
		((EditText) d.findViewById(R.id.confirmNewPassword)).setText(confirm);
		click(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void changePasswordChecksFieldsThenServerTakesNewPassword() {
		openSettings();
		changePassword(PASSWORD, "newpass1", "");
		assertEquals(home.getString(R.string.allFieldsMandatory), alert());
		ok();
		changePassword(PASSWORD, "newpass1", "newpass2");
		assertEquals(home.getString(R.string.ConfirmPasswordIncorrect), alert());
		ok();
		changePassword("wrongpass", "newpass1", "newpass1");
		assertEquals("The current password is incorrect.", alert());
		ok();
		assertEquals(app.getMD5(PASSWORD), TestSupport.server.account(userId).passwordMd5);

		changePassword(PASSWORD, "newpass1", "newpass1");
		assertEquals(home.getString(R.string.PasswordChangeSuccess), alert());
		// the stored credentials now carry the new password, and the server logs them in
		assertTrue(app.refreshToken());
		assertEquals(app.getMD5("newpass1"), TestSupport.server.account(userId).passwordMd5);
	}

	@Test
	public void contactUsNeedsCommentThenServerStoresItAndScreenCloses() {
		openSettings();
		FeedbackActivity feedback = follow(R.id.txtContactUs, FeedbackActivity.class);
		feedback.findViewById(R.id.btnSave).performClick();
		assertEquals(feedback.getString(R.string.commentIsMandatory), alert());
		ok();
		assertTrue(TestSupport.server.feedback.isEmpty());

		((EditText) feedback.findViewById(R.id.txtTitle)).setText("Hello");
		((EditText) feedback.findViewById(R.id.txtComment)).setText("Nice app");
		feedback.findViewById(R.id.btnSave).performClick();
		assertEquals(feedback.getString(R.string.feedbackSavedSuccessfully), alert());
		assertEquals(userId, TestSupport.server.feedback.get(0).userId);
		assertEquals("Hello", TestSupport.server.feedback.get(0).request.Title);
		assertEquals("Nice app", TestSupport.server.feedback.get(0).request.FeedbackText);
		assertFalse(feedback.isFinishing());
		ok();
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void deleteAccountNeedsTheBoxThenSignsOutToFreshWelcomeScreen() {
		// Storing a signed user first lets the end of the test check that deletion clears it.
		AppPreferences.setSignedUser(app, TestSupport.server.account(userId).info);
		openSettings();
		DeleteConfirmationActivity delete = follow(R.id.btnDelete, DeleteConfirmationActivity.class);
		// Without the confirmation box ticked, the delete button shows no dialog and starts
		// nothing.
		Dialog before = ShadowDialog.getLatestDialog();
		delete.findViewById(R.id.btnDelete).performClick();
		assertSame(before, ShadowDialog.getLatestDialog());
		assertNull(shadowOf(delete).getNextStartedActivity());

		delete.findViewById(R.id.chkConfirmation).performClick();
		delete.findViewById(R.id.btnDelete).performClick();
		// After deletion, MainActivity starts in a new, cleared task. The server account and every
		// piece of local sign-in state checked below are gone.
		TestSupport.waitFor(() -> shadowOf(delete).peekNextStartedActivity() != null);
		Intent next = shadowOf(delete).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
		assertTrue(delete.isFinishing());
		assertNull(TestSupport.server.account(EMAIL));
		assertFalse(app.getDbHelper().IsUserLoggedIn());
		assertEquals("", app.getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString()));
		assertNull(AppPreferences.getSignedUser(app));
		assertNull(app.getCurrentUserInfo());
		assertEquals("", app.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).getString("regId", null));
	}

	@Test
	public void deleteAccountShowsServerErrorOrNoNetworkAndKeepsUser() throws Exception {
		openSettings();
		DeleteConfirmationActivity delete = follow(R.id.btnDelete, DeleteConfirmationActivity.class);
		delete.findViewById(R.id.chkConfirmation).performClick();

		// The current NetworkInfo is saved so it can be restored after the offline attempt, which
		// must only toast.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		delete.findViewById(R.id.btnDelete).performClick();
		assertEquals(delete.getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);

		// the server stand-in always deletes, so this one call answers with a refusal
		final WebClient.iWebClient real = app.getClient();
		// The private client field is swapped through reflection for a Proxy that forwards every
		// other method to the real client. DeleteMyAccount instead answers success with
		// ErrorOccurred set, delivered synchronously to the callback in args[1].
		Field client = JalteRexApplication.class.getDeclaredField("client");
		client.setAccessible(true);
		client.set(app, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WebClient.iWebClient.class }, (p, m, args) -> {
			if (!m.getName().equals("DeleteMyAccount")) {
				return m.invoke(real, args);
			}
			Model.GeneralResponse refused = new Model.GeneralResponse();
			refused.ErrorOccurred = true;
			refused.ErrorMessage = "Account cannot be deleted now.";
			((Callback<Model.GeneralResponse>) args[1]).success(refused, null);
			return null;
		}));
		delete.findViewById(R.id.btnDelete).performClick();
		// A refusal from the server only alerts: no navigation, and the account and login both
		// remain.
		assertEquals("Account cannot be deleted now.", alert());
		assertNull(shadowOf(delete).getNextStartedActivity());
		assertFalse(delete.isFinishing());
		assertNotNull(TestSupport.server.account(userId));
		assertTrue(app.getDbHelper().IsUserLoggedIn());
	}

	@Test
	public void helpShowsShippedPageAndEditProfileLinkOpensEditor() throws Exception {
		openSettings();
		view(R.id.txtEditProfile).performClick();
		assertEquals(EditProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		HelpActivity help = follow(R.id.txtHelp, HelpActivity.class);
		String url = shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl();
		String prefix = "file:///android_asset/";
		assertTrue(url, url.startsWith(prefix));
		InputStream page = help.getAssets().open(url.substring(prefix.length()));
		assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains(help.getString(R.string.deleteAccount)));
	}
}
