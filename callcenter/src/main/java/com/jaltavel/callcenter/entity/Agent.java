/*
 * Models a call-center agent row stored in the agent table. It holds login details, extension
 * credentials and the SIP server address, plus SIP and agent status that lives only in memory. The
 * SIP server string is split into host and port on demand. The SIP profile is fetched through
 * AgentUtils on first access, and assigning it sets the SIP state and can move the agent state
 * from UNSET to IDLE. A static cache holds the agent marked as logged in; it is filled from
 * AgentUtils when empty and replaced by setIsLogged.
 */
package com.jaltavel.callcenter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.normetix.api.SipProfile;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.jaltavel.callcenter.entity.utils.AgentUtils;
import com.jaltavel.callcenter.sip.utils.SipUtils;
import com.jaltavel.callcenter.utils.Utils;

/**
 * The unique index on serverid is created together with the table, so two stored agents cannot
 * share a server id.
 */
@Table(name = Agent.TABLE_NAME, execAfterTableCreated = "CREATE UNIQUE INDEX agent_serverid_index ON agent(serverid)")
public class Agent extends EntityBase implements Parcelable {
    /**
     * Marks an agent with no linked SIP profile; setSipProfile(null) resets the id to this value.
     */
    public static final int NO_SIP_ACCOUNT_ID = -1;

    public static final String JSON_TAG_AGENT = "agent";
    public static final String JSON_TAG_SERVERID = "ID";

    public static final String ATTR_NAME = "name";
    public static final String ATTR_MOBILE = "mobile";
    public static final String ATTR_AGENTID = "agentid";
    public static final String ATTR_EXTENSION_NUMBER = "extension_number";
    public static final String ATTR_EXTENSION_PASSWORD = "extension_password";
    public static final String ATTR_PASSWORD = "password";
    public static final String ATTR_SIP_SERVER = "sip_server";
    public static final String ATTR_IS_ADMIN = "is_admin";
    public static final String ATTR_IS_LOGGED = "is_logged";
    public static final String ATTR_SIP_PROFILE_ID = "sip_profile_id";

    public static final String TABLE_NAME = "agent";

    /**
     * Logged-in agent shared by all instances; setIsLogged(true) sets it and getLoggedAgent loads
     * it when empty.
     */
    private static Agent mLoggedAgent = null;

    public enum SipState {
        UNKNOW(0), ACTIVE(1), INACTIVE(2);

        private int mValue;

        private SipState(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Maps a stored int back to a state. Any value outside 0 to 2, for example 7, falls back
         * to UNKNOW instead of throwing. This int overload sits beside the enum's built-in
         * valueOf(String).
         */
        public static SipState valueOf(int value) {
            SipState result = UNKNOW;
            switch (value) {
            case 0:
                result = UNKNOW;
                break;
            case 1:
                result = ACTIVE;
                break;
            case 2:
                result = INACTIVE;
                break;
            }

            return result;
        }
    }

    public enum AgentState {
        UNSET(0), BUSY(1), IDLE(2), CALLING(3);

        private int mValue;

        private AgentState(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Same mapping for agent states: 0 to 3 map to their constants, and anything else, such as
         * -1, yields UNSET.
         */
        public static AgentState valueOf(int value) {
            AgentState result = UNSET;
            switch (value) {
            case 0:
                result = UNSET;
                break;
            case 1:
                result = BUSY;
                break;
            case 3:
                result = CALLING;
                break;
            case 2:
                result = IDLE;
                break;
            }

            return result;
        }
    }

    /**
     * The default is built by string concatenation, so a row without a value reads back as -1,
     * matching NO_SIP_ACCOUNT_ID.
     */
    @Column(column = ATTR_SIP_PROFILE_ID, defaultValue = "" + NO_SIP_ACCOUNT_ID)
    private int mSipProfileId;

    @Column(column = ATTR_SIP_SERVER)
    private String mSipServer;

    @Column(column = ATTR_IS_ADMIN)
    private boolean mIsAdmin;

    @Column(column = ATTR_IS_LOGGED, defaultValue = "0")
    private boolean mIsLogged;

    @Column(column = ATTR_EXTENSION_NUMBER)
    private String mExtensionNumber;

    @Column(column = ATTR_EXTENSION_PASSWORD)
    private String mExtensionPassword;

    @Column(column = ATTR_MOBILE)
    private String mMobile;

    @Column(column = ATTR_NAME)
    private String mName;

    @Column(column = ATTR_AGENTID)
    private String mAgentId;

    @Column(column = "serverid")
    private int mServerId;

    @Transient
    private String mSipServerIP;

    @Transient
    private String mSipServerPort;

    @Transient
    private SipProfile mSipProfile;

    @Transient
    private SipState mSipState;

    @Transient
    private AgentState mAgentState;

