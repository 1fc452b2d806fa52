/*
 * Exercises logout from the settings page of LeaderActivity. Cancel in the confirm dialog keeps
 * the session. Confirm finishes Leader, opens LoginActivity with a success toast, and clears the
 * token, its encoded form, the "callid" preference, the saved agent, all SIP account rows and the
 * logged agent. The second test first cuts the SIP service connection, to show logout still
 * completes without it.
 */
package com.jaltavel.contactcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ServiceConnection;
import android.database.Cursor;

import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.utils.AgentUtils;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.jaltavel.contactcenter.ui.activity.LoginActivity;
import com.jaltavel.contactcenter.ui.activity.dialog.LogoutDialog;
import com.jaltavel.contactcenter.utils.PreferenceUtils;
import com.normetix.api.SipProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
	@Test
	public void logoutFromSettingsClearsTokenAndSipAccountsAndShowsLogin() {
		final LeaderActivity leader = AppHost.login();
		// The logout button sits on a page built after login, so the test waits for it before
		// clicking.
		assertTrue(Host.runUntil(() -> leader.findViewById(R.id.btnLogout) != null, 10000));

		// cancel keeps the agent in
		AppHost.click(leader, R.id.btnLogout);
		// LogoutDialog is an activity, so it shows up as the top of Host's stack.
		assertTrue(Host.top() instanceof LogoutDialog);
		AppHost.click(Host.top(), R.id.tvCancel);
		assertTrue(Host.top() == leader);
		assertNotNull(Config.getToken());

		AppHost.click(leader, R.id.btnLogout);
		AppHost.click(Host.top(), R.id.tvConfirm);
		Activity login = Host.waitFor(LoginActivity.class, 10000);
		assertNotNull(login);
		assertTrue(leader.isFinishing());
		assertEquals(login.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
		assertNull(Config.getToken());
		assertNull(Config.getEncodedToken());
		assertEquals("", PreferenceUtils.get("callid", ""));
		assertNull(AgentUtils.getLoggedAgent());
		// A query with no selection counts every account row, so zero means each SIP account was
		// removed; the cursor is closed afterwards.
		Cursor accounts = RuntimeEnvironment.getApplication().getContentResolver()
				.query(SipProfile.ACCOUNT_URI, null, null, null, null);
		assertEquals(0, accounts.getCount());
		accounts.close();
		assertNull(Agent.getLoggedAgent());
	}

	@Test
	public void logoutWithoutSipServiceStillLogsOut() {
		final LeaderActivity leader = AppHost.login();
		assertTrue(Host.runUntil(() -> Config.mSipService != null && leader.findViewById(R.id.btnLogout) != null, 10000));
		// Each bound connection gets the disconnect callback, as if the service had died; the
		// bindings themselves are left as they are.
		for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
			connection.onServiceDisconnected(null);
		}
		AppHost.click(leader, R.id.btnLogout);
		AppHost.click(Host.top(), R.id.tvConfirm);
		assertNotNull(Host.waitFor(LoginActivity.class, 10000));
		assertTrue(leader.isFinishing());
		assertNull(Agent.getLoggedAgent());
	}
}
