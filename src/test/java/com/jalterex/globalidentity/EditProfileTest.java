/*
 * Robolectric tests that drive EditProfileActivity and EditMapActivity through their views and
 * then check what reached the user's account on TestSupport.server. The profile tests log a user
 * in, open the edit screen and wait until the loaded name appears before changing anything. They
 * then save and wait for the success alert before reading the account. The map tests build
 * EditMapActivity straight from an intent and work on the GoogleMap that its MapFragment returns,
 * reading its markers list and calling its dragListener. Small helpers click views, read the
 * result intent, add typed entries through the add dialogs and wait for a given alert message.
 */
package com.jalterex.globalidentity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.MyConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

/** Edit profile and pick a location on the map. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	/**
	 * Builds the intent EditMapActivity reads. A null latitude leaves out both coordinate extras
	 * and ignores longitude, so the screen has only the country to go on. For example,
	 * mapIntent(null, null, "fr") carries just CountryCode="fr". CountryCode is put even when it
	 * is null.
	 */
	private static Intent mapIntent(String latitude, String longitude, String countryCode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditMapActivity.class);
		if (latitude != null) {
			intent.putExtra("Latitude", latitude).putExtra("Longitude", longitude);
		}
		return intent.putExtra("CountryCode", countryCode);
	}

	/**
	 * Reaches the map through the fragment with id mapView, so tests can inspect markers and call
	 * dragListener directly.
	 */
	private static GoogleMap mapOf(Activity activity) {
		return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapView)).getMap();
	}

	/**
	 * Clicks synchronously and returns whatever intent the activity has passed to setResult so
	 * far, or null if it has set none.
	 */
	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getResultIntent();
	}

	/** EditProfileActivity as SettingsFragment's txtEditProfile opens it, once GetMyProfile3 has filled it. */
	private static Activity openEditProfile(String name) {
		Activity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		// The profile is filled in after setup returns, so callers get the activity only once
		// txtFullName matches the name held on the server.
		TestSupport.waitFor(() -> name.equals(text(activity, R.id.txtFullName)));
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns only when the latest alert carries exactly this message, so the caller reads the
	 * account after the save round trip has finished.
	 */
	private static void save(Activity activity, String message) {
		activity.findViewById(R.id.btnSave).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	/** Adds an entry through the add button's type dialog. */
	private static void add(Activity activity, int button, int type, String value) {
		// type is the spinner position inside the dialog. Test one expects position 1 of the email
		// dialog to be saved as EmailTypeWork and position 0 of the social dialog as
		// SocialTypeTwitter.
		activity.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.typeSpinner)).setSelection(type);
		((EditText) dialog.findViewById(R.id.txtItem)).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the list updates posted by the dialog run before the caller
		// reads any adapter.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * These bytes are written as the gallery file and later compared byte for byte with what the
	 * server serves.
	 */
	private static final byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

	/**
	 * Reads the URL one byte at a time until read returns -1, then demands exactly the expected
	 * bytes, so any change to the upload fails the test.
	 */
	private static void assertServed(String url, byte[] image) throws Exception {
		ByteArrayOutputStream served = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			for (int b; (b = in.read()) >= 0;)
				served.write(b);
		}
		assertArrayEquals(image, served.toByteArray());
	}

	@Test
	public void editedProfileWithPictureIsSavedAndServed() throws Exception {
		// The flow is: edit the name and city, add a work email and a Twitter handle, delete the
		// only contact number, pick a gallery image, save, close the screen, then check every
		// field on the server.
		int userId = TestSupport.loggedIn("ann@example.com", "secret1", "Ann Lee");
		Model.ContactNumber number = new Model.ContactNumber();
		number.Number = "555 0100";
		number.ContactNumberTypeId = MyConstants.ContactTypeMobile;
		// The account gets one mobile number before the screen opens, so the loaded profile has a
		// row for the delete step.
		TestSupport.server.account(userId).info.ContactNumbers.add(number);
		Activity activity = openEditProfile("Ann Lee");
		// While the edit screen is open, the application hands back this same activity.
		assertEquals(activity, JalteRexApplication.getInstance().getEditProfileActivity());

		((EditText) activity.findViewById(R.id.txtFullName)).setText("Ann Smith");
		((EditText) activity.findViewById(R.id.txtCity)).setText("Lyon");
		add(activity, R.id.btnAddEmail, 1, "ann@work.example");
		add(activity, R.id.btnAddSocial, 0, "@annlee");
		ListView contacts = (ListView) activity.findViewById(R.id.lstContacts);
		// lstContacts shows only the preloaded number; the added email and social entries are not
		// counted in it.
		assertEquals(1, contacts.getAdapter().getCount());
		// The delete icon on row 0 removes the number. After the looper runs, both the adapter
		// count and the laid-out rows must drop to 0.
		contacts.getChildAt(0).findViewById(R.id.imgDelete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, contacts.getAdapter().getCount());
		assertEquals(0, contacts.getChildCount());

		// Gallery: the picker hands back a file Uri of a small PNG
		File file = new File(activity.getFilesDir(), "picked.png");
		Files.write(file.toPath(), png);
		// Tapping the picture opens a chooser: item 1 starts a pick for SELECT_FILE, while item 0
		// in the next test starts the camera.
		activity.findViewById(R.id.imgUser).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MyConstants.SELECT_FILE, pick.requestCode);
		// Hands the file Uri back as the gallery's RESULT_OK answer to the pick request.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		save(activity, activity.getString(R.string.profileUpdatedSuccessfully));
		// After the success alert, its negative button closes the screen, which finishes with
		// RESULT_OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		Model.UserInfo3 info = TestSupport.server.account(userId).info;
		assertEquals("Ann Smith", info.FullName);
		assertEquals("Lyon", info.City);
		assertEquals(1, info.Emails.size());
		assertEquals("ann@work.example", info.Emails.get(0).EmailId);
		assertEquals(MyConstants.EmailTypeWork, info.Emails.get(0).EmailTypeId);
		assertEquals(1, info.SocialNetworks.size());
		assertEquals("@annlee", info.SocialNetworks.get(0).Value);
		assertEquals(MyConstants.SocialTypeTwitter, info.SocialNetworks.get(0).SocialNetworkTypeId);
		// Deleting the only number on screen must empty the server's list as well.
		assertTrue(info.ContactNumbers.isEmpty());
		// A gallery upload keeps the .png ending of the picked file, whereas the camera path below
		// gives .jpg.
		assertTrue(info.ProfileImageUrl.endsWith(".png"));
		assertServed(info.ProfileImageUrl, png);
	}

	@Test
	public void emptyNameRefusedOfflineToastedThenCameraPictureSavedWithRenewedToken() throws Exception {
		// Three steps share this test: a blank name is refused, a save without a network is
		// blocked, and a camera picture is saved after the session is dropped.
		int userId = TestSupport.loggedIn("bob@example.com", "secret1", "Bob Ray");
		Activity activity = openEditProfile("Bob Ray");
		((EditText) activity.findViewById(R.id.txtFullName)).setText("  ");
		// A name made only of spaces counts as missing, so the mandatory-name alert appears and
		// nothing is sent.
		activity.findViewById(R.id.btnSave).performClick();
		assertEquals(activity.getString(R.string.firstAndLastNameIsMandatory), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		((EditText) activity.findViewById(R.id.txtFullName)).setText("Bob Kay");
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The network is kept in a variable so it can be put back later. With no active network,
		// Save only toasts noInternet, and the server still has "Bob Ray".
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.findViewById(R.id.btnSave).performClick();
		assertEquals(activity.getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
		assertEquals("Bob Ray", TestSupport.server.account(userId).info.FullName);

		// A camera that hands back only its thumbnail
		activity.findViewById(R.id.imgUser).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(MyConstants.REQUEST_CAMERA, camera.requestCode);
		// A 4x4 bitmap in the "data" extra is all this camera result carries; there is no file
		// Uri.
		Bitmap thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));

		shadowOf(cm).setActiveNetworkInfo(network);
		// Clearing the account's tokens means the save succeeds only if the client gets a new
		// session token first.
		TestSupport.server.account(userId).tokens.clear();
		save(activity, activity.getString(R.string.profileUpdatedSuccessfully));
		assertEquals("Bob Kay", TestSupport.server.account(userId).info.FullName);
		String url = TestSupport.server.account(userId).info.ProfileImageUrl;
		assertTrue(url.endsWith(".jpg"));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The expected upload is the thumbnail compressed as JPEG at quality 90, and the server
		// must serve exactly those bytes.
		thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		assertServed(url, jpeg.toByteArray());
	}

	@Test
	public void profileWithoutCountryKeepsItEmpty() {
		int userId = TestSupport.loggedIn("dee@example.com", "secret1", "Dee Park");
		// An empty country code must still be empty after an unrelated field is saved.
		TestSupport.server.account(userId).info.CountryCode = "";
		Activity activity = openEditProfile("Dee Park");
		((EditText) activity.findViewById(R.id.txtDescription)).setText("Hello");
		save(activity, activity.getString(R.string.profileUpdatedSuccessfully));
		assertEquals("Hello", TestSupport.server.account(userId).info.Description);
		assertEquals("", TestSupport.server.account(userId).info.CountryCode);
	}

	@Test
	public void locationPickedOnMapIsWhatEditProfileSends() {
		int userId = TestSupport.loggedIn("cy@example.com", "secret1", "Cy Fox");
		// Coordinates are stored on the server as strings, so the edit screen has to pass them on
		// for the map to parse.
		TestSupport.server.account(userId).info.Latitude = "10.5";
		TestSupport.server.account(userId).info.Longitude = "20.25";
		Activity activity = openEditProfile("Cy Fox");

		activity.findViewById(R.id.btnLocation).performClick();
		ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MyConstants.CHANGE_LOCATION, open.requestCode);
		// The map screen is opened for CHANGE_LOCATION and is given the user's country code, which
		// here is "us".
		assertEquals("us", open.intent.getStringExtra("CountryCode"));
		Activity mapActivity = Robolectric.buildActivity(EditMapActivity.class, open.intent).setup().get();
		GoogleMap map = mapOf(mapActivity);
		// The single marker starts at the stored position, latitude 10.5.
		Marker marker = map.markers.get(0);
		assertEquals(10.5, marker.getPosition().latitude, 0);
		marker.setPosition(new LatLng(-33.5, 151.25));
		// setPosition alone does not inform the activity; the position is recorded only when the
		// drag-end callback runs.
		map.dragListener.onMarkerDragEnd(marker);
		Intent result = click(mapActivity, R.id.btnOk);
		assertFalse(result.getBooleanExtra("LocationCleared", true));
		// Delivers the map's result code and intent to the edit screen as the answer to its
		// CHANGE_LOCATION request.
		shadowOf(activity).receiveResult(open.intent, shadowOf(mapActivity).getResultCode(), result);
		save(activity, activity.getString(R.string.profileUpdatedSuccessfully));
		// The server stores the picked coordinates as text, which parses back to exactly -33.5 and
		// 151.25.
		assertEquals(-33.5, Double.parseDouble(TestSupport.server.account(userId).info.Latitude), 0);
		assertEquals(151.25, Double.parseDouble(TestSupport.server.account(userId).info.Longitude), 0);

		// Without a reset, save would find the first save's alert, which has the same message, and
		// return too early.
		ShadowAlertDialog.reset();
		activity.findViewById(R.id.btnLocation).performClick();
		open = shadowOf(activity).getNextStartedActivityForResult();
		mapActivity = Robolectric.buildActivity(EditMapActivity.class, open.intent).setup().get();
		// The map reopens at -33.5, so the edit screen passes on the coordinates it last saved.
		assertEquals(-33.5, mapOf(mapActivity).markers.get(0).getPosition().latitude, 0);
		click(mapActivity, R.id.layClearLocation);
		result = click(mapActivity, R.id.btnOk);
		// After Clear and OK, LocationCleared is true, and saving stores empty strings for both
		// coordinates.
		assertTrue(result.getBooleanExtra("LocationCleared", false));
		shadowOf(activity).receiveResult(open.intent, shadowOf(mapActivity).getResultCode(), result);
		save(activity, activity.getString(R.string.profileUpdatedSuccessfully));
		assertEquals("", TestSupport.server.account(userId).info.Latitude);
		assertEquals("", TestSupport.server.account(userId).info.Longitude);
	}

	@Test
	public void mapMarkerStartsAtExtrasOrCountryRow() {
		// Coordinates in the extras take priority over the country: one draggable marker sits at
		// 10.5, 20.25.
		GoogleMap map = mapOf(Robolectric.buildActivity(EditMapActivity.class, mapIntent("10.5", "20.25", "fr")).setup().get());
		assertEquals(1, map.markers.size());
		assertTrue(map.markers.get(0).isDraggable());
		assertEquals(10.5, map.markers.get(0).getPosition().latitude, 0);
		assertEquals(20.25, map.markers.get(0).getPosition().longitude, 0);

		// France's row in the database: 48.8667, 2.3333
		map = mapOf(Robolectric.buildActivity(EditMapActivity.class, mapIntent(null, null, "fr")).setup().get());
		assertEquals(1, map.markers.size());
		assertEquals(48.8667, map.markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(2.3333, map.markers.get(0).getPosition().longitude, 1e-9);
	}

	@Test
	public void clearDropsADraggedPositionAndCancelReturnsCanceled() {
		Activity activity = Robolectric.buildActivity(EditMapActivity.class, mapIntent("10.5", "20.25", "fr")).setup().get();
		GoogleMap map = mapOf(activity);
		// The marker is dragged and then cleared. OK must return LocationCleared=true with no
		// coordinate extras, so the dragged position is dropped.
		map.markers.get(0).setPosition(new LatLng(-33.5, 151.25));
		map.dragListener.onMarkerDragEnd(map.markers.get(0));
		click(activity, R.id.layClearLocation);
		Intent result = click(activity, R.id.btnOk);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(result.getBooleanExtra("LocationCleared", false));
		assertFalse(result.hasExtra("Latitude") || result.hasExtra("Longitude"));
		// Without a country to fall back on, clearing leaves the map empty.
		activity = Robolectric.buildActivity(EditMapActivity.class, mapIntent("10.5", "20.25", null)).setup().get();
		click(activity, R.id.layClearLocation);
		assertTrue(mapOf(activity).markers.isEmpty());

		activity = Robolectric.buildActivity(EditMapActivity.class, mapIntent("10.5", "20.25", "fr")).setup().get();
		// Cancel finishes the screen with RESULT_CANCELED.
		click(activity, R.id.btnCancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void currentLocationNeedsGpsThenUsesItsFix() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// On SDK 35 Settings.Secure.isLocationProviderEnabled asks the "location" system service,
		// which the host does not tie to its LocationManager: answer from the LocationManager.
		ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, (ILocationManager) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { ILocationManager.class },
				(proxy, method, args) -> method.getName().equals("isProviderEnabledForUser") ? lm.isProviderEnabled((String) args[0]) : null));
		// With GPS off, Current location shows a "GPS Status" alert instead of waiting for a
		// position.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity activity = Robolectric.buildActivity(EditMapActivity.class, mapIntent(null, null, "fr")).setup().get();
		click(activity, R.id.layCurrentLocation);
		assertEquals("GPS Status", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(activity, R.id.layCurrentLocation);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.125);
		// simulateLocation delivers the location to the registered listener. Idling the looper
		// runs that callback, which places the one marker at 51.5.
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = mapOf(activity);
		assertEquals(1, map.markers.size());
		assertEquals(51.5, map.markers.get(0).getPosition().latitude, 0);

		// A second tap asks for a new fix.
		click(activity, R.id.layCurrentLocation);
		fix.setLatitude(52.25);
		// The second tap must register again: without a new request, this later position would not
		// move the marker.
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(52.25, map.markers.get(0).getPosition().latitude, 0);
		// OK returns the last location as double extras, with LocationCleared false.
		Intent result = click(activity, R.id.btnOk);
		assertEquals(52.25, result.getDoubleExtra("Latitude", 0), 0);
		assertEquals(-0.125, result.getDoubleExtra("Longitude", 0), 0);
		assertFalse(result.getBooleanExtra("LocationCleared", true));
	}
}
