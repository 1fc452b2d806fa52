package com.jaltavel.callcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.ui.component.CcHeader;
import com.jaltavel.callcenter.ui.activity.HomeActivity;
import com.jaltavel.callcenter.ui.activity.LoginActivity;
import com.jaltavel.callcenter.ui.activity.MainActivity;
import com.jaltavel.callcenter.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * The eight module tiles in pager order, pages 0 to 7. Logout is not listed because it opens
	 * no page.
	 */
	private static final int[] PAGES = { R.string.module_dial, R.string.module_contact, R.string.module_calllog,
			R.string.module_notice, R.string.module_agent_setting, R.string.module_state, R.string.module_record,
			R.string.module_about };

	private final List<MainActivity> mMains = new ArrayList<>();

	/** The device's contacts, empty: without them the contact page waits on its loader for good. */
	@Before
	public void standInContacts() {
		Pages.contacts();
	}

	/** The module screens' headers tick on a timer of their own: stop them, as the end of the process would. */
	@After
	public void stopHeaderTimers() {
		for (MainActivity main : mMains) {
			((CcHeader) main.findViewById(R.id.chHeader)).hideStatus();
		}
	}

	/** Each module tile opens MainActivity on that module's page; Back there returns to Home. */
	@Test
	public void tilesOpenMainOnTheirPage() {
		// AppHost.login leaves the new-version prompt up, unlike Pages.home.
		HomeActivity home = AppHost.login();
		for (int module : PAGES) {
			String title = home.getString(module);
			MainActivity main = open(home, module);
			ViewPager pager = (ViewPager) main.findViewById(R.id.vpModules);
			assertEquals(title, pager.getAdapter().getPageTitle(pager.getCurrentItem()));
			assertEquals(title, ((TextView) main.findViewById(R.id.chHeader).findViewById(R.id.tvModule)).getText());
			// Back hands over the Home used for the next tile.
			home = back(main);
		}
	}

	/**
	 * Back from a module returns to the one Home. The logout tile asks: Cancel stays on Home; Confirm clears the token
	 * and SIP accounts and shows Login, where Back leaves the app.
	 */
	@Test
	public void logoutAsksThenLogsOut() {
		HomeActivity first = AppHost.login();
		MainActivity main = open(first, R.string.module_dial);
		HomeActivity home = back(main);
		// The same instance is expected: Back must not create a second Home.
		assertSame(first, home);
		assertTrue(main.isDestroyed());
		ViewGroup lockLayout = (ViewGroup) home.findViewById(R.id.lockLayout);
		// the server has a newer version: put its prompt off first
		Host.runUntil(() -> home.findViewById(R.id.tvUpdate) != null, 10000);
		AppHost.click(home, R.id.tvCancel);
		// One child is left once the prompt is gone. The checks below compare against this count.
		assertEquals(1, lockLayout.getChildCount());

		tile(home, R.string.module_logout);
		// The logout confirmation is a PopupWindow, and the same object is shown again by the
		// second tap below.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.tvCancel).performClick();
		// Cancel may take a moment to leave the layout as it was, so this waits up to 2 s.
		Host.runUntil(() -> lockLayout.getChildCount() == 1, 2000);
		assertFalse(popup.isShowing());
		assertEquals(1, lockLayout.getChildCount());
		assertSame(home, Host.top());
		assertNotNull(Config.getToken());

		tile(home, R.string.module_logout);
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.tvConfirm).performClick();
		assertNotNull(Host.waitFor(LoginActivity.class, 10000));
		assertTrue(home.isDestroyed());
		assertEquals(home.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
		assertNull(Config.getToken());
		assertNull(Config.getEncodedToken());
		// Logout leaves the "callid" preference as an empty string rather than removing it.
		assertEquals("", PreferenceUtils.get("callid", null));
		assertEquals(0, LoginTest.sipAccounts());
		assertNull(Agent.getLoggedAgent());
		// no module screen is left below Login
		Host.top().onBackPressed();
		// Runs the pending work so the finished Login is gone before the top is read.
		Host.follow();
		assertNull(Host.top());
	}

	/** Logout once the SIP service has gone away still opens Login, which clears the SIP accounts. */
	@Test
	public void logoutWithoutSipServiceStillLogsOut() {
		HomeActivity home = Pages.home();
		// Reports every bound connection as lost, as the system does when a bound service dies.
		for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
			connection.onServiceDisconnected(null);
		}
		tile(home, R.string.module_logout);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tvConfirm).performClick();
		assertNotNull(Host.waitFor(LoginActivity.class, 10000));
		assertEquals(0, LoginTest.sipAccounts());
	}

	/** Taps the module's tile and waits until its screen shows its page. */
	private MainActivity open(HomeActivity home, int module) {
		tile(home, module);
		MainActivity main = Host.waitFor(MainActivity.class, 10000);
		mMains.add(main);
		ViewPager pager = (ViewPager) main.findViewById(R.id.vpModules);
		// The pager creates its page views after the screen opens, so this waits for the first
		// one.
		Host.runUntil(() -> pager.getChildCount() > 0, 5000);
		return main;
	}

	private static HomeActivity back(MainActivity main) {
		// Back is delivered through onKeyDown, the path a hardware key takes.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return Host.waitFor(HomeActivity.class, 10000);
	}

	/** Taps the module tile whose view id is the module's title string id, once the grid is laid out. */
	private static void tile(HomeActivity home, int module) {
		// Grid tiles appear after layout, so this waits up to 5 s for the tile's view.
		Host.runUntil(() -> home.findViewById(module) != null, 5000);
		AppHost.click(home, module);
	}
}
