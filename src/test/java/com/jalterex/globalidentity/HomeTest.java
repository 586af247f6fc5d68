/*
 * Robolectric tests of HomeActivity and SplashActivity as met by a user who is already logged in.
 * setUp resets TestSupport, keeps the application and logs in Ann Lee, whose id is kept in me.
 * Tests then shape her account and add other users on TestSupport.server, build HomeActivity and
 * tap its right drawer by position. Positions 0 to 4 show UserViewFragment, FavoritesFragment,
 * MessagesListFragment, NotificationsFragment and SettingsFragment, and 5 asks to log out. Helpers
 * wait for lists to fill, pop the next started activity and check its class, search view trees by
 * type, and make HTTP calls as another user's app would, so messages and favorites reach Ann
 * through the server's endpoints.
 */
package com.jalterex.globalidentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalterex.globalidentity.util.AppPreferences;
import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.MyConstants;
import com.jalterex.globalidentity.util.WebClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import retrofit.RestAdapter;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import server.RestServer;

/** Home screen, own profile, favorites, conversations, notifications list, log out,
 * the app start when logged in, and HomeActivity's device registration, as a logged-in user meets them. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Set in setUp from JalteRexApplication.getInstance(); the tests read its preferences,
	 * database settings and current user.
	 */
	JalteRexApplication app;
	RestServer server = TestSupport.server;
	/**
	 * Ann's user id, returned by TestSupport.loggedIn in setUp.
	 */
	int me;

	@Before
	public void setUp() {
		TestSupport.reset();
		app = JalteRexApplication.getInstance();
		me = TestSupport.loggedIn("ann@example.org", "secret1", "Ann Lee");
	}

	static HomeActivity home(Intent intent) {
		// setup() takes the activity through create, start and resume, so its first server calls
		// have already been started.
		return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
	}

	static Fragment shown(HomeActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Taps a drawer entry. */
	static void pick(HomeActivity home, int position) {
		// Idling the main looper commits the fragment transaction the click posts, so shown() then
		// sees the new fragment.
		shadowOf((ListView) home.findViewById(R.id.right_drawer)).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list of the drawer entry at position, once it shows count rows. */
	static ListView list(HomeActivity home, int position, int listId, int count) {
		pick(home, position);
		ListView list = (ListView) home.findViewById(listId);
		// Waits until both the adapter count and the laid-out child count equal count, so that
		// getChildAt works for every item. This suits only lists short enough to show every row at
		// once.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() == count);
		return list;
	}

	static Intent started(HomeActivity home, Class<?> screen) {
		// Removes the next started activity from the queue, so repeated calls check launches in
		// the order they happened.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static <T extends View> T find(View v, Class<T> type) {
		// Depth-first search: the loop does not run when v itself matches. Otherwise it returns
		// the first match among the children in order, or null if there is none.
		for (int i = 0; !type.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return type.isInstance(v) ? type.cast(v) : null;
	}

	static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no dialog has been shown or the latest one is closed, so a leftover
		// alert is not taken for a new one.
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	SharedPreferences userDetails() {
		// "UserDetails" is where the device registration id is kept under "regId".
		return app.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
	}

	/** A call another user's app makes. */
	static void call(String token, String path, String json) throws Exception {
		// The other user's session token goes in Authorization. With a body, the request sends
		// JSON, and setDoOutput makes it a POST; without one, it is a GET. Any status other than
		// 200 fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL(MyConstants.ServerUrl + path).openConnection();
		c.setRequestProperty("Authorization", token);
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes("UTF-8"));
			}
		}
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	@Test
	public void drawerShowsEachScreenAndMenuSearchesNotifiesAndDiscovers() {
		server.addUser("bob@example.org", "secret2", "Bob Stone", "fr");
		HomeActivity home = home(new Intent());
		assertTrue(shown(home) instanceof UserViewFragment);
		Class<?>[] screens = { UserViewFragment.class, FavoritesFragment.class, MessagesListFragment.class, NotificationsFragment.class, SettingsFragment.class };
		// Walking from the last entry back to 0 makes each pick replace a different fragment, and
		// the loop ends on the profile.
		for (int i = screens.length - 1; i >= 0; i--) {
			pick(home, i);
			assertEquals(screens[i], shown(home).getClass());
		}
		// The notification menu item swaps in NotificationsFragment in place, while discover
		// starts DiscoverUsersActivity.
		shadowOf(home).clickMenuItem(R.id.action_notification);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(home) instanceof NotificationsFragment);
		shadowOf(home).clickMenuItem(R.id.action_discover);
		started(home, DiscoverUsersActivity.class);

		SearchView search = find(home.getWindow().getDecorView(), SearchView.class);
		search.setQuery("bob", false);
		// Typing "bob" without submitting fetches suggestions, and exactly one, Bob Stone, must
		// come back.
		TestSupport.waitFor(() -> search.getSuggestionsAdapter().getCount() == 1);
		// Picking suggestion 0 opens search results with his full name as "query". Submitting
		// instead sends ACTION_SEARCH with the raw "bob" under SearchManager.QUERY.
		find(search, AutoCompleteTextView.class).getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals("Bob Stone", started(home, SearchResultsActivity.class).getStringExtra("query"));
		search.setQuery("bob", true);
		Intent wildcard = started(home, SearchResultsActivity.class);
		assertEquals(Intent.ACTION_SEARCH, wildcard.getAction());
		assertEquals("bob", wildcard.getStringExtra(SearchManager.QUERY));
	}

	@Test
	public void notificationOpensItsList() {
		// Type 1 opens the notifications list. Type 2 opens the messages list and also starts
		// MessageActivity, with the string "7" turned into int 7.
		Intent intent = new Intent().putExtra("IsFromNotification", true).putExtra("Type", 1).putExtra("FromUserId", "0");
		assertTrue(shown(home(intent)) instanceof NotificationsFragment);
		HomeActivity home = home(intent.putExtra("Type", 2).putExtra("FromUserId", "7"));
		assertTrue(shown(home) instanceof MessagesListFragment);
		assertEquals(7, started(home, MessageActivity.class).getIntExtra("FromUserId", 0));
	}

	@Test
	public void ownProfileShowsTheServersDataWithItsGroups() {
		Model.UserInfo3 info = server.account(me).info;
		info.Description = "Likes maps";
		info.Website1 = "http://ann.example.org";
		info.City = "Boston";
		info.ZipCode = "02101";
		info.IsUserVerified = true;
		info.ContactNumbers.add(new Model.ContactNumber());
		info.ContactNumbers.get(0).Number = "555 0100";
		info.Emails.add(new Model.Email());
		info.Emails.get(0).EmailId = "ann@work.example.org";
		info.SocialNetworks.add(new Model.SocialNetwork());
		info.SocialNetworks.get(0).Value = "@ann";
		// Bob saves Ann as a favorite, which gives her favorite count "1".
		server.account(server.addUser("bob@example.org", "secret2", "Bob Stone", "fr")).favorites.add(me);

		HomeActivity home = home(new Intent());
		View root = home.findViewById(R.id.content_frame);
		// The profile loads after setup, so the test waits on the description before reading any
		// field.
		TestSupport.waitFor(() -> "Likes maps".equals(text(root, R.id.txtDescription)));
		assertEquals("Ann Lee", text(root, R.id.txtName));
		assertEquals(info.Code, text(root, R.id.txtCode));
		// The country shows as the country name, then a comma and the city: "United States,
		// Boston".
		assertEquals("United States, Boston", text(root, R.id.txtCountry));
		assertEquals("http://ann.example.org", text(root, R.id.txtWebsite));
		assertEquals("02101", text(root, R.id.txtZipCode));
		// With no PO box set, layPoBox is gone, and IsUserVerified shows imgVerified.
		assertEquals(View.GONE, root.findViewById(R.id.layPoBox).getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.imgVerified).getVisibility());
		assertEquals("1", text(root, R.id.txtFavoriteCount));

		ExpandableListView groups = (ExpandableListView) root.findViewById(R.id.multi_list);
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		// Three groups, each expanded with one child. Building each group and first child view
		// gives a header and item pair in a fixed order.
		assertEquals(3, adapter.getGroupCount());
		String[] shown = new String[6];
		for (int g = 0; g < 3; g++) {
			assertTrue(groups.isGroupExpanded(g));
			shown[2 * g] = text(adapter.getGroupView(g, true, null, groups), R.id.groupName);
			shown[2 * g + 1] = text(adapter.getChildView(g, 0, true, null, groups), R.id.txtItem);
		}
		assertEquals(Arrays.asList("Contact numbers", "555 0100", "Emails", "ann@work.example.org", "Social networks", "@ann"), Arrays.asList(shown));
		root.findViewById(R.id.layFavoriteCount).performClick();
		started(home, WhoFavoritedMeActivity.class);
	}

	@Test
	public void ownProfileWithoutPictureDrawsThePlaceholder() {
		HomeActivity home = home(new Intent());
		View root = home.findViewById(R.id.content_frame);
		TestSupport.waitFor(() -> "Ann Lee".equals(text(root, R.id.txtName)));
		View window = home.getWindow().getDecorView();
		// The window is drawn once into a bitmap of its own size. Then the avatar must have a
		// width and must show avatar_placeholder, since Ann has no picture URL.
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		ImageView avatar = (ImageView) root.findViewById(R.id.imgUser);
		assertTrue(avatar.getWidth() > 0);
		assertEquals(R.drawable.avatar_placeholder, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void favoritesOpenAProfileAndLongPressRemovesOne() {
		int bob = server.addUser("bob@example.org", "secret2", "Bob Stone", "fr");
		int carl = server.addUser("carl@example.org", "secret3", "Carl Diaz", "de");
		server.account(me).favorites.addAll(Arrays.asList(bob, carl));
		HomeActivity home = home(new Intent());
		ListView list = list(home, HomeActivity.FAVORITES, R.id.lstFavorites, 2);
		assertEquals("Bob Stone", text(list.getChildAt(0), R.id.txtName));
		// Bob's country code "fr" is shown as "France"; tapping the row opens his profile with his
		// id as UserId.
		assertEquals("France", text(list.getChildAt(0), R.id.txtCountry));
		shadowOf(list).performItemClick(0);
		assertEquals(bob, started(home, SearchUserViewActivity.class).getIntExtra("UserId", 0));

		// A long press asks for confirmation. OK removes Bob on the server, and the list reloads
		// to Carl alone.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		assertEquals(home.getString(R.string.ConfirmRemoveFavorite), alert());
		ok();
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Carl Diaz", text(list.getChildAt(0), R.id.txtName));
		assertEquals(Collections.singleton(carl), server.account(me).favorites);
	}

	@Test
	public void conversationsShowUnreadCountsAndOpenTheChat() throws Exception {
		int bob = server.addUser("bob@example.org", "secret2", "Bob Stone", "fr");
		int carl = server.addUser("carl@example.org", "secret3", "Carl Diaz", "de");
		String bobToken = server.login(bob);
		// Bob sends Ann two messages, and Ann then sends one to Carl, the last exchange. Carl's
		// row comes first with no unread badge, and Bob's shows 2.
		call(bobToken, "/SendMessage", "{\"ToUserId\":" + me + ",\"Message\":\"Hi\"}");
		call(bobToken, "/SendMessage", "{\"ToUserId\":" + me + ",\"Message\":\"Are you there?\"}");
		call(server.login(me), "/SendMessage", "{\"ToUserId\":" + carl + ",\"Message\":\"Hello Carl\"}");
		HomeActivity home = home(new Intent());
		ListView list = list(home, HomeActivity.MESSAGES, R.id.lstMessages, 2);
		assertEquals("Carl Diaz", text(list.getChildAt(0), R.id.txtName));
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.layNoOfMsg).getVisibility());
		assertEquals("Bob Stone", text(list.getChildAt(1), R.id.txtName));
		assertEquals("2", text(list.getChildAt(1), R.id.txtNoOfMsgs));
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.layNoOfMsg).getVisibility());
		shadowOf(list).performItemClick(1);
		assertEquals(bob, started(home, MessageActivity.class).getIntExtra("FromUserId", 0));

		// A row that showed a partner's picture, reused for a partner without one, drops its URL.
		server.account(carl).info.ProfileImageUrl = MyConstants.ServerUrl + "/images/carl.png";
		// Picking the entry again reloads the conversations, so Carl's new picture URL is read.
		ListView again = list(home, HomeActivity.MESSAGES, R.id.lstMessages, 2);
		// With a null convertView, a fresh row is built for Carl. Reusing it for Bob, who has no
		// picture, must leave the image URL null.
		View row = again.getAdapter().getView(0, null, again);
		assertEquals(server.account(carl).info.ProfileImageUrl, ((NetworkImageView) row.findViewById(R.id.imgUser)).getImageURL());
		assertNull(((NetworkImageView) again.getAdapter().getView(1, row, again).findViewById(R.id.imgUser)).getImageURL());
	}

	@Test
	public void notificationsListFavoriteRequestsAndAdminMessages() throws Exception {
		// Ann's profile is private here, and Bob's SaveAsFavorite call must then show up among her
		// notifications next to the admin message.
		server.account(me).settings.IsPublicProfile = false;
		int bob = server.addUser("bob@example.org", "secret2", "Bob Stone", "fr");
		call(server.login(bob), "/SaveAsFavorite/userId=" + me, null);
		server.sendAdminMessage(me, "Welcome aboard");
		HomeActivity home = home(new Intent());
		ListView list = list(home, HomeActivity.NOTIFICATIONS, R.id.lstNotifications, 2);
		// The admin row shows its text in txtRequest, and the request row shows the sender's name.
		// A tap passes the whole Notification as a serializable extra.
		assertEquals("Welcome aboard", text(list.getChildAt(0), R.id.txtRequest));
		assertEquals("Bob Stone", text(list.getChildAt(1), R.id.txtName));
		shadowOf(list).performItemClick(1);
		Intent view = started(home, NotificationViewActivity.class);
		assertEquals(bob, ((Model.Notification) view.getSerializableExtra("Notification")).FromUserId);
	}

	@Test
	public void notificationsListScrollsThroughBothKindsOfRows() throws Exception {
		server.account(me).settings.IsPublicProfile = false;
		Set<String> expected = new HashSet<>(Arrays.asList("Bob Stone", "Carl Diaz"));
		// The substring gives "Bob" and "Car" as the email names.
		for (String name : expected)
			call(server.login(server.addUser(name.substring(0, 3) + "@example.org", "secret2", name, "fr")), "/SaveAsFavorite/userId=" + me, null);
		// Twelve admin messages plus two requests make 14 rows, more than fit on screen, as the
		// check below confirms.
		for (int i = 0; i < 12; i++) {
			server.sendAdminMessage(me, "News " + i);
			expected.add("News " + i);
		}
		HomeActivity home = home(new Intent());
		pick(home, HomeActivity.NOTIFICATIONS);
		ListView list = (ListView) home.findViewById(R.id.lstNotifications);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 14 && list.getChildCount() > 0);
		assertTrue(list.getChildCount() < 14);
		Set<String> shown = new HashSet<>();
		// Each pass reads the visible rows by adapter position, taking txtName for type 1 and
		// txtRequest otherwise. It then scrolls a third of the height, for at most 50 passes,
		// until all 14 texts are seen. Recycled rows of both kinds must still show the right
		// field.
		for (int scrolls = 0; scrolls < 50 && shown.size() < 14; scrolls++) {
			for (int i = 0; i < list.getChildCount(); i++) {
				Model.Notification n = (Model.Notification) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
				shown.add(text(list.getChildAt(i), n.NotificationTypeId == 1 ? R.id.txtName : R.id.txtRequest));
			}
			list.scrollListBy(list.getHeight() / 3);
		}
		assertEquals(expected, shown);
	}

	@Test
	public void logOutForgetsTheUserAndTheDeviceToken() {
		// The user, the regId and a server device token are set up first, so logout has something
		// to remove in each place.
		AppPreferences.setSignedUser(app, app.getCurrentUserInfo());
		userDetails().edit().putString("regId", "device-1").commit();
		server.account(me).deviceTokens.add("device-1");
		HomeActivity home = home(new Intent());
		// Position 5 is log out, which asks for confirmation before acting.
		pick(home, 5);
		assertEquals(home.getString(R.string.ConfirmLogout), alert());
		ok();
		TestSupport.waitFor(() -> home.isFinishing());
		started(home, MainActivity.class);
		// After logout, the server has neither the device token nor any session. Every setting key
		// is "", the saved and current user are null, and regId is "".
		assertTrue(server.account(me).deviceTokens.isEmpty());
		assertTrue(server.account(me).tokens.isEmpty());
		for (Model.SettingKeys key : Model.SettingKeys.values())
			assertEquals("", app.getDbHelper().getSettingValueForkey(key.toString()));
		assertNull(AppPreferences.getSignedUser(app));
		assertNull(app.getCurrentUserInfo());
		assertEquals("", userDetails().getString("regId", null));

		// A fresh start now goes to MainActivity, the logged-out entry point.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loggedInStartGoesHomeWithSavedUserOrFetchesItFirst() {
		// With no user in memory, the splash fetches Ann asynchronously, then starts HomeActivity
		// and saves her to preferences.
		app.setCurrentUserInfo(null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		Model.UserInfo3 saved = AppPreferences.getSignedUser(app);
		assertEquals(me, saved.UserId);

		// With a saved user, the splash starts HomeActivity at once, without a wait. It uses the
		// saved copy, as "Saved Name" shows.
		saved.FullName = "Saved Name";
		AppPreferences.setSignedUser(app, saved);
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Saved Name", app.getCurrentUserInfo().FullName);
	}

	@Test
	public void screensLeftBeforeTheirCallFailsShowTheError() {
		// A session the server no longer knows and cannot renew.
		server.account(me).tokens.clear();
		// The stored password no longer matches, so the client cannot renew the session.
		server.account(me).passwordMd5 = "changed";
		HomeActivity home = home(new Intent());
		// The profile's own failed load produces the first toast.
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1);
		// Each screen is left at once, while its call is still out.
		for (int position : new int[] { 1, 2, 3, 4, 0 }) {
			// executePendingTransactions switches fragments without idling the looper, so each
			// fragment is replaced while its call is still out.
			shadowOf((ListView) home.findViewById(R.id.right_drawer)).performItemClick(position);
			home.getSupportFragmentManager().executePendingTransactions();
		}
		// Each of the five left screens still reports its failure: 1 + 5 = 6 toasts.
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 6);
		assertEquals(app.getString(R.string.connectionError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeRegistersTheDeviceOnce() {
		home(new Intent());
		// The first HomeActivity registers the device, stores regId and sends that one token to
		// the server.
		TestSupport.waitFor(() -> !userDetails().getString("regId", "").isEmpty());
		assertEquals(Collections.singletonList(userDetails().getString("regId", "")), server.account(me).deviceTokens);
		server.account(me).deviceTokens.clear();
		// With regId already stored, a second HomeActivity sends nothing.
		home(new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.account(me).deviceTokens.isEmpty());
	}

	@Test
	public void errorsShowServerMessageOrToast() {
		// A session the server no longer knows and cannot renew.
		server.account(me).tokens.clear();
		server.account(me).passwordMd5 = "changed";
		home(new Intent());
		// A session that cannot be renewed ends in the connectionError toast.
		TestSupport.waitFor(() -> app.getString(R.string.connectionError).equals(ShadowToast.getTextOfLatestToast()));

		// The stand-in never answers these calls with ErrorOccurred; a canned reply does.
		ReflectionHelpers.setField(app, "client", new RestAdapter.Builder().setEndpoint("http://127.0.0.1:1")
				.setClient(request -> new Response(request.getUrl(), 200, "OK", Collections.<Header>emptyList(),
						new TypedByteArray("application/json", "{\"ErrorOccurred\":true,\"ErrorMessage\":\"No way\"}".getBytes())))
				.build().create(WebClient.iWebClient.class));
		HomeActivity refused = home(new Intent());
		TestSupport.waitFor(() -> "No way".equals(alert()));
		assertEquals(app.getString(R.string.Error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// When logout is refused, the alert shows again, the stored userName stays, and the screen
		// does not finish.
		pick(refused, 5);
		ok();
		TestSupport.waitFor(() -> "No way".equals(alert()));
		assertEquals("ann@example.org", app.getDbHelper().getSettingValueForkey("userName"));
		assertFalse(refused.isFinishing());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline, both the home screen's start and a confirmed logout only toast noInternet, and
		// nothing finishes.
		shadowOf(cm).setActiveNetworkInfo(null);
		HomeActivity home = home(new Intent());
		assertEquals(app.getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
		pick(home, 5);
		ok();
		assertEquals(app.getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
	}
}