    /**
     * Wall-clock milliseconds when the SIP or agent state last changed; it starts at construction
     * time.
     */
    @Transient
    private long mSipStatusStartTime;

    /**
     * Starts with unknown SIP state, unset agent state, no server id, no SIP profile, not admin
     * and not logged in.
     */
    public Agent() {
        mSipServerIP = null;
        mSipServerPort = null;

        mSipState = SipState.UNKNOW;
        mAgentState = AgentState.UNSET;

        mServerId = NO_SERVER_ID;
        mIsAdmin = false;
        mIsLogged = false;
        mSipProfileId = NO_SIP_ACCOUNT_ID;

        mSipProfile = null;

        mSipStatusStartTime = System.currentTimeMillis();
    }

    public boolean isAdmin() {
        return mIsAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.mIsAdmin = isAdmin;
    }

    public void setServerId(int serverid) {
        this.mServerId = serverid;
    }

    public int getServerId() {
        return this.mServerId;
    }

    public void setMobile(String mobile) {
        this.mMobile = mobile;
    }

    public String getMobile() {
        return this.mMobile;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getName() {
        return this.mName;
    }

    public void setAgentId(String agentId) {
        this.mAgentId = agentId;
    }

    public String getAgentId() {
        return this.mAgentId;
    }

    public void setExtensionNumber(String number) {
        this.mExtensionNumber = number;
    }

    public String getExtensionNumber() {
        return mExtensionNumber;
    }

    public void setExtensionPassword(String password) {
        this.mExtensionPassword = password;
    }

    public String getExtensionPassword() {
        return mExtensionPassword;
    }

    /**
     * Re-parses host and port at once so the cached parts follow the new value. When Utils.isNull
     * is true for the new string, formatSipServer changes nothing and the earlier parts stay.
     */
    public void setSipServer(String sipServer) {
        this.mSipServer = sipServer;
        formatSipServer();
    }

    public String getSipServer() {
        return mSipServer;
    }

    /**
     * Parses only when no host has been cached yet.
     */
    public String getSipServerIP() {
        if (mSipServerIP == null) {
            formatSipServer();
        }
        return mSipServerIP;
    }

    /**
     * Re-parsing is triggered by a missing host, not a missing port, so a server string without a
     * colon leaves this null even after parsing.
     */
    public String getSipServerPort() {
        if (mSipServerIP == null) {
            formatSipServer();
        }
        return mSipServerPort;
    }

    private void formatSipServer() {
        if (!Utils.isNull(mSipServer)) {
            String[] ss = mSipServer.split(":");
            mSipServerIP = ss[0];
            if (ss.length > 1) {
                mSipServerPort = ss[1];
            }
        }
    }

    @Override
    public void saveOrUpdate() {
        AgentUtils.saveOrUpdate(this);
    }

    public int getSipProfileId() {
        return mSipProfileId;
    }

    public void setSipProfileId(int sipProfileId) {
        mSipProfileId = sipProfileId;
    }

    /**
     * Fetches through refreshSipProfile only while nothing is cached; a null result means the next
     * call fetches again.
     */
    public SipProfile getSipProfile() {
        if (mSipProfile == null) {
            refreshSipProfile();
        }

        return mSipProfile;
    }

    /**
     * Goes through setSipProfile so the profile id and SIP state are updated together with the
     * profile.
     */
    public SipProfile refreshSipProfile() {
        setSipProfile(AgentUtils.getSipProfile(this));

        return mSipProfile;
    }

    /**
     * A null profile resets SIP state to UNKNOW and the id to NO_SIP_ACCOUNT_ID without touching
     * the status time. Otherwise the id comes from the profile and the state follows its active
     * flag. The start time is refreshed only when the state actually changes. An active profile
     * promotes an UNSET agent to IDLE but leaves BUSY or CALLING as they are.
     */
    public void setSipProfile(SipProfile sipProfile) {
        mSipProfile = sipProfile;

        if (mSipProfile == null) {
            mSipState = SipState.UNKNOW;
            mSipProfileId = NO_SIP_ACCOUNT_ID;
        } else {
            mSipProfileId = (int) sipProfile.id;
            SipState s = mSipProfile.active ? SipState.ACTIVE : SipState.INACTIVE;

            if (s != mSipState) {
                mSipState = s;
                refreshSipStatusStartTime();
            }

            if ((mSipState == SipState.ACTIVE) && (mAgentState == AgentState.UNSET)) {
                mAgentState = AgentState.IDLE;
            }
        }
    }

    /**
     * Synchronized so concurrent callers on the same agent do not each create a profile. It acts
     * only when no profile is cached. The agent is saved even when SipUtils returns null, and in
     * that case the id keeps its previous value.
     */
    public synchronized void createSipProfile() {
        if (mSipProfile == null) {
            mSipProfile = SipUtils.createSipProfile(this);
            if (mSipProfile != null) {
                mSipProfileId = (int) mSipProfile.id;
            }

            saveOrUpdate();
        }
    }

    public SipState getSipState() {
        return mSipState;
    }

    /**
     * Reading applies the same UNSET-to-IDLE promotion as setSipProfile, but through
     * setAgentState, so the status time is refreshed when the promotion happens.
     */
    public AgentState getAgentState() {
        if ((mAgentState == AgentState.UNSET) && (mSipState == SipState.ACTIVE)) {
            setAgentState(AgentState.IDLE);
        }
        return mAgentState;
    }

    /**
     * The start time is reset only on a real change, so setting the same state again keeps the
     * elapsed time.
     */
    public void setAgentState(AgentState agentState) {
        if (agentState != mAgentState) {
            mAgentState = agentState;
            refreshSipStatusStartTime();
        }
    }

    /**
     * Logging in calls AgentUtils.clearLoginState and then caches this agent as the logged one.
     * Logging out clears the cache and calls clearLoginState only when this instance is the cached
     * one; if another agent logs out, the cache is left alone. The flag is saved in every case.
     */
    public void setIsLogged(boolean isLogged) {
        if (isLogged) {
            AgentUtils.clearLoginState();
            mLoggedAgent = this;
        } else {
            if (mLoggedAgent == this) {
                mLoggedAgent = null;
                AgentUtils.clearLoginState();
            }
        }

        mIsLogged = isLogged;

        saveOrUpdate();
    }

    /**
     * Static synchronized, so it locks on the class. A null from AgentUtils leaves the cache
     * empty, and the next call queries again.
     */
    public static synchronized Agent getLoggedAgent() {
        if (mLoggedAgent == null) {
            mLoggedAgent = AgentUtils.getLoggedAgent();
        }

        return mLoggedAgent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match createFromParcel exactly. The agent state, the parsed host and
     * port, and the profile object are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mServerId);
        dest.writeString(mName);
        dest.writeString(mAgentId);
        dest.writeString(mMobile);
        dest.writeString(mExtensionNumber);
        dest.writeString(mExtensionPassword);
        dest.writeString(mSipServer);
        dest.writeInt(mSipProfileId);
        dest.writeInt(mSipState.getValue());
        dest.writeInt(mIsAdmin ? 1 : 0);
        dest.writeInt(mIsLogged ? 1 : 0);
        dest.writeLong(mSipStatusStartTime);
    }

