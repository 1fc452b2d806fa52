/*
 * Checks the Dial tab's call history. Device call-log rows from DeviceStore, records from the
 * server and CallLog entities saved in the app's database are merged into one row per number,
 * showing a contact name or "Unknown" with a count. Each test starts with CallJobs.loginToDial,
 * which logs in and waits for the loaded contents. It then taps rows and buttons through Host and
 * AppHost and checks which screen opens and what remote contact the stack's current call has. The
 * third test places two calls through the private call helper and checks that each one adds to the
 * history count.
 */
package com.jaltavel.contactcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog.Calls;
import android.widget.ListView;

import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.CallLog;
import com.jaltavel.contactcenter.ui.activity.CallActivity;
import com.jaltavel.contactcenter.ui.activity.CallLogActivity;
import com.jaltavel.contactcenter.ui.activity.ContactDetailsActivity;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.jaltavel.contactcenter.ui.activity.SmsMsgsConversationsActivity;
import com.jaltavel.contactcenter.ui.view.CcListView;
import com.jaltavel.contactcenter.utils.TimeUtils;
import com.normetix.api.SipCallSession;
import com.normetix.service.SipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class CallLogTest {
	/**
	 * Two times on consecutive days, parsed with the app's own TimeUtils so that they match the
	 * day strings the detail screen shows.
	 */
	private static final long MAR7 = TimeUtils.formatStringToTimestamp("2015-03-07 18:00:00");
	private static final long MAR8 = TimeUtils.formatStringToTimestamp("2015-03-08 09:00:00");

	@Test
	public void theHistoryGroupsTheDevicesTheServersAndTheStoredCallsByNumber() {
		DeviceStore.contacts().phone(1, "张三", "13912345678", 2);
		// One incoming call from the contact's number and one outgoing call to a number with no
		// contact.
		DeviceStore.callLog().call("13912345678", Calls.INCOMING_TYPE, MAR7, 60).call("10086", Calls.OUTGOING_TYPE, MAR8, 30);
		LeaderActivity leader = CallJobs.loginToDial();
		ListView history = (ListView) leader.findViewById(R.id.lvCallLogHistory);
		// the server's records come in beside the device's calls, one row a number
		assertTrue(CallJobs.shows(history, "02187654321"));
		assertTrue(CallJobs.shows(history, "张三(2)"));
		assertTrue(CallJobs.shows(history, "10086"));
		// A record marked as from the server, with a recording URL and a number seen nowhere else,
		// saved only to the app's database; it must come back after the relaunch below.
		CallLog recorded = new CallLog();
		recorded.setCallId("c0a80001-0009");
		recorded.mRemoteNumber = "10010";
		recorded.setCallerNumber("10010");
		recorded.setCalleeNumber(Agent.getLoggedAgent().getExtensionNumber());
		recorded.setRecordUrl("http://127.0.0.1/record/9.wav");
		recorded.setIsFromServer(true);
		recorded.saveOrUpdate();

		// a new start of the app shows the same, now from its database, with the stored recording
		AppHost.launch();
		// dialTab rather than loginToDial: the relaunch needs no new login and only waits for the
		// contents and the Dial tab's views.
		leader = CallJobs.dialTab();
		// After the reload, the saved record is expected first in ContentManager's records.
		assertEquals("c0a80001-0009", ContentManager.get().getRecords().get(0).getCallId());
		ListView stored = (ListView) leader.findViewById(R.id.lvCallLogHistory);
		assertTrue(CallJobs.shows(stored, "02187654321"));
		assertTrue(CallJobs.shows(stored, "张三(2)"));
		assertTrue(CallJobs.shows(stored, "Unknown(1)"));

		// a tap opens the known contact, or calls the number back
		CallJobs.row(stored, "张三(2)").performClick();
		assertTrue(Host.follow() instanceof ContactDetailsActivity);
		Host.top().finish();
		// Following after finish brings the leader back to the top, so the next row in the same
		// list can be tapped.
		Host.follow();
		CallJobs.row(stored, "02187654321").performClick();
		Host.follow();
		// Only the prefix is checked; the domain after "@" is left open.
		assertTrue(Host.sipService().getCurrentCall().getRemoteContact().startsWith("<sip:02187654321@"));
	}

	@Test
	public void theDetailShowsRecentCallsByDayAndCallsBackOrWrites() {
		// A missed call and a later outgoing call to the same number with no contact collapse into
		// one row counted 2.
		DeviceStore.callLog().call("10086", Calls.MISSED_TYPE, MAR7, 0).call("10086", Calls.OUTGOING_TYPE, MAR8, 30);
		LeaderActivity leader = CallJobs.loginToDial();
		ListView history = (ListView) leader.findViewById(R.id.lvCallLogHistory);
		assertTrue(CallJobs.shows(history, "Unknown(2)"));
		// The click goes to llDetails inside the row, not to the row itself, which would call the
		// number back.
		CallJobs.row(history, "Unknown(2)").findViewById(R.id.llDetails).performClick();
		CallLogActivity detail = (CallLogActivity) Host.follow();
		assertEquals("10086", CallJobs.text(detail, R.id.tvNumber));
		// The header shows the latest call (the outgoing one on the second day), while the recent
		// list below holds both days and the missed label.
		assertEquals(detail.getString(R.string.call_out), CallJobs.text(detail, R.id.tvState));
		assertEquals("2015-03-08", CallJobs.text(detail, R.id.tvDay));
		ListView recent = ((CcListView) detail.findViewById(R.id.lvRecentCallLogs)).getRefreshableView();
		assertTrue(CallJobs.shows(recent, "2015-03-07"));
		assertTrue(Host.texts(recent).contains("2015-03-08"));
		assertTrue(Host.texts(recent).contains(detail.getString(R.string.call_missed)));

		AppHost.click(detail, R.id.ivMsg);
		SmsMsgsConversationsActivity message = (SmsMsgsConversationsActivity) Host.top();
		assertEquals("10086", message.getIntent().getStringExtra(SmsMsgsConversationsActivity.CONVERSATION_NUMBER_KEY));
		message.finish();
		Host.follow();
		AppHost.click(detail, R.id.ivCall);
		// The call button finishes the detail screen at once; the call itself is checked on the
		// stack.
		assertTrue(detail.isFinishing());
		assertTrue(Host.sipService().getCurrentCall().getRemoteContact().startsWith("<sip:10086@"));
	}

	@Test
	public void aFinishedCallBecomesACallLogInTheHistory() {
		// Registers an empty call log, so the history starts with no device calls and each
		// finished call adds to the count.
		DeviceStore.callLog();
		LeaderActivity leader = CallJobs.loginToDial();
		ListView history = (ListView) leader.findViewById(R.id.lvCallLogHistory);
		String first = call(leader, "10086");
		assertTrue(CallJobs.shows(history, "Unknown(1)"));
		assertTrue(Host.texts(history).contains("10086"));
		String second = call(leader, "10086");
		// Each call gets its own CC-CALL-ID, and the count on the one row for the number goes from
		// 1 to 2.
		assertNotEquals(first, second);
		assertTrue(CallJobs.shows(history, "Unknown(2)"));
	}

	/** Dials the number from the Dial tab, lets it be answered and hangs up; returns the call's CC-CALL-ID. */
	private static String call(LeaderActivity leader, String number) {
		SipService stack = Host.sipService();
		CallJobs.type(leader, R.id.etNumber, number);
		AppHost.click(leader, R.id.tvDial);
		// find returns the latest CallActivity created since login, so a second call gets its new
		// screen and not the first, destroyed one.
		CallActivity screen = CallJobs.find(CallActivity.class);
		assertTrue(CallJobs.title(screen, R.string.talking));
		AppHost.click(screen, R.id.ivHangup);
		// The call is still the stack's current call after hangup, so its state and id can be read
		// here.
		SipCallSession call = stack.getCurrentCall();
		assertEquals(6, call.getCallState());
		// Waiting for the screen to be destroyed and the leader to be on top lets the next call
		// start from the Dial tab.
		assertTrue(Host.runUntil(() -> screen.isDestroyed() && Host.top() == leader, 20000));
		return call.getCcCallId();
	}
}
