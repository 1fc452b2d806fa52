package com.jaltavel.contactcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.receiver.AgentStateChangedReceiver;
import com.jaltavel.contactcenter.socket.SocketClient;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.jaltavel.contactcenter.ui.activity.LoginActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.host.Host;
import stub.server.CcServer;

@RunWith(RobolectricTestRunner.class)
public class AgentStateTest {
	private static final String AGENT_STATE_CHANGED = "com.jaltavel.contactcenter.action.ACTION_AGENT_STATE_CHANGED";
	private static final String SIP_STATE_CHANGED = "com.jaltavel.contactcenter.action.ACTION_SIP_STATE_CHANGED";

	@Test
	public void serverPushOverSocketSetsAgentState() throws Exception {
		CcServer server = AppHost.server();
		LeaderActivity leader = AppHost.login();
		Agent agent = Agent.getLoggedAgent();
		// The main screen connects and sends its "inquire"; the server answers with the agent's state
		assertTrue("socket handshake answered", Host.runUntil(() -> lastIntent(AGENT_STATE_CHANGED) != null, 10000));
		// (The header's check every 3 s sets the agent idle again while the stack has no call.)
		try {
			// The push must report a positive count; the second test expects 0 once that agent has
			// logged out.
			assertTrue(server.pushAgentState(AppHost.AGENT_ID, "busy") > 0);
			assertTrue(Host.runUntil(() -> agent.getAgentState() == Agent.AgentState.BUSY, 5000));
			Intent busy = lastIntent(AGENT_STATE_CHANGED);
			assertEquals(Agent.AgentState.BUSY.getValue(), busy.getIntExtra("agent_state", -1));
			// The broadcast must also reach a registered AgentStateChangedReceiver, not just be
			// sent.
			assertTrue(receivers(busy).stream().anyMatch(r -> r instanceof AgentStateChangedReceiver));

			server.pushAgentState(AppHost.AGENT_ID, "idle");
			assertTrue(Host.runUntil(() -> agent.getAgentState() == Agent.AgentState.IDLE, 5000));

			// the connection drops under the read: a new one is made and its "inquire" is answered
			shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
			((SocketClient) ReflectionHelpers.getField(leader, "mSocketClient")).getSocket().close();
			// The earlier broadcasts were cleared, so only the reply to the new connection's
			// inquire can end this wait.
			assertTrue(Host.runUntil(() -> lastIntent(AGENT_STATE_CHANGED) != null, 10000));
		} finally {
			server.pushAgentState(AppHost.AGENT_ID, "idle");
		}
	}

	@Test
	public void logoutEndsTheAgentsConnectionAndTheNextLoginGetsItsOwn() {
		CcServer server = AppHost.server();
		// Logs in as a second agent, 1002, so that a later push to it can show whether logout
		// closed its connection.
		LeaderActivity leader = AppHost.login(AppHost.launch(), "1002", "654321");
		assertTrue(Host.runUntil(() -> lastIntent(AGENT_STATE_CHANGED) != null, 10000));
		assertTrue(Host.runUntil(() -> leader.findViewById(R.id.btnLogout) != null, 10000));
		AppHost.click(leader, R.id.btnLogout);
		// The screen on top after the logout click holds tvConfirm, which confirms the logout.
		AppHost.click(Host.top(), R.id.tvConfirm);
		Activity login = Host.waitFor(LoginActivity.class, 10000);

		// Without this, the first login's state broadcast would end the wait below at once.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		AppHost.login(login, AppHost.AGENT_ID, AppHost.PASSWORD);
		Agent agent = Agent.getLoggedAgent();
		// the new login's own connection is answered
		assertTrue(Host.runUntil(() -> lastIntent(AGENT_STATE_CHANGED) != null, 10000));
		assertEquals(Agent.AgentState.IDLE, agent.getAgentState());

		// a push for the agent who left reaches nobody and changes no agent
		assertEquals(0, server.pushAgentState("1002", "busy"));
		// This wait never succeeds; it only lets 500 ms of work run, giving a stray push time to
		// change the agent.
		Host.runUntil(() -> false, 500);
		assertEquals(Agent.AgentState.IDLE, agent.getAgentState());
	}

	@Test
	public void accountStatusChangeSetsSipState() {
		AppHost.login();
		Agent agent = Agent.getLoggedAgent();
		assertEquals(Agent.SipState.ACTIVE, agent.getSipState());

		// The stack's account is switched off: it is no longer registered
		CallJobs.sipAccountActive(false);
		assertTrue(Host.runUntil(() -> agent.getSipState() == Agent.SipState.INACTIVE, 5000));
		assertEquals(Agent.SipState.INACTIVE.getValue(), lastIntent(SIP_STATE_CHANGED).getIntExtra("sip_state", -1));
		// With SIP inactive, the agent may not take calls.
		assertTrue(!agent.isValidForCall());

		CallJobs.sipAccountActive(true);
		assertTrue(Host.runUntil(() -> agent.getSipState() == Agent.SipState.ACTIVE, 5000));
		assertEquals(Agent.SipState.ACTIVE.getValue(), lastIntent(SIP_STATE_CHANGED).getIntExtra("sip_state", -1));
	}

	/**
	 * Returns the newest broadcast with this action since the last clear, or null when there is
	 * none.
	 */
	private static Intent lastIntent(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	/**
	 * These are the receivers registered for the intent.
	 */
	private static List<BroadcastReceiver> receivers(Intent intent) {
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent);
	}
}
