package com.jalterex.globalidentity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalterex.globalidentity.util.AppPreferences;
import com.jalterex.globalidentity.util.DBHelper;
import com.jalterex.globalidentity.util.Model;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Callable;

import server.RestServer;

/**
 * Shared by the job tests: the server stand-in on the app's endpoint, a clean local state and a
 * wait that runs the main looper while Retrofit's calls come back.
 */
public class TestSupport {

	public static final RestServer server = startServer();

	private static RestServer startServer() {
		try {
			return RestServer.start(URI.create(com.jalterex.globalidentity.util.MyConstants.ServerUrl).getPort());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Empties the server and the settings rows that outlive one test (DBHelper is a singleton). */
	public static void reset() {
		server.reset();
		DBHelper db = JalteRexApplication.getInstance().getDbHelper();
		for (Model.SettingKeys key : Model.SettingKeys.values()) {
			db.setSettingValue(key.toString(), "");
		}
		db.openDatabase().execSQL("delete from userdetails");
		db.closeDatabase();
		AppPreferences.setV4Upgrade(RuntimeEnvironment.getApplication(), true);
	}

	/** Runs the main looper until the condition holds, failing after 10 s. */
	public static void waitFor(Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < deadline);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A user on the server, logged in on this device as LoginActivity leaves it; returns the id. */
	public static int loggedIn(String email, String password, String fullName) {
		JalteRexApplication app = JalteRexApplication.getInstance();
		int userId = server.addUser(email, password, fullName, "us");
		DBHelper db = app.getDbHelper();
		db.setSettingValue(Model.SettingKeys.userName.toString(), email);
		db.setSettingValue(Model.SettingKeys.password.toString(), app.getMD5(password));
		db.setSettingValue(Model.SettingKeys.authToken.toString(), server.login(userId));
		db.setSettingValue(Model.SettingKeys.userCode.toString(), server.account(userId).info.Code);
		db.setSettingValue(Model.SettingKeys.userId.toString(), String.valueOf(userId));
		app.setCurrentUserInfo(server.account(userId).info);
		return userId;
	}
}
