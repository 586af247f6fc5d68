/*
 * Robolectric tests of chat between user A, logged in on this device, and user B. They cover
 * paging and polling in MessageActivity, blocking, deleting, push messages, notifications and
 * device-token refresh. Messages are sent straight through the app's REST client with a token from
 * server.login, so B can write to A without a second device. Services the app starts are not run
 * until runStartedServices drains them, and every chat opened is recorded so tearDown can pause it
 * and stop its polling.
 */
package com.jalterex.globalidentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalterex.globalidentity.util.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import server.RestServer;

/** Chat, push message, device token: user A (logged in here) and user B. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private final RestServer server = TestSupport.server;
	private final JalteRexApplication app = JalteRexApplication.getInstance();
	/**
	 * Records every chat that open creates, for tearDown.
	 */
	private final List<ActivityController<MessageActivity>> opened = new ArrayList<>();
	/**
	 * b is the chat partner and a is the logged-in user; setUp creates b first.
	 */
	private int a, b;

	@Before
	public void setUp() {
		TestSupport.reset();
		b = server.addUser("bob@example.com", "secret1", "Bob Brown", "us");
		a = TestSupport.loggedIn("ann@example.com", "secret1", "Ann Adams");
	}

	@After
	public void tearDown() {
		// Pausing stops the chat's polling timer.
		for (ActivityController<MessageActivity> c : opened)
			c.pause().stop().destroy();
	}

	/** User from sends text to user to through the server, with a token of from's; returns its MessageId. */
	private long send(int from, int to, String text) {
		Model.SendMessageRequest req = new Model.SendMessageRequest();
		req.ToUserId = to;
		req.Message = text;
		// An array, so the anonymous callback can write it; a failure or an ErrorOccurred response
		// leaves it false.
		final boolean[] done = { false };
		app.getClient().SendMessage(server.login(from), req, new Callback<Model.GeneralResponse>() {
			@Override
			public void success(Model.GeneralResponse r, Response response) {
				done[0] = !r.ErrorOccurred;
			}

			@Override
			public void failure(RetrofitError error) {
			}
		});
		TestSupport.waitFor(() -> done[0]);
		// Takes the server's last stored message as the one just sent.
		return server.messages.get(server.messages.size() - 1).MessageId;
	}

	/** Opens A's chat with B as the conversations list does for a notification (FromUserId only). */
	private MessageActivity open() {
		Intent intent = new Intent(app, MessageActivity.class).putExtra("FromUserId", b);
		ActivityController<MessageActivity> c = Robolectric.buildActivity(MessageActivity.class, intent).setup();
		opened.add(c);
		// Advances the main looper by 200 ms of fake time, so work the first load posts to the
		// main thread has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return c.get();
	}

	/** Runs the services the app started, as the system would. */
	private void runStartedServices() throws Exception {
		Intent intent;
		// getNextStartedService consumes each intent, so the loop ends once the queue is empty;
		// services started while it runs are picked up too.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Each service gets create and one start command with start id 1.
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	private static String header(MessageActivity chat) {
		return ((TextView) chat.getActionBar().getCustomView().findViewById(R.id.txtFullName)).getText().toString();
	}

	private static ListView list(MessageActivity chat) {
		return (ListView) chat.findViewById(R.id.list_view_messages);
	}

	/** The texts the chat shows, top to bottom. */
	private static List<String> texts(MessageActivity chat) {
		List<String> texts = new ArrayList<>();
		ListAdapter adapter = list(chat).getAdapter();
		// The adapter may not be set yet; rows that are not messages, such as the load-more
		// header, are skipped.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Model.Message)
				texts.add(((Model.Message) adapter.getItem(i)).Message);
		return texts;
	}

	/** The row drawn for the message at texts index i. */
	private static View row(MessageActivity chat, int i) {
		ListView lv = list(chat);
		// Positions past any header views, so index i lines up with texts.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	private static boolean onRight(View row) {
		// Only the horizontal gravity bits count, so a vertical gravity on the row does not change
		// the answer.
		return (((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void type(MessageActivity chat, String text) {
		((EditText) chat.findViewById(R.id.inputMsg)).setText(text);
		chat.findViewById(R.id.btnSend).performClick();
	}

	@Test
	public void chatShowsNewestPageLoadsOlderSendsPollsAndMarksRead() throws Exception {
		// With 12 messages and a first page of 10, m3 to m12 show first, and m1 and m2 come with
		// load more.
		for (int i = 1; i <= 12; i++)
			send(b, a, "m" + i);
		MessageActivity chat = open();

		TestSupport.waitFor(() -> "Bob Brown".equals(header(chat)) && texts(chat).size() == 10);
		assertEquals("Bob Brown", app.getDbHelper().getUserDetails(b).FullName);
		assertEquals("m3", texts(chat).get(0));
		assertEquals("m12", texts(chat).get(9));

		// The load-more header is at position 0 of the list's adapter.
		list(chat).getAdapter().getView(0, null, list(chat)).findViewById(R.id.lblLoadMore).performClick();
		TestSupport.waitFor(() -> texts(chat).size() == 12);
		assertEquals("m1", texts(chat).get(0));

		runStartedServices();
		// Running the started services marks all 12 messages read on the server.
		TestSupport.waitFor(() -> server.readMessages.size() == 12);

		type(chat, "hello");
		// A's message is shown at index 12 and the input is cleared at once, before any service
		// has sent it.
		assertEquals("hello", texts(chat).get(12));
		assertEquals("", ((EditText) chat.findViewById(R.id.inputMsg)).getText().toString());
		View mine = row(chat, 12), theirs = row(chat, 0);
		assertTrue(onRight(mine));
		assertFalse(onRight(theirs));
		assertEquals("hello", text(mine, R.id.txtMsg));
		// A row from B is on the left, and its lblMsgFrom shows the message's CreatedDate, here
		// m1's.
		assertEquals(server.messages.get(0).CreatedDate, text(theirs, R.id.lblMsgFrom));
		runStartedServices();
		TestSupport.waitFor(() -> "hello".equals(server.messages.get(server.messages.size() - 1).Message));
		assertEquals(a, server.messages.get(12).FromUserId);

		send(b, a, "new");
		TestSupport.waitFor(() -> texts(chat).contains("new"));
		// Each message once: the older page and A's own message are not polled in again.
		assertEquals(14, texts(chat).size());

		// The session expires: the polling renews it and goes on.
		server.account(a).tokens.clear();
		send(b, a, "later");
		TestSupport.waitFor(() -> texts(chat).contains("later"));
	}

	@Test
	public void blockFlipsMenuAndSendThenDeleteEmptiesConversation() {
		send(b, a, "hi");
		MessageActivity chat = open();
		TestSupport.waitFor(() -> texts(chat).size() == 1);
		Menu menu = shadowOf(chat).getOptionsMenu();
		MenuItem block = menu.findItem(R.id.action_block_user);
		View btnSend = chat.findViewById(R.id.btnSend);

		// Blocking disables send and swaps the menu title; selecting the item again reverses both.
		chat.onOptionsItemSelected(block);
		TestSupport.waitFor(() -> !btnSend.isEnabled());
		assertEquals(chat.getString(R.string.unblock_user), block.getTitle().toString());
		assertEquals(Collections.singleton(b), server.account(a).blocked);

		chat.onOptionsItemSelected(block);
		TestSupport.waitFor(() -> btnSend.isEnabled());
		assertEquals(chat.getString(R.string.block_user), block.getTitle().toString());
		assertTrue(server.account(a).blocked.isEmpty());

		chat.onOptionsItemSelected(menu.findItem(R.id.action_delete_messages));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> texts(chat).isEmpty());
		assertTrue(server.messages.isEmpty());
	}

	@Test
	public void emptyInputSendsNothingBlockedSendRefusedOfflineToast() throws Exception {
		// Because B blocked A, the server refuses A's messages to B.
		server.account(b).blocked.add(a);
		MessageActivity chat = open();
		// No messages means no load-more header.
		TestSupport.waitFor(() -> "Bob Brown".equals(header(chat)) && list(chat).getHeaderViewsCount() == 0);
		runStartedServices();

		type(chat, "");
		// Empty input starts no service and adds no row.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(texts(chat).isEmpty());

		type(chat, "hi");
		runStartedServices();
		// The refusal arrives as a toast once the send service has run, and the server stores
		// nothing.
		TestSupport.waitFor(() -> chat.getString(R.string.userBlockedYouCannotSendMessage).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.messages.isEmpty());

		// Offline: the header comes from the userdetails cache the first visit filled.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MessageActivity offline = open();
		assertEquals("Bob Brown", header(offline));
		assertEquals(chat.getString(R.string.noInternet), ShadowToast.getTextOfLatestToast());
	}

	private void push(int from, long msgId) {
		Bundle data = new Bundle();
		data.putString("Message", "hi");
		data.putString("Title", "New message");
		data.putString("FromUser", String.valueOf(from));
		// Sent as a string; the notification intent later carries it as the int 2.
		data.putString("Type", "2");
		data.putString("MsgId", String.valueOf(msgId));
		// The service is created directly and handed the push, as the messaging library would
		// deliver it.
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("sender", data);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void pushInBackgroundBecomesNotificationOpeningHome() {
		push(b, send(b, a, "hi"));
		// With no chat open, each push becomes one notification.
		assertEquals(1, notifications().size());
		Intent intent = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("IsFromNotification", false));
		assertEquals(2, intent.getIntExtra("Type", 0));
		assertEquals(String.valueOf(b), intent.getStringExtra("FromUserId"));

		// A second sender's notification opens that sender's chat; the first keeps its own.
		int c = server.addUser("carl@example.com", "secret1", "Carl Cole", "us");
		push(c, send(c, a, "yo"));
		assertEquals(2, notifications().size());
		List<String> senders = new ArrayList<>();
		for (Notification n : notifications())
			senders.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("FromUserId"));
		assertTrue(senders.containsAll(Arrays.asList(String.valueOf(b), String.valueOf(c))));
	}

	@Test
	public void pushForReadMessageDroppedAndOnScreenConversationsReload() throws Exception {
		long read = send(b, a, "read already");
		server.readMessages.add(read);
		push(b, read);
		// A push for a message the server already counts as read produces no notification.
		assertTrue(notifications().isEmpty());

		final int[] reloads = { 0 };
		// A stub fragment counts reload calls instead of loading anything.
		app.setMessagesListFragment(new MessagesListFragment() {
			@Override
			public void LoadUserMessages(boolean showProgressDialog) {
				reloads[0]++;
			}
		});
		MessageActivity chat = open();
		TestSupport.waitFor(() -> texts(chat).size() == 1);
		int c = server.addUser("carl@example.com", "secret1", "Carl Cole", "us");
		// Baselines taken, because opening the chat may already have reloaded or beeped.
		int before = reloads[0], tones = ShadowToneGenerator.getPlayedTones().size();

		// From another user while A chats with B: the conversations list reloads with a beep.
		push(c, send(c, a, "yo"));
		assertEquals(before + 1, reloads[0]);
		assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
		// From B, whose chat is open: the chat's polling shows it, nothing else happens.
		push(b, send(b, a, "again"));
		// A push from the open chat's partner neither reloads the conversations list nor notifies.
		assertEquals(before + 1, reloads[0]);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void tokenRefreshSendsNewTokenAndStoresRegId() {
		SharedPreferences prefs = app.getSharedPreferences("UserDetails", 0);
		// The "UserDetails" preferences hold the device token under regId; the server lists the
		// same old token.
		prefs.edit().putString("regId", "old-token").commit();
		server.account(a).deviceTokens.add("old-token");

		Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
		TestSupport.waitFor(() -> !"old-token".equals(prefs.getString("regId", "")));
		String token = prefs.getString("regId", "");
		assertTrue(token.startsWith("iid-"));
		// The refreshed token replaced the old one on the server, which now holds only the new
		// one.
		assertEquals(Collections.singletonList(token), server.account(a).deviceTokens);
	}
}
