/*
 * Persists one call-center agent through xUtils table annotations: @Column fields are stored,
 * @Transient fields live only at runtime. The runtime SIP and agent states are driven by
 * setSipProfile. An active profile promotes an UNSET agent to IDLE, and every state change
 * restamps mSipStatusStartTime. isValidForCall combines these states with the in-call flag. A
 * static cache holds the logged-in agent, kept in step with stored login state by setIsLogged and
 * filled lazily by getLoggedAgent. Parcel writing and reading follow one fixed field order.
 */
package com.jaltavel.contactcenter.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.normetix.api.SipProfile;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.jaltavel.contactcenter.entity.utils.AgentUtils;
import com.jaltavel.contactcenter.sip.utils.SipUtils;
import com.jaltavel.contactcenter.utils.Utils;

/**
 * The unique index allows at most one stored row per server ID.
 */
@Table(name="agent",execAfterTableCreated="CREATE UNIQUE INDEX agent_serverid_index ON agent(serverid)")
public class Agent extends EntityBase implements Parcelable {
	public final static String TABLE_NAME = "agent";
	
	public final static String ATTR_NAME = "name";
	public final static String ATTR_MOBILE = "mobile";
	public final static String ATTR_PASSWORD = "password";
	public final static String ATTR_EXTENSION_NUMBER = "extension_number";
	public final static String ATTR_EXTENSION_PASSWORD = "extension_password";
	public final static String ATTR_IS_ADMIN = "is_admin";
	public final static String ATTR_IS_LOGGED ="is_logged";
	public final static String ATTR_AGENT_STATE = "agent_state";
	public final static String ATTR_AGENTID = "agentid";
	public final static String ATTR_SIP_SERVER = "sip_server";
	public final static String ATTR_SIP_PROFILE_ID = "sip_profile_id";
	public final static String ATTR_SIP_STATE = "sip_state";
	public final static String ATTR_SEX ="sex";
	public final static String ATTR_QQ ="qq";
	public final static String ATTR_EMAIL ="email";
	public final static String ATTR_HX_ACCOUNT_ID="hx_id";
	public final static String ATTR_HX_ACCOUNT_PWD="hx_pwd";
	
	public final static String JSON_TAG_AGENT = "agent";
	public final static String JSON_TAG_SERVERID = "ID";
	
	@Column(column="serverid")
	private int mServerId = NO_SERVER_ID;
	
	@Column(column="name")
	private String mName;
	@Column(column="mobile")
	private String mMobile;
	@Column(column="extension_number")
	private String mExtensionNumber;
	@Column(column="extension_password")
	private String mExtensionPassword;
	@Column(column="is_admin")
	private boolean mIsAdmin = false;
	@Column(column="is_logged",defaultValue="0")
	private boolean mIsLogged = false;
	@Column(column="agentid")
	private String mAgentId;
	@Column(column="sip_server")
	private String mSipServer;
	@Column(column="sex",defaultValue="0")
	private int mSex;
	@Column(column="qq")
	private String mQQ;	
	@Column(column="email")
	private String mEmail;	
	@Column(column="hx_id")
	private String mHxId;
	@Column(column="hx_pwd")
	private String mHxPwd;
	
	/**
	 * Transient fields are not stored in the table. Some of them, the Hx login flag and the SIP
	 * timestamp, are still carried through parcels.
	 */
	@Transient
	private boolean mIsHxLoginSuccess = false;
	
	@Transient
	private String mSipServerIP = null;
	@Transient
	private String mSipServerPort = null;
	
	@Transient
	private boolean mIsInCall = false;
	
	/**
	 * The default -1 equals NO_SIP_ACCOUNT_ID, meaning no SIP profile is linked.
	 */
	@Column(column="sip_profile_id",defaultValue="-1")
	private int mSipProfileId = NO_SIP_ACCOUNT_ID;
	
	/**
	 * Set when the object is built, and reset whenever the SIP state or agent state actually
	 * changes.
	 */
	@Transient
	private long mSipStatusStartTime = System.currentTimeMillis();
	
