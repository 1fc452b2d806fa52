/*
 * Checks two inputs that reach the app from outside its screens. A CallLog sent by broadcast with
 * ACTION_NEW_CALL_LOG becomes a Record in ContentManager and a call-log row, named from the device
 * contacts. Turning the agent's SIP account row off and on through Pages.setAccountActive moves
 * the header icon between busy and idle, and the agent's state to INACTIVE.
 */
package com.jaltavel.callcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltavel.callcenter.content.ContentManager;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.entity.CallLog;
import com.jaltavel.callcenter.entity.Record;
import com.jaltavel.callcenter.ui.activity.HomeActivity;
import com.jaltavel.callcenter.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	@After
	public void closeActivities() {
		Pages.closeAll();
	}

	@Test
	public void sentCallLogIsAddedAndSipStateChangesReachTheAgent() {
		// One device contact whose number equals the caller number, so the call-log row can show a
		// name.
		HomeActivity home = Pages.home(new String[] { "Wang Wei", "13912345678" });
		CallLog sent = new CallLog();
		sent.setCallId("c-sent-1");
		sent.setCallerNumber("13912345678");
		sent.setCalleeNumber("8001");
		sent.setCallDirection(CallLog.CallDirection.IN);
		sent.setCallState(CallLog.CallState.ANSWERED);
		sent.setCallStartTime(System.currentTimeMillis());
		sent.setRecordUrl(AppHost.server().origin() + "/records/c-sent-1.wav");
		// setPackage limits delivery to this app; the log travels under the "CallLog" extra.
		home.sendBroadcast(new Intent(ContentManager.ACTION_NEW_CALL_LOG).setPackage(home.getPackageName())
				.putExtra("CallLog", sent));
		// The record is added asynchronously. get(0) below assumes it is the first record in the
		// list.
		assertTrue(Host.runUntil(() -> !ContentManager.get().getRecords().isEmpty(), 10000));
		Record record = ContentManager.get().getRecords().get(0);
		assertEquals("c-sent-1", record.getCallId());
		assertEquals("13912345678", record.getCallerNumber());
		assertEquals(sent.getRecordUrl(), record.getRecordUrl());

		MainActivity main = Pages.open(home, R.string.module_calllog);
		// Child 0 is the first row currently laid out in the list.
		ListView all = (ListView) main.findViewById(R.id.lvAllCallLogs);
		assertTrue(Host.runUntil(() -> all.getChildCount() > 0, 20000));
		assertEquals("Wang Wei", ((TextView) all.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
		assertEquals("13912345678", ((TextView) all.getChildAt(0).findViewById(R.id.tvNumber)).getText().toString());

		// the stack reports the agent's account off, then on again: the header follows
		ImageView status = (ImageView) main.findViewById(R.id.ivStatus);
		// Writes active = 0 to the logged agent's account row; the header should switch to the
		// busy icon.
		Pages.setAccountActive(false);
		assertTrue(Host.runUntil(() -> statusIcon(status) == R.drawable.busy, 10000));
		assertEquals(Agent.SipState.INACTIVE, Agent.getLoggedAgent().getSipState());
		Pages.setAccountActive(true);
		assertTrue(Host.runUntil(() -> statusIcon(status) == R.drawable.idle, 10000));
	}

	/**
	 * Resource the header icon was inflated from, compared against R.drawable ids.
	 */
	private static int statusIcon(ImageView status) {
		return shadowOf(status.getDrawable()).getCreatedFromResId();
	}
}
