/*
 * Keeps one process-wide instance, reached through getInstance, that holds the database helper
 * opened at start-up, a lazily built REST client and image loader, the signed user, and the
 * screens that push messages reload. onCreate must run first, because it sets the static instance
 * and opens the database that refreshToken and signOut use. A request the server rejects with 403
 * goes through refreshToken, which saves a new token in the settings table for the retried call to
 * read. LifecycleHandler counts activity callbacks to tell whether any screen is showing.
 */
package com.jalterex.globalidentity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.LruCache;
import android.util.Patterns;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.jalterex.globalidentity.util.AppPreferences;
import com.jalterex.globalidentity.util.ConnectionUtil;
import com.jalterex.globalidentity.util.CustomProgressBar;
import com.jalterex.globalidentity.util.DBHelper;
import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.MyConstants;
import com.jalterex.globalidentity.util.WebClient;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import retrofit.RestAdapter;

/**
 * Holds what the screens share: the database, the REST client, the image loader, the signed
 * user and the fragments that push messages reload.
 */
public class JalteRexApplication extends Application {

	private static JalteRexApplication instance;

	private DBHelper dbHelper;
	private WebClient.iWebClient client;
	private ImageLoader imageLoader;
	private Model.UserInfo3 currentUserInfo;
	private MessagesListFragment messagesListFragment;
	private NotificationsFragment notificationsFragment;
	private UserViewFragment userViewFragment;
	private EditProfileActivity editProfileActivity;

	public boolean isMessagesActivityVisible;
	public int chatUserId;
	public final LifecycleHandler lifecycleHandler = new LifecycleHandler();

