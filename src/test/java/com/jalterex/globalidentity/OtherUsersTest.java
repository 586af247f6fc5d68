/*
 * Robolectric tests that drive the screens for finding and viewing other users against
 * TestSupport's RestServer, checking both what the views show and what the server ends up holding.
 * Each test starts from TestSupport.reset, logs a user in, seeds server accounts, builds an
 * activity from an Intent, and waits for its asynchronous calls before asserting. The helpers
 * share the device database: switchTo rewrites the stored credentials, so later screens and
 * notifications() act as that account. Any call that depends on who is logged in must therefore
 * follow the matching switchTo. requestFavorite and notifications combine these to create
 * favorite-request notifications for the notification-view tests.
 */
package com.jalterex.globalidentity;

import static com.jalterex.globalidentity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalterex.globalidentity.util.DBHelper;
import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.MyConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import server.RestServer;

/** Search, discover, another user's profile, who favorited me, notification actions. */
@RunWith(RobolectricTestRunner.class)
public class OtherUsersTest {

	/**
	 * Password given to every seeded account; switchTo stores its MD5 so the device credentials
	 * match the server account.
	 */
	private static final String PW = "secret1";
	/**
	 * The same static RestServer that TestSupport holds, so accounts seeded here are the ones the
	 * app's calls read and change.
	 */
	private final RestServer server = TestSupport.server;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Runs before every test because server and the app's database are shared across tests in
		// this class.
		TestSupport.reset();
	}

	private String str(int id) {
		return context.getString(id);
	}

	/**
	 * Throws ClassCastException if the id belongs to a view that is not a TextView.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * setup() takes the activity through create, start and resume. Requests it sends may still be
	 * pending when this returns, which is why callers wait before asserting.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Opens another user's profile through the "UserId" extra, the same key that the search and
	 * discover tests expect on the intents they start.
	 */
	private SearchUserViewActivity profile(int userId) {
		return start(SearchUserViewActivity.class, new Intent(context, SearchUserViewActivity.class).putExtra("UserId", userId));
	}

	/**
	 * Remembering the dialog shown before the click makes the wait ignore an alert left over from
	 * an earlier step; only a new AlertDialog's message is returned.
	 */
	private static String clickForDialog(Activity activity, int id) {
		Dialog before = ShadowDialog.getLatestDialog();
		activity.findViewById(id).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** The device logs in as an existing server user. */
	private void switchTo(int userId) {
		// Writes the four settings the client reads: the email and MD5 password of the account, a
		// token from server.login, and the id. The app then acts as that user without going
		// through the log-in screen.
		DBHelper db = JalteRexApplication.getInstance().getDbHelper();
		db.setSettingValue(Model.SettingKeys.userName.toString(), server.account(userId).email);
		db.setSettingValue(Model.SettingKeys.password.toString(), JalteRexApplication.getInstance().getMD5(PW));
		db.setSettingValue(Model.SettingKeys.authToken.toString(), server.login(userId));
		db.setSettingValue(Model.SettingKeys.userId.toString(), String.valueOf(userId));
	}

	/** The user "from" taps add to favorites on the private user's profile. */
	private void requestFavorite(int from, int to) {
		// Leaves the device logged in as "from"; callers switchTo the recipient before reading
		// notifications.
		switchTo(from);
		SearchUserViewActivity p = profile(to);
		// btnFavorite is only used once it is visible, so the click cannot land before the profile
		// has loaded.
		waitFor(() -> p.findViewById(R.id.btnFavorite).getVisibility() == View.VISIBLE);
		clickForDialog(p, R.id.btnFavorite);
	}

	/** GetMyNotifications for the device's user, as NotificationsFragment asks for it. */
	private static List<Model.Notification> notifications() {
		// A list is used so the anonymous callback can hand back its result through an effectively
		// final local. Its first element is the answer.
		List<List<Model.Notification>> got = new ArrayList<>();
		String token = JalteRexApplication.getInstance().getDbHelper().getSettingValueForkey(Model.SettingKeys.authToken.toString());
		JalteRexApplication.getInstance().getClient().GetMyNotifications(token, new Callback<Model.GetMyNotificationsResponse>() {
			public void success(Model.GetMyNotificationsResponse r, Response response) {
				got.add(r.Notifications);
			}

			public void failure(RetrofitError error) {
				// Rethrowing makes a server error surface as an exception instead of leaving
				// waitFor to wait for a list that never comes.
				throw error;
			}
		});
		waitFor(() -> !got.isEmpty());
		return got.get(0);
	}

	private NotificationViewActivity open(Model.Notification n) {
		// The Notification object itself travels in the "Notification" extra. The already-answered
		// test reopens the same object after handling it.
		return start(NotificationViewActivity.class, new Intent(context, NotificationViewActivity.class).putExtra("Notification", n));
	}

	private RestServer.Note note(int id) {
		// Finds the server's record for a notification Id; get() throws NoSuchElementException
		// when none matches, which fails the test.
		return server.notifications.stream().filter(x -> x.n.Id == id).findFirst().get();
	}

	@Test
	public void wildcardSearchListsMatchingUsersAndTapOpensProfile() {
		TestSupport.loggedIn("mia@example.com", PW, "Mia Stone");
		int anna = server.addUser("anna@example.com", PW, "Anna Berg", "de");
		server.addUser("tom@example.com", PW, "Tom Hill", "fr");
		SearchResultsActivity a = start(SearchResultsActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nna"));
		ListView list = (ListView) a.findViewById(R.id.lstResults);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Anna Berg", text(row, R.id.txtName));
		assertEquals(server.account(anna).info.Code, text(row, R.id.txtCode));
		assertEquals("Germany", text(row, R.id.txtCountry));
		assertEquals(R.drawable.de, shadowOf(((ImageView) row.findViewById(R.id.imgCountry)).getDrawable()).getCreatedFromResId());

		// Tapping the row must start SearchUserViewActivity carrying Anna's id.
		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchUserViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(anna, next.getIntExtra("UserId", 0));

		// A row that showed a user without a country, reused for Anna, shows her flag again.
		server.addUser("hanna@example.com", PW, "Hanna Roe", "");
		// onNewIntent reruns the search on the same activity; Hanna also contains "nna", so the
		// count rises to 2.
		a.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nna"));
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Row 1's view (Hanna, who has no country) is passed back as convertView for row 0, so
		// Anna's flag must be made visible again.
		View recycled = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
		assertEquals("Anna Berg", text(recycled, R.id.txtName));
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.imgCountry).getVisibility());
	}

	@Test
	public void searchNeedsThreeCharactersAndQueryExtraSearchesExactly() {
		TestSupport.loggedIn("mia@example.com", PW, "Mia Stone");
		server.addUser("anna@example.com", PW, "Anna Berg", "de");
		start(SearchResultsActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ab"));
		assertEquals(str(R.string.searchLengthMustBe3), ShadowToast.getTextOfLatestToast());

		SearchResultsActivity none = start(SearchResultsActivity.class, new Intent(context, SearchResultsActivity.class).putExtra("query", "Anna"));
		waitFor(() -> none.findViewById(R.id.txtNoResults).getVisibility() == View.VISIBLE);
		SearchResultsActivity exact = start(SearchResultsActivity.class, new Intent(context, SearchResultsActivity.class).putExtra("query", "anna berg"));
		ListView list = (ListView) exact.findViewById(R.id.lstResults);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals(View.GONE, exact.findViewById(R.id.txtNoResults).getVisibility());
	}

	@Test
	public void discoverListsOtherUsersPageByPage() {
		TestSupport.loggedIn("mia@example.com", PW, "Mia Stone");
		// Twenty-five other users is more than the first page of 20. Ending at exactly 25 after
		// paging also shows that the logged-in user is not listed.
		for (int i = 1; i <= 25; i++)
			server.addUser("u" + i + "@example.com", PW, "User " + i, "us");
		// Only u1 has a picture, so tile 0 carries a URL and tile 1 (User 2) carries none.
		server.account("u1@example.com").info.ProfileImageUrl = MyConstants.ServerUrl + "/images/u1.png";
		DiscoverUsersActivity a = start(DiscoverUsersActivity.class, new Intent(context, DiscoverUsersActivity.class));
		GridView grid = (GridView) a.findViewById(R.id.photoGrid);
		waitFor(() -> grid.getCount() >= 20);
		assertEquals(20, grid.getCount());
		// A tile that showed a picture, reused for a user without one, drops the picture's URL.
		View tile = grid.getAdapter().getView(0, null, grid);
		assertEquals(MyConstants.ServerUrl + "/images/u1.png", ((NetworkImageView) tile.findViewById(R.id.imgUser)).getImageURL());
		assertNull(((NetworkImageView) grid.getAdapter().getView(1, tile, grid).findViewById(R.id.imgUser)).getImageURL());

		// Selecting position 19, the last loaded tile, loads the next page of 5.
		grid.setSelection(19);
		waitFor(() -> grid.getCount() == 25);
		assertEquals("User 25", text(grid.getAdapter().getView(24, null, grid), R.id.txtName));
		// Clicking position 24 must start the profile with User 25's id.
		grid.performItemClick(null, 24, 0);
		assertEquals(server.account("u25@example.com").info.UserId, shadowOf(a).getNextStartedActivity().getIntExtra("UserId", 0));
	}

	@Test
	public void publicProfileShowsDataMessagesAndAddsToFavorites() {
		int me = TestSupport.loggedIn("mia@example.com", PW, "Mia Stone");
		int anna = server.addUser("anna@example.com", PW, "Anna Berg", "de");
		Model.UserInfo3 info = server.account(anna).info;
		info.Description = "Painter";
		info.Website1 = "http://anna.example.com";
		Model.ContactNumber number = new Model.ContactNumber();
		number.Number = "+49 30 1234";
		number.ContactNumberTypeId = 1;
		info.ContactNumbers.add(number);
		Model.Email email = new Model.Email();
		email.EmailId = "work@anna.example.com";
		info.Emails.add(email);

		SearchUserViewActivity a = profile(anna);
		waitFor(() -> "Anna Berg".equals(text(a, R.id.txtName)));
		assertEquals(info.Code, text(a, R.id.txtCode));
		assertEquals("Germany", text(a, R.id.txtCountry));
		assertEquals("Painter", text(a, R.id.txtDescription));
		assertEquals("http://anna.example.com", text(a, R.id.txtWebsite));
		assertEquals(View.GONE, a.findViewById(R.id.lblPrivate).getVisibility());
		ExpandableListView groups = (ExpandableListView) a.findViewById(R.id.multi_list);
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		assertEquals(str(R.string.contactNumbers), adapter.getGroup(0));
		assertEquals("+49 30 1234", text(adapter.getChildView(0, 0, true, null, groups), R.id.txtItem));
		assertEquals("work@anna.example.com", text(adapter.getChildView(1, 0, true, null, groups), R.id.txtItem));

		// The new-message icon opens MessageActivity with Anna as the other party: her id, name
		// and an image URL extra.
		a.findViewById(R.id.imgNewMessage).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(anna, chat.getIntExtra("FromUserId", 0));
		assertEquals("Anna Berg", chat.getStringExtra("FromUserName"));
		assertTrue(chat.hasExtra("FromUserImageUrl"));

		// On a public profile, adding to favorites takes effect on the server at once, and the
		// button then hides.
		assertEquals(str(R.string.addToFavoriteMessage), clickForDialog(a, R.id.btnFavorite));
		assertTrue(server.account(me).favorites.contains(anna));
		assertEquals(View.GONE, a.findViewById(R.id.btnFavorite).getVisibility());
	}

	@Test
	public void privateProfileHidesDetailsAndAddToFavoritesSendsRequest() {
		int me = TestSupport.loggedIn("mia@example.com", PW, "Mia Stone");
		int anna = server.addUser("anna@example.com", PW, "Anna Berg", "de");
		server.account(anna).settings.IsPublicProfile = false;
		server.account(anna).info.Description = "Painter";

		SearchUserViewActivity a = profile(anna);
		waitFor(() -> "Anna Berg".equals(text(a, R.id.txtName)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.lblPrivate).getVisibility());
		assertEquals("", text(a, R.id.txtDescription));
		assertEquals(str(R.string.favoriteRequestSubmitted), clickForDialog(a, R.id.btnFavorite));
		assertFalse(server.account(me).favorites.contains(anna));

		// Needed so notifications() sends Anna's token and reads her list.
		switchTo(anna);
		List<Model.Notification> ns = notifications();
		assertEquals(1, ns.size());
		assertEquals(1, ns.get(0).NotificationTypeId);
		assertEquals(me, ns.get(0).FromUserId);
		assertEquals("Mia Stone", ns.get(0).FromUserName);
	}

	@Test
	public void whoFavoritedMeListsThemAndLongPressRemovesOne() {
		int me = TestSupport.loggedIn("mia@example.com", PW, "Mia Stone");
		int anna = server.addUser("anna@example.com", PW, "Anna Berg", "de");
		int tom = server.addUser("tom@example.com", PW, "Tom Hill", "fr");
		server.account(anna).favorites.add(me);
		server.account(tom).favorites.add(me);

		WhoFavoritedMeActivity a = start(WhoFavoritedMeActivity.class, new Intent(context, WhoFavoritedMeActivity.class));
		ListView list = (ListView) a.findViewById(R.id.lstFavorites);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Anna Berg", text(list.getAdapter().getView(0, null, list), R.id.txtName));

		// The listener is called directly with a null view, since the test only needs the
		// position.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.ConfirmRemoveFavorite), shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertFalse(server.account(anna).favorites.contains(me));
		assertTrue(server.account(tom).favorites.contains(me));

		shadowOf(list).performItemClick(0);
		assertEquals(tom, shadowOf(a).getNextStartedActivity().getIntExtra("UserId", 0));
	}

	@Test
	public void favoriteRequestApprovedOrRejectedInNotificationView() {
		int me = TestSupport.loggedIn("mia@example.com", PW, "Mia Stone");
		server.account(me).settings.IsPublicProfile = false;
		int anna = server.addUser("anna@example.com", PW, "Anna Berg", "de");
		int tom = server.addUser("tom@example.com", PW, "Tom Hill", "fr");
		requestFavorite(anna, me);
		requestFavorite(tom, me);
		switchTo(me);
		List<Model.Notification> ns = notifications();
		assertEquals(tom, ns.get(0).FromUserId);

		NotificationViewActivity a = open(ns.get(1));
		assertEquals("Anna Berg", text(a, R.id.txtName));
		assertEquals("Germany", text(a, R.id.txtCountry));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layApproveButtons).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btnDelete).getVisibility());
		// Opening the request alone marks it read on the server before any button is pressed.
		waitFor(() -> note(ns.get(1).Id).n.IsRead);
		a.findViewById(R.id.btnApprove).performClick();
		waitFor(a::isFinishing);
		assertTrue(server.account(anna).favorites.contains(me));
		assertTrue(server.notifications.stream().anyMatch(x -> x.toUserId == anna && x.n.NotificationTypeId == 4));

		NotificationViewActivity b = open(ns.get(0));
		b.findViewById(R.id.btnReject).performClick();
		waitFor(b::isFinishing);
		assertFalse(server.account(tom).favorites.contains(me));
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void adminMessageToMeCanBeDeleted() {
		int me = TestSupport.loggedIn("mia@example.com", PW, "Mia Stone");
		server.sendAdminMessage(me, "Welcome, Mia");
		server.sendAdminMessage(null, "News for everyone");
		List<Model.Notification> ns = notifications();

		NotificationViewActivity toAll = open(ns.get(0));
		assertEquals(str(R.string.toAll), text(toAll, R.id.txtCode));
		assertEquals(View.GONE, toAll.findViewById(R.id.btnDelete).getVisibility());

		NotificationViewActivity toMe = open(ns.get(1));
		assertEquals("Welcome, Mia", text(toMe, R.id.txtMessage));
		assertEquals(str(R.string.toMe), text(toMe, R.id.txtCode));
		assertEquals(View.GONE, toMe.findViewById(R.id.layApproveButtons).getVisibility());
		assertEquals(View.VISIBLE, toMe.findViewById(R.id.btnDelete).getVisibility());
		toMe.findViewById(R.id.btnDelete).performClick();
		waitFor(toMe::isFinishing);
		assertTrue(note(ns.get(1).Id).deleted);
		assertTrue(note(ns.get(1).Id).n.IsRead);
		assertEquals(1, notifications().size());
	}

	@Test
	public void serverErrorsShowDialogsAndOfflineShowsToast() {
		int me = TestSupport.loggedIn("mia@example.com", PW, "Mia Stone");
		profile(999);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("User not found.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

		// A favorite request answered already: the screen stays with the server's message.
		int anna = server.addUser("anna@example.com", PW, "Anna Berg", "de");
		server.account(me).settings.IsPublicProfile = false;
		requestFavorite(anna, me);
		switchTo(me);
		Model.Notification request = notifications().get(0);
		// Rejecting first answers the request. Reopening the same Notification and approving then
		// yields the server's refusal, and the screen stays open.
		NotificationViewActivity first = open(request);
		first.findViewById(R.id.btnReject).performClick();
		waitFor(first::isFinishing);
		NotificationViewActivity again = open(request);
		assertEquals("This request has already been answered.", clickForDialog(again, R.id.btnApprove));
		assertFalse(again.isFinishing());

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, each of the three screens must show the noInternet toast. The
		// screen's name is the assertion message, so a failure names the screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		for (Class<? extends Activity> screen : java.util.Arrays.asList(SearchUserViewActivity.class, DiscoverUsersActivity.class, WhoFavoritedMeActivity.class)) {
			ShadowToast.reset();
			start(screen, new Intent(context, screen).putExtra("UserId", anna));
			assertEquals(screen.getSimpleName(), str(R.string.noInternet), ShadowToast.getTextOfLatestToast());
		}
	}
}
