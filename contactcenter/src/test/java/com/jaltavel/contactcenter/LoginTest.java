/*
 * Covers login on LoginActivity. A successful login leaves a token in Config, a saved agent, and
 * an active SIP account whose username and data come from the stub server. Empty fields and a
 * wrong password only produce toasts and leave nothing logged in. After the SIP account rows are
 * deleted, a launch goes through Login, which logs in again from the token kept under the "callid"
 * preference. A token the server rejects is cleared from Config and from that preference while
 * Login stays on top.
 */
package com.jaltavel.contactcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.utils.AgentUtils;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.jaltavel.contactcenter.ui.activity.LoginActivity;
import com.jaltavel.contactcenter.utils.PreferenceUtils;
import com.normetix.api.SipProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void loginSavesAgentRegistersSipAccountAndOpensLeader() {
		assertNotNull(AppHost.login());
		assertNotNull(Config.getToken());
		// Both the agent saved through AgentUtils and the live agent holding SIP state are
		// checked.
		Agent saved = AgentUtils.getLoggedAgent();
		assertEquals(AppHost.AGENT_ID, saved.getAgentId());
		Agent agent = Agent.getLoggedAgent();
		assertEquals(Agent.SipState.ACTIVE, agent.getSipState());
		SipProfile profile = agent.getSipProfile();
		assertEquals("8001", profile.username);
		assertEquals("ext8001", profile.data);
	}

	@Test
	public void emptyFieldOrWrongPasswordSaysSoAndStays() {
		Activity login = AppHost.launch();
		AppHost.click(login, R.id.tvLogin);
		// With both fields empty, the id message is shown; the password message appears only once
		// an id is typed.
		assertEquals(login.getString(R.string.wraning_mobile_not_null), ShadowToast.getTextOfLatestToast());
		type(login, AppHost.AGENT_ID, "");
		AppHost.click(login, R.id.tvLogin);
		assertEquals(login.getString(R.string.wraning_pwd_not_null), ShadowToast.getTextOfLatestToast());
		type(login, AppHost.AGENT_ID, "wrong");
		AppHost.click(login, R.id.tvLogin);
		// Only the wrong-password message comes from the server and needs a wait; the empty-field
		// toasts are checked right after the click.
		Host.runUntil(() -> "Wrong agent id or password".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals("Wrong agent id or password", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.top() == login && !login.isFinishing());
		// A failed login must leave no token and no logged agent behind.
		assertNull(Config.getToken());
		assertNull(Agent.getLoggedAgent());
	}

	/** The stack lost its account: the next start goes to Login, which logs in again with the saved token alone. */
	@Test
	public void loginAgainWithSavedToken() {
		AppHost.login();
		// Kept so the test can show the relogin reuses the saved token and does not replace it.
		String raw = PreferenceUtils.get("callid", "");
		// A null selection deletes every account row.
		RuntimeEnvironment.getApplication().getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
		assertTrue(AppHost.launch() instanceof LoginActivity);
		// Login continues to Leader on its own with nothing typed, so the test only waits for
		// Leader.
		assertNotNull(Host.waitFor(LeaderActivity.class, 30000));
		assertEquals(AppHost.AGENT_ID, Agent.getLoggedAgent().getAgentId());
		assertNotNull(Agent.getLoggedAgent().getSipProfile());
		assertEquals(raw, PreferenceUtils.get("callid", ""));

		// a token the server does not know: Login says so and forgets it
		PreferenceUtils.set("callid", "unknown");
		RuntimeEnvironment.getApplication().getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
		Activity login = AppHost.launch();
		// Config's token turning null marks that Login has handled the rejection.
		Host.runUntil(() -> Config.getToken() == null, 20000);
		Host.follow();
		assertTrue(Host.top() == login && login instanceof LoginActivity);
		// The preference reads back empty, so the stored token is gone and not only the in-memory
		// one.
		assertEquals("", PreferenceUtils.get("callid", ""));
	}

	private static void type(Activity login, String userId, String password) {
		((EditText) login.findViewById(R.id.etUserId)).setText(userId);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
	}
}
