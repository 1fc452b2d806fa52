/*
 * Drives one outgoing and one incoming call through CallActivity and the stack taken from Host.
 * The tests check that the screen's title moves through its string resources and that each control
 * changes the matching state on the stack: mute, speaker, DTMF and hold. The outgoing test also
 * closes the call screen mid-call, reopens it from the Dial tab's banner, and hangs up from the
 * new screen. The incoming test answers one ring and rejects a second.
 */
package com.jaltavel.contactcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jaltavel.contactcenter.ui.activity.CallActivity;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.normetix.service.SipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
	@Test
	public void anOutgoingCallIsControlledFromTheCallScreenAndTheBanner() {
		LeaderActivity leader = CallJobs.loginToDial();
		SipService stack = Host.sipService();
		CallJobs.type(leader, R.id.etNumber, "10086");
		AppHost.click(leader, R.id.tvDial);
		CallActivity screen = CallJobs.find(CallActivity.class);
		assertEquals("10086", CallJobs.text(screen, R.id.tvNumber));
		// Each title wait runs frames for up to 20 seconds: first the calling text, then the
		// talking text once the stack connects.
		assertTrue(CallJobs.title(screen, R.string.calling_));
		assertTrue(CallJobs.title(screen, R.string.talking));
		// the screen's own start helper brings it forward with the call in progress
		CallActivity.startActivity(leader, "10086");
		Host.follow();
		// With a call in progress, the start helper must reuse the open screen rather than create
		// a second one.
		assertTrue(Host.top() == screen && !screen.isFinishing());

		AppHost.click(screen, R.id.llMute);
		assertTrue(stack.isMicrophoneMute());
		// While muted, the button's label switches to the no_mute text.
		assertEquals(screen.getString(R.string.no_mute), CallJobs.text(screen, R.id.tvMute));
		AppHost.click(screen, R.id.llMute);
		assertFalse(stack.isMicrophoneMute());
		AppHost.click(screen, R.id.llHandsfree);
		assertTrue(stack.isSpeakerphoneOn());
		assertEquals(screen.getString(R.string.no_handsfree), CallJobs.text(screen, R.id.tvHandsfree));

		AppHost.click(screen, R.id.llDtmfPad);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.flDtmfPad).getVisibility());
		AppHost.click(screen, R.id.ivNumber1);
		AppHost.click(screen, R.id.ivNumberSharp);
		// Both keys reach the stack in order and are echoed on the screen's DTMF line.
		assertEquals("1#", stack.getDtmfDigits());
		assertEquals("1#", CallJobs.text(screen, R.id.tvDtmf));

		// hold and resume, as the stack's in-call controls trigger them (no view of the app does)
		screen.onTrigger(12, stack.getCurrentCall());
		Host.follow();
		assertTrue(stack.isCallHeld());
		screen.onTrigger(12, stack.getCurrentCall());
		Host.follow();
		assertFalse(stack.isCallHeld());

		// the call screen goes away while the call goes on: the banner brings the call back
		screen.finish();
		// Settling lets the leader come back and bind its banner before the visibility check.
		CallJobs.settle();
		assertEquals(View.VISIBLE, leader.findViewById(R.id.llCurrentCall).getVisibility());
		AppHost.click(leader, R.id.llCurrentCall);
		CallActivity back = CallJobs.find(CallActivity.class);
		// find returns the latest created CallActivity, a new instance showing the same call.
		assertNotSame(screen, back);
		assertEquals("10086", CallJobs.text(back, R.id.tvNumber));
		assertTrue(CallJobs.title(back, R.string.talking));
		CallJobs.settle();
		AppHost.click(back, R.id.ivHangup);
		assertEquals(6, stack.getCurrentCall().getCallState());
		// The finish title is shown before the screen is destroyed, so it can still be read here.
		assertTrue(CallJobs.title(back, R.string.call_finish));
		assertTrue(Host.runUntil(() -> back.isDestroyed(), 20000));
		// The banner is hidden once the call is over.
		assertEquals(View.GONE, leader.findViewById(R.id.llCurrentCall).getVisibility());
	}

	@Test
	public void anIncomingCallIsAnsweredOrRejected() {
		CallJobs.loginToDial();
		SipService stack = Host.sipService();
		// The stack's static ring helper starts an incoming call, and following runs until the
		// call screen opens.
		SipService.ringIncomingCall("13912345678");
		Host.follow();
		CallActivity screen = CallJobs.find(CallActivity.class);
		assertEquals("13912345678", CallJobs.text(screen, R.id.tvNumber));
		assertTrue(CallJobs.title(screen, R.string.income_call));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llAnswerReject).getVisibility());
		AppHost.click(screen, R.id.ivAnswer);
		assertEquals(5, stack.getCurrentCall().getCallState());
		assertTrue(CallJobs.title(screen, R.string.talking));
		// Once the call is answered, the hangup row is visible.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llHangup).getVisibility());
		AppHost.click(screen, R.id.ivHangup);
		assertTrue(Host.runUntil(() -> screen.isDestroyed(), 20000));

		// The first screen is already destroyed, so the second ring opens a new screen that find
		// returns.
		SipService.ringIncomingCall("13912345678");
		Host.follow();
		CallActivity second = CallJobs.find(CallActivity.class);
		assertTrue(CallJobs.title(second, R.string.income_call));
		AppHost.click(second, R.id.ivReject);
		assertEquals(6, stack.getCurrentCall().getCallState());
		assertTrue(CallJobs.title(second, R.string.call_finish));
		assertTrue(Host.runUntil(() -> second.isDestroyed(), 20000));
	}
}