    public static final Parcelable.Creator<Agent> CREATOR = new Parcelable.Creator<Agent>() {
        @Override
        public Agent createFromParcel(Parcel source) {
            // Starts from the constructor defaults, so the agent state comes back as UNSET and the
            // profile as null.
            Agent agent = new Agent();
            agent.setId(source.readInt());
            agent.setServerId(source.readInt());
            agent.setName(source.readString());
            agent.setAgentId(source.readString());
            agent.setMobile(source.readString());
            agent.setExtensionNumber(source.readString());
            agent.setExtensionPassword(source.readString());
            // Uses the setter so host and port are parsed right away.
            agent.setSipServer(source.readString());
            agent.setSipProfileId(source.readInt());
            // Fields without setters are assigned directly. The final read restores the sender's
            // status time in place of the construction time.
            agent.mSipState = SipState.valueOf(source.readInt());
            agent.mIsAdmin = source.readInt() == 1;
            agent.mIsLogged = source.readInt() == 1;
            agent.mSipStatusStartTime = source.readLong();

            return agent;
        }

        @Override
        public Agent[] newArray(int size) {
            return new Agent[size];
        }
    };

    public long getSipStatusStartTime() {
        return mSipStatusStartTime;
    }

    public void refreshSipStatusStartTime() {
        this.mSipStatusStartTime = System.currentTimeMillis();
    }

    /**
     * Copies the persisted fields plus SIP state and status time from another agent. The agent
     * state, cached profile and parsed host and port keep this instance's values, so a new
     * mSipServer is parsed again only if no host is cached yet.
     */
    public void set(Agent agent) {
        this.mId = agent.mId;
        this.mExtensionNumber = agent.mExtensionNumber;
        this.mExtensionPassword = agent.mExtensionPassword;
        this.mIsAdmin = agent.mIsAdmin;
        this.mIsLogged = agent.mIsLogged;
        this.mMobile = agent.mMobile;
        this.mName = agent.mName;
        this.mServerId = agent.mServerId;
        this.mSipProfileId = agent.mSipProfileId;
        this.mSipServer = agent.mSipServer;
        this.mSipState = agent.mSipState;
        this.mSipStatusStartTime = agent.mSipStatusStartTime;
        this.mAgentId = agent.mAgentId;
    }
}