	public static JalteRexApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The helper is set up with this context, then fetched and opened once here, so the other
		// methods use dbHelper without null checks.
		DBHelper.initializeInstance(this);
		dbHelper = DBHelper.getInstance();
		dbHelper.openDatabase();
		registerActivityLifecycleCallbacks(lifecycleHandler);
	}

	public DBHelper getDbHelper() {
		return dbHelper;
	}

	public WebClient.iWebClient getClient() {
		// Built on first use and reused after that; every call goes to MyConstants.ServerUrl.
		if (client == null) {
			client = new RestAdapter.Builder().setEndpoint(MyConstants.ServerUrl).build()
					.create(WebClient.iWebClient.class);
		}
		return client;
	}

	public CustomProgressBar getPDialog(Context context) {
		// Returns a new dialog on each call, so each caller shows and dismisses its own instance.
		return new CustomProgressBar(context);
	}

	public Typeface getCustom_font() {
		return Typeface.DEFAULT;
	}

	public Typeface getCustom_font_bold() {
		return Typeface.DEFAULT_BOLD;
	}

	public boolean isValidEmail(CharSequence email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public boolean isNetworkAvailable() {
		return ConnectionUtil.hasConnection(this);
	}

	/**
	 * Passwords travel as lower-case MD5 hex.
	 */
	public String getMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// Signum 1 keeps the number non-negative, and %032x pads with leading zeros to the 32
			// hex digits of the 16-byte digest; a digest starting with byte 0x0f would otherwise
			// print only 31 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			// Neither exception is expected, since every Java platform must support MD5 and UTF-8;
			// wrapping keeps getMD5 free of checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	public Model.UserInfo3 getCurrentUserInfo() {
		return currentUserInfo;
	}

	public void setCurrentUserInfo(Model.UserInfo3 userInfo) {
		currentUserInfo = userInfo;
	}

	/**
	 * Logs in again with the stored credentials after the server refused the token (HTTP 403).
	 * Callers are on the main thread, so the blocking call runs on its own thread.
	 *
	 * @return true when a new token was saved.
	 */
	public boolean refreshToken() {
		// The credentials come from the settings table, where signOut blanks them.
		final Model.LoginRequest3 req = new Model.LoginRequest3();
		req.Username = dbHelper.getSettingValueForkey(Model.SettingKeys.userName.toString());
		req.Password = dbHelper.getSettingValueForkey(Model.SettingKeys.password.toString());
		req.DeviceTypeId = MyConstants.DeviceTypeId;
		req.AuthenticateOnly = true;
		// A one-element array lets the anonymous thread hand back its result, because a captured
		// local must be effectively final.
		final Model.LoginResponse3[] resp = new Model.LoginResponse3[1];
		Thread login = new Thread() {
			@Override
			public void run() {
				try {
					resp[0] = getClient().LoginSynchronous(req);
				} catch (Exception e) {
					// Any exception from the call becomes null, and so leads to a false return
					// below.
					resp[0] = null;
				}
			}
		};
		login.start();
		try {
			login.join();
		} catch (InterruptedException e) {
			return false;
		}
		// A missing response, a server error flag or a null token each count as failure and leave
		// the stored token unchanged.
		if (resp[0] == null || resp[0].ErrorOccurred || resp[0].AuthToken == null) {
			return false;
		}
		// Callers re-read authToken from the settings before each retry, so saving it here is what
		// makes the retry send the new token.
		dbHelper.setSettingValue(Model.SettingKeys.authToken.toString(), resp[0].AuthToken);
		return true;
	}

	/**
	 * Forgets the signed user on this device: the settings rows, the saved user and the device
	 * token.
	 */
	public void signOut() {
		for (Model.SettingKeys key : Model.SettingKeys.values()) {
			// Each key is overwritten with an empty string, including the token and the
			// credentials that refreshToken reads.
			dbHelper.setSettingValue(key.toString(), "");
		}
		AppPreferences.clearSignedUser(this);
		currentUserInfo = null;
		getSharedPreferences("UserDetails", MODE_PRIVATE).edit().putString("regId", "").apply();
	}

	public ImageLoader getImageLoader() {
		if (imageLoader == null) {
			RequestQueue queue = Volley.newRequestQueue(this);
			imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
				// Without a sizeOf override, LruCache counts entries, so it keeps at most 50
				// bitmaps of any size and drops the least recently used first.
				private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);

				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		return imageLoader;
	}

	/**
	 * Each setter keeps the last screen registered, and each getter returns null until that screen
	 * has registered.
	 */
	public MessagesListFragment getMessagesListFragment() {
		return messagesListFragment;
	}

	public void setMessagesListFragment(MessagesListFragment fragment) {
		messagesListFragment = fragment;
	}

	public NotificationsFragment getNotificationsFragment() {
		return notificationsFragment;
	}

	public void setNotificationsFragment(NotificationsFragment fragment) {
		notificationsFragment = fragment;
	}

	public UserViewFragment getUserViewFragment() {
		return userViewFragment;
	}

	public void setUserViewFragment(UserViewFragment fragment) {
		userViewFragment = fragment;
	}

	public EditProfileActivity getEditProfileActivity() {
		return editProfileActivity;
	}

	public void setEditProfileActivity(EditProfileActivity activity) {
		editProfileActivity = activity;
	}

	public void playBeep() {
		ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
		tone.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
	}

	/**
	 * Counts started and resumed activities, to tell whether the app is on screen.
	 */
	public static class LifecycleHandler implements ActivityLifecycleCallbacks {
		/**
		 * Start and resume callbacks raise the counters and stop and pause lower them, so each
		 * counts the activities now in that state.
		 */
		private int started, resumed;

		public boolean isApplicationVisible() {
			// Stays above zero while moving between screens, because the platform starts the next
			// activity before it stops the previous one.
			return started > 0;
		}

		public boolean isApplicationInForeground() {
			return resumed > 0;
		}

		@Override
		public void onActivityStarted(Activity activity) {
			started++;
		}

		@Override
		public void onActivityStopped(Activity activity) {
			started--;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			resumed++;
		}

		@Override
		public void onActivityPaused(Activity activity) {
			resumed--;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
