package com.jalterex.globalidentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J5: the home screen, its drawer, menu and the extras of a status-bar notification. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	static HomeActivity home(Intent intent) {
		return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
	}

	static Fragment shown(HomeActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Taps a drawer entry as the user does once the drawer is open. */
	static void pick(HomeActivity home, int position) {
		ListView drawer = (ListView) home.findViewById(R.id.right_drawer);
		shadowOf(drawer).performItemClick(position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void drawerShowsEachScreenInContentFrame() {
		TestSupport.loggedIn("ann@example.org", "secret1", "Ann Lee");
		HomeActivity home = home(new Intent());
		assertTrue(shown(home) instanceof UserViewFragment);
		Class<?>[] screens = { UserViewFragment.class, FavoritesFragment.class, MessagesListFragment.class, NotificationsFragment.class };
		for (int i = screens.length - 1; i >= 0; i--) {
			pick(home, i);
			assertEquals(screens[i], shown(home).getClass());
		}
	}
}
