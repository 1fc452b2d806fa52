/*
 * Parses each incoming line as a JSON message. For a state or heartbeat action whose state is busy
 * or idle, it updates the logged-in agent's state and broadcasts the change, with the message
 * serial, through the stored Android context. Other actions and state values are ignored.
 */
package com.jaltavel.contactcenter.socket;

import android.content.Context;
import android.content.Intent;

import com.jaltavel.contactcenter.entity.Agent;

public class ReadDataManager implements OnReadData {

    private Context mContext;

    public ReadDataManager(Context context) {
        mContext = context;
    }

    @Override
    public void handle(String rawData) {
        // A null result means the line is dropped without any effect.
        ReadedDataObject rdObject = ReadedDataObject.parse(rawData);
        if (rdObject != null) {
            // 处理服务器发来的状态信息(主动发来的或对心跳的回应)
            if ("state".equals(rdObject.getAction())
                    || "heartbeat".equals(rdObject.getAction())) {
                // A missing state, or any value other than busy or idle, changes nothing.
                String stateString = rdObject.getData("state");
                if ("busy".equals(stateString)) {
                    Agent.AgentState state = Agent.AgentState.BUSY;
                    Agent.getLoggedAgent().setAgentState(state);

                    Intent intent = new Intent("com.jaltavel.contactcenter.action.ACTION_AGENT_STATE_CHANGED");
                    intent.putExtra("agent_state", state.getValue());
                    // The serial is -1 when the message carried none, as set by
                    // ReadedDataObject.parse.
                    intent.putExtra("serial", rdObject.getSerialNumber());

                    sendBroadcast(intent);
                } else if ("idle".equals(stateString)) {
                    Agent.AgentState state = Agent.AgentState.IDLE;
                    Agent.getLoggedAgent().setAgentState(state);

                    Intent intent = new Intent("com.jaltavel.contactcenter.action.ACTION_AGENT_STATE_CHANGED");
                    intent.putExtra("agent_state", state.getValue());
                    intent.putExtra("serial", rdObject.getSerialNumber());

                    sendBroadcast(intent);
                }
            }
        }
    }

    public void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    /**
     * Passing null as the receiver permission means no permission is required of receivers.
     */
    public void sendOrderedBroadcast(Intent intent) {
        mContext.sendOrderedBroadcast(intent, null);
    }
}