	@Transient
	private SipProfile mSipProfile = null;
	@Transient
	private SipState mSipState = SipState.UNKNOW;
	@Transient
	private AgentState mAgentState = AgentState.UNSET;
	
	/**
	 * Static, so it is shared by every instance. It is rebuilt from storage on demand by
	 * getLoggedAgent.
	 */
	private static Agent mLoggedAgent = null;
	
	public final static int NO_SIP_ACCOUNT_ID = -1;
	
	public enum AgentState {
		UNSET(0), BUSY(1), IDLE(2);
		private int mValue;

		private AgentState(int value) {
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Any value outside 0 to 2 maps to UNSET, for example valueOf(7) returns UNSET.
		 */
		public static AgentState valueOf(int value) {
			AgentState result = AgentState.UNSET;
			switch (value) {
			case 0:
				result = UNSET;
				break;
			case 1:
				result = BUSY;
				break;
			case 2:
				result = IDLE;
				break;
			}
			return result;
		}
	}
	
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
		 * Any value outside 0 to 2 maps to UNKNOW.
		 */
		public static SipState valueOf(int value) {
			SipState result = SipState.UNKNOW;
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
	
	public boolean isAdmin() {
		return mIsAdmin;
	}
	
	public void setIsAdmin(boolean isAdmin) {
		mIsAdmin = isAdmin;
	}
	
	
	public void setServerId(int serverid) {
		mServerId = serverid;
	}
	
	public boolean isHxLoginSuccess() {
		return mIsHxLoginSuccess;
	}
	
	public void setIsHxLoginSuccess(boolean isHxLogined) {
		mIsHxLoginSuccess = isHxLogined;
	}
	
	public boolean isInCall() {
		return mIsInCall;
	}
	
	public void setIsInCall(boolean isInCall) {
		mIsInCall = isInCall;
	}
	
	public int getServerId() {
		return mServerId;
	}
	
	public void setMobile(String mobile) {
		mMobile = mobile;
	}

	public String getMobile() {
		return mMobile;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
	
	public void setAgentId(String agentId) {
		mAgentId = agentId;
	}

	public String getAgentId() {
		return mAgentId;
	}
	
	public void setExtensionNumber(String number) {
		mExtensionNumber = number;
	}

	public String getExtensionNumber() {
		return mExtensionNumber;
	}
	
	public void setExtensionPassword(String password) {
		mExtensionPassword = password;
	}
	
	public int getSex() {
		return mSex;
	}
	
	public void setSex(int sex) {
		mSex = sex;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getEmail() {
		return mEmail;
	}
	
	public void setQQ(String qq) {
		mQQ = qq;
	}

	public String getQQ() {
		return mQQ;
	}
	
	public void setHxId(String id) {
		mHxId = id;
	}
	
	public String getHxId() {
		return mHxId;
	}
	
	public void setHxPwd(String pwd) {
		mHxPwd = pwd;
	}
	
	public String getHxPwd() {
		return mHxPwd;
	}
	
	public String getExtensionPassword() {
		return mExtensionPassword;
	}
	
	public void setSipServer(String sipServer) {
		mSipServer = sipServer;
		formatSipServer();
	}
	
	public String getSipServer() {
		return mSipServer;
	}
	
	public String getSipServerIP() {
		if(mSipServerIP == null) {
			formatSipServer();
		}
		return mSipServerIP;
	}
	
	/**
	 * The lazy parse is keyed on the IP, not the port. A server string with no colon leaves the
	 * port null.
	 */
	public String getSipServerPort() {
		if(mSipServerIP == null) {
			formatSipServer();
		}
		return mSipServerPort;
	}
	
	/**
	 * A null or empty server string leaves the cached IP and port as they were. Segments after the
	 * second one are ignored.
	 */
	private void formatSipServer() {
		if(TextUtils.isEmpty(mSipServer)){
			return;
		}
		String[] tmps = mSipServer.split(":");
		mSipServerIP = tmps[0];
		if(tmps.length > 1) {
			mSipServerPort = tmps[1];
		}
	}
	
	@Override
	public void saveOrUpdate() {
		AgentUtils.saveOrUpdate(this);
	}
	
	public int getSipProfileId() {
		return mSipProfileId;
	}
	
	public void setSipProfileId(int sipProfileId){
		mSipProfileId = sipProfileId;
	}
	
	public SipProfile getSipProfile(){
		if(mSipProfile == null){
			refreshSipProfile();
		}
		return mSipProfile;
	}
	
	/**
	 * The reloaded profile goes through setSipProfile, so the profile id and SIP state are updated
	 * together with it.
	 */
	public SipProfile refreshSipProfile(){
		SipProfile profile = AgentUtils.getSipProfile(this);
		setSipProfile(profile);
		return mSipProfile;		
	}
	
	/**
	 * 设置SIP，返回SIP状态是否改变
	 */
	public boolean setSipProfile(SipProfile profile){
		mSipProfile = profile;
		boolean result = false;
		if( profile == null) {
			if(mSipState != SipState.UNKNOW) {
				result = true;
			}
			mSipState = SipState.UNKNOW;
			mSipProfileId = NO_SIP_ACCOUNT_ID;
		}else {
			// The profile id is narrowed to int to fit the stored column.
			mSipProfileId = (int) profile.id;
			SipState state = SipState.UNKNOW;
			
			if(profile.active) {
				state = SipState.ACTIVE;
			}else {
				state = SipState.INACTIVE;
			}
			if(state != mSipState) {
				result = true;
				mSipState = state;
				refreshSipStatusStartTime();
			}
			// This promotion runs even when the SIP state did not change.
			if(mSipState == SipState.ACTIVE && mAgentState == AgentState.UNSET){
				mAgentState = AgentState.IDLE;
			}
		}
		return result;
	}
	
	/**
	 * Synchronized on the instance, so concurrent calls to this method create at most one profile.
	 * The agent is saved even when creation returned null.
	 */
	public synchronized void createSipProfile(){
		if(mSipProfile == null){
			mSipProfile = SipUtils.createSipProfile(this);
			if(mSipProfile != null) {
				mSipProfileId = (int) mSipProfile.id;
			}
			saveOrUpdate();
		}
	}
	
	public SipState getSipState(){
		return mSipState;
	}

	public AgentState getAgentState(){
		// This getter can change state: it lazily promotes UNSET to IDLE, which also restamps the
		// time through setAgentState.
		if(mAgentState == AgentState.UNSET && mSipState == SipState.ACTIVE) {
			setAgentState(AgentState.IDLE);
		}
		return mAgentState;
	}
	
	/**
	 * The timestamp is refreshed only when the state really changes.
	 */
	public void setAgentState(AgentState state){
		if(state != mAgentState){
			mAgentState = state;
			refreshSipStatusStartTime();
		}
	}
	
	/**
	 * Logging in clears the stored login state before caching this agent as the logged one.
	 * Logging out clears it only if this agent is the cached one. In both cases the flag is saved.
	 */
	public void setIsLogged(boolean logged) {
		if(logged) {
			AgentUtils.clearLoginState();
			mLoggedAgent = this;
		}else {
			if(mLoggedAgent == this){
				mLoggedAgent = null;
				AgentUtils.clearLoginState();
			}
		}
		mIsLogged = logged;
		saveOrUpdate();
	}
	
	public boolean isIdle() {		
		return mAgentState == AgentState.IDLE;
	}
	
	public boolean hasHxAccount() {
		return Utils.isNotNull(mHxId);
	}
	
	/**
	 * Storage is queried only while the cache is empty, so this can return null when no agent is
	 * logged in.
	 */
	public static synchronized Agent getLoggedAgent() {
		if(mLoggedAgent == null) {
			mLoggedAgent = AgentUtils.getLoggedAgent();
		}
		return mLoggedAgent;
	}
	
	@Override
	public int describeContents() {		
		return 0;
	}
	/**
	 * The write order must match createFromParcel exactly. Booleans are written as 1 or 0 and
	 * SipState as its int value. The agent state, in-call flag, SIP profile and parsed IP and port
	 * are not written.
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
		dest.writeInt(mIsAdmin?1:0);
		dest.writeInt(mIsLogged?1:0);
		dest.writeLong(mSipStatusStartTime);
		dest.writeInt(mSex);
		dest.writeString(mQQ);
		dest.writeString(mEmail);
		dest.writeString(mHxId);
		dest.writeString(mHxPwd);
		dest.writeInt(mIsHxLoginSuccess?1:0);
	}
	
	public static final Parcelable.Creator<Agent> CREATOR = new Creator<Agent>() {
		
		@Override
		public Agent[] newArray(int size) {
			return new Agent[size];
		}
		
		@Override
		public Agent createFromParcel(Parcel source) {
			Agent agent = new Agent();
			agent.setId(source.readInt());
			agent.setServerId(source.readInt());
			agent.setName(source.readString());
			agent.setAgentId(source.readString());
			agent.setMobile(source.readString());
			agent.setExtensionNumber(source.readString());
			agent.setExtensionPassword(source.readString());
			// Going through the setter also reparses the IP and port on the receiving side.
			agent.setSipServer(source.readString());
			agent.setSipProfileId(source.readInt());
			// The SIP profile itself stays null here, so getSipProfile reloads it on first use.
			agent.mSipState = SipState.valueOf(source.readInt());
			agent.mIsAdmin = source.readInt() == 1 ? true:false;
			agent.mIsLogged = source.readInt() == 1 ? true:false;
			agent.mSipStatusStartTime = source.readLong();
			agent.mSex = source.readInt();
			agent.mQQ=source.readString();
			agent.mEmail=source.readString();
			agent.mHxId=source.readString();
			agent.mHxPwd=source.readString();
			agent.mIsHxLoginSuccess=source.readInt()==1?true:false;
			return agent;
		}
	};
	
	/**
	 * 获取最近一次sip状态开始的时间
	 */
	public long getSipStatusStartTime() {
		return mSipStatusStartTime;
	}
	
	public void refreshSipStatusStartTime() {
		mSipStatusStartTime = System.currentTimeMillis();
	}
	
	/**
	 * 检查该坐席是否可以加入到呼叫中
	 */
	public boolean isValidForCall() {
		// Calling getAgentState can promote UNSET to IDLE. So a new agent with active SIP and no
		// call counts as valid.
		if(getSipState() == SipState.ACTIVE && getAgentState() == AgentState.IDLE 
				&& !mIsInCall ) {
			return true;
		}
		return false;
	}
	
	/**
	 * 该坐席sip账户是否可用（可以进行sip呼叫）
	 */
	public boolean isSipAvailable() {
		if(getSipState() == SipState.ACTIVE) {
			return true;
		}
		return false;
	}

	/**
	 * Copies the stored identity fields plus the SIP state and timestamp. Email, QQ, sex, the Hx
	 * fields, the in-call flag, the agent state, the cached profile and the parsed IP and port are
	 * left unchanged. mSipServer is assigned directly, so the IP and port are not reparsed.
	 */
	public void set(Agent agent) {
		mId = agent.mId;
		mExtensionNumber = agent.mExtensionNumber;
		mExtensionPassword = agent.mExtensionPassword;
		mIsAdmin = agent.mIsAdmin;
		mIsLogged = agent.mIsLogged;
		mMobile = agent.mMobile;
		mName = agent.mName;
		mServerId = agent.mServerId;
		mSipProfileId = agent.mSipProfileId;
		mSipServer = agent.mSipServer;
		mSipState = agent.mSipState;
		mSipStatusStartTime = agent.mSipStatusStartTime;
		mAgentId = agent.mAgentId;
	}

}
