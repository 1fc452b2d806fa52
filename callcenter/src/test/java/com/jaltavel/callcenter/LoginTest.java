/*
 * Checks login from the Login screen: the state a successful login leaves, the errors on bad
 * input, and automatic login from a saved token, good or stale. Each test starts through
 * AppHost.launch or AppHost.login. It then reads the results through static accessors: the logged
 * agent, Config.getToken, the "callid" preference and the rows at SipProfile.ACCOUNT_URI, which
 * sipAccounts counts.
 */
package com.jaltavel.callcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;

import com.normetix.api.SipProfile;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.entity.utils.AgentUtils;
import com.jaltavel.callcenter.ui.activity.HomeActivity;
import com.jaltavel.callcenter.ui.activity.LoginActivity;
import com.jaltavel.callcenter.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/** Agent id and password go to the server; the agent is saved, its SIP account registered, Home opens. */
	@Test
	public void loginSavesAgentRegistersSipAndOpensHome() {
		// The checks below read only state that this login leaves behind, so it must return a
		// screen rather than null.
		assertNotNull(AppHost.login());
		// The logged agent is read two ways: the saved record for its id, and Agent.getLoggedAgent
		// for its SIP state.
		Agent saved = AgentUtils.getLoggedAgent();
		assertEquals(AppHost.AGENT_ID, saved.getAgentId());
		Agent agent = Agent.getLoggedAgent();
		assertEquals(Agent.SipState.ACTIVE, agent.getSipState());
		// Exactly one account row; registering the agent twice would make this 2.
		assertEquals(1, sipAccounts());
		assertNotNull(Config.getToken());
	}

	/** An empty field or a wrong password says so and stays on Login. */
	@Test
	public void emptyFieldOrWrongPasswordSaysSoAndStays() {
		// No login has happened in this test, so the launch stops on Login.
		Activity login = AppHost.launch();
		((EditText) login.findViewById(R.id.etUserId)).setText(AppHost.AGENT_ID);
		// With the password still empty, the first toast is the not-null warning.
		AppHost.click(login, R.id.tvLogin);
		assertEquals(login.getString(R.string.wraning_mobile_pwd_not_null), ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.etPassword)).setText("wrong");
		AppHost.click(login, R.id.tvLogin);
		// The wrong-password toast is the second one shown. Its wait result is not asserted; the
		// next line fails if the toast never came.
		Host.runUntil(() -> ShadowToast.shownToastCount() == 2, 10000);
		assertEquals("Wrong agent id or password", ShadowToast.getTextOfLatestToast());
		// A failed login stays on the same Login instance and leaves neither an agent nor a token.
		assertSame(login, Host.top());
		assertNull(Agent.getLoggedAgent());
		assertNull(Config.getToken());
	}

	/** With the SIP account gone, a new start opens Login, which logs in with the saved token alone. */
	@Test
	public void savedTokenLogsInAgain() {
		AppHost.login();
		// The token lives under the "callid" preference; "" comes back when none is saved.
		String token = PreferenceUtils.get("callid", "");
		// A null selection deletes every row at the account URI.
		RuntimeEnvironment.getApplication().getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);

		assertTrue(AppHost.launch() instanceof LoginActivity);
		// Automatic login is given up to 40 s to reach Home.
		assertNotNull(Host.waitFor(HomeActivity.class, 40000));
		// The same token after automatic login shows it was reused, not replaced.
		assertEquals(token, PreferenceUtils.get("callid", ""));
		assertEquals(Agent.SipState.ACTIVE, Agent.getLoggedAgent().getSipState());
		assertEquals(1, sipAccounts());
	}

	/** A stale saved token fails its auto-login; the id and password typed then log in. */
	@Test
	public void staleTokenFailsThenTypedCredentialsLogIn() {
		// The file and key are written directly; commit stores them before the launch reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("cc_preferences", Context.MODE_PRIVATE).edit()
				.putString("callid", "stale").commit();
		Activity login = AppHost.launch();
		// The expiry toast must appear within 10 s before the fields are filled.
		assertTrue(Host.runUntil(() -> "Login expired, please log in again".equals(ShadowToast.getTextOfLatestToast()),
				10000));
		((EditText) login.findViewById(R.id.etUserId)).setText(AppHost.AGENT_ID);
		((EditText) login.findViewById(R.id.etPassword)).setText(AppHost.PASSWORD);
		AppHost.click(login, R.id.tvLogin);
		assertNotNull(Host.waitFor(HomeActivity.class, 40000));
	}

	/**
	 * Counts the SIP account rows; try-with-resources closes the cursor.
	 */
	static int sipAccounts() {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SipProfile.ACCOUNT_URI, null,
				null, null, null)) {
			return c.getCount();
		}
	}
}
