package com.jaltavel.contactcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.receiver.AgentStateChangedReceiver;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.jaltavel.contactcenter.utils.Utils;
import com.normetix.api.SipProfile;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.host.Host;
import stub.server.CcServer;

@RunWith(RobolectricTestRunner.class)
public class AgentStateTest {
	private static final String AGENT_STATE_CHANGED = "com.jaltavel.contactcenter.action.ACTION_AGENT_STATE_CHANGED";
	private static final String SIP_STATE_CHANGED = "com.jaltavel.contactcenter.action.ACTION_SIP_STATE_CHANGED";

	@Test
	public void serverPushOverSocketSetsAgentState() {
		CcServer server = AppHost.server();
		LeaderActivity leader = AppHost.login();
		Agent agent = Agent.getLoggedAgent();
		// The main screen connects and sends its "inquire"; the server answers with the agent's state
		assertTrue("socket handshake answered", Host.runUntil(() -> lastIntent(AGENT_STATE_CHANGED) != null, 10000));
		TextView duration = (TextView) leader.findViewById(R.id.chHeader).findViewById(R.id.tvDuration);
		try {
			assertTrue(server.pushAgentState(AppHost.AGENT_ID, "busy") > 0);
			Host.runUntil(() -> agent.getAgentState() == Agent.AgentState.BUSY, 5000);
			assertEquals(Agent.AgentState.BUSY, agent.getAgentState());
			Intent busy = lastIntent(AGENT_STATE_CHANGED);
			assertEquals(Agent.AgentState.BUSY.getValue(), busy.getIntExtra("agent_state", -1));
			assertTrue(receivers(busy).stream().anyMatch(r -> r instanceof AgentStateChangedReceiver));
			Host.runUntil(() -> duration.getCurrentTextColor() == Utils.getColor(R.color.red), 3000);
			assertEquals(Utils.getColor(R.color.red), duration.getCurrentTextColor());

			server.pushAgentState(AppHost.AGENT_ID, "idle");
			Host.runUntil(() -> agent.getAgentState() == Agent.AgentState.IDLE, 5000);
			assertEquals(Agent.AgentState.IDLE, agent.getAgentState());
			Host.runUntil(() -> duration.getCurrentTextColor() == Utils.getColor(R.color.green), 3000);
			assertEquals(Utils.getColor(R.color.green), duration.getCurrentTextColor());
		} finally {
			server.pushAgentState(AppHost.AGENT_ID, "idle");
		}
	}

	@Test
	public void accountStatusChangeSetsSipState() {
		AppHost.login();
		Agent agent = Agent.getLoggedAgent();
		assertEquals(Agent.SipState.ACTIVE, agent.getSipState());

		// The stack's account is switched off: it is no longer registered
		setActive(agent, false);
		Host.runUntil(() -> agent.getSipState() == Agent.SipState.INACTIVE, 5000);
		assertEquals(Agent.SipState.INACTIVE, agent.getSipState());
		assertEquals(Agent.SipState.INACTIVE.getValue(), lastIntent(SIP_STATE_CHANGED).getIntExtra("sip_state", -1));
		assertTrue(!agent.isValidForCall());

		setActive(agent, true);
		Host.runUntil(() -> agent.getSipState() == Agent.SipState.ACTIVE, 5000);
		assertEquals(Agent.SipState.ACTIVE, agent.getSipState());
		assertEquals(Agent.SipState.ACTIVE.getValue(), lastIntent(SIP_STATE_CHANGED).getIntExtra("sip_state", -1));
	}

	private static void setActive(Agent agent, boolean active) {
		ContentValues values = new ContentValues();
		values.put("active", active ? 1 : 0);
		RuntimeEnvironment.getApplication().getContentResolver().update(
				ContentUris.withAppendedId(SipProfile.ACCOUNT_URI, agent.getSipProfileId()), values, null, null);
	}

	private static Intent lastIntent(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	private static List<BroadcastReceiver> receivers(Intent intent) {
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent);
	}
}
