/*
 * Copies an agent state carried by a broadcast onto the logged-in agent. It acts only for the
 * agent-state-changed action and only while an agent is logged in, and a missing or UNSET
 * "agent_state" extra changes nothing.
 */
package com.jaltavel.contactcenter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.Agent.AgentState;

public class AgentStateChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.jaltavel.contactcenter.action.ACTION_AGENT_STATE_CHANGED".equals(intent.getAction()) && Agent.getLoggedAgent() != null) {
            AgentState state = AgentState.valueOf(intent.getIntExtra("agent_state", AgentState.UNSET.getValue()));
            if (state != AgentState.UNSET) {
                Agent.getLoggedAgent().setAgentState(state);
            }
        }
    }
}
