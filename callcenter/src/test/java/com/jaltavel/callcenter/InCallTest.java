/*
 * Robolectric test of an incoming call on the call screen. A ring from the SIP stack opens
 * CallActivity showing the caller with answer and reject buttons. Answering switches it to
 * talking, where mute toggles the microphone and hands-free turns on the speaker; hanging up
 * finishes the call and returns to the same Home. A second ring is rejected and also finishes.
 * waitForState polls the header's module text because each state change reaches the screen later.
 */
package com.jaltavel.callcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jaltavel.callcenter.ui.activity.CallActivity;
import com.jaltavel.callcenter.ui.activity.HomeActivity;
import com.normetix.service.SipService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class InCallTest {
	@After
	public void closeActivities() {
		Pages.closeAll();
	}

	@Test
	public void incomingCallIsAnsweredControlledHungUpOrRejected() {
		HomeActivity home = Pages.home();
		SipService stack = Host.sipService();

		// Rings the stack from outside, as a call from the network would.
		SipService.ringIncomingCall("13912345678");
		CallActivity call = Host.waitFor(CallActivity.class, 10000);
		assertNotNull(call);
		assertTrue(waitForState(call, R.string.income_call));
		assertEquals("13912345678", Pages.text(call, R.id.tvNumber));
		assertEquals(View.VISIBLE, call.findViewById(R.id.llAnswerReject).getVisibility());

		Pages.click(call, R.id.ivAnswer);
		assertTrue(waitForState(call, R.string.talking));
		assertEquals(5, stack.getCurrentCall().getCallState());
		assertEquals(View.VISIBLE, call.findViewById(R.id.llHangup).getVisibility());
		Pages.click(call, R.id.llMute);
		assertTrue(stack.isMicrophoneMute());
		Pages.click(call, R.id.llMute);
		assertFalse(stack.isMicrophoneMute());
		Pages.click(call, R.id.llHandsfree);
		assertTrue(stack.isSpeakerphoneOn());

		Pages.click(call, R.id.ivHangup);
		assertTrue(waitForState(call, R.string.call_finish));
		// After an answered call is hung up, the session's last status is SIP 200.
		assertEquals(200, stack.getCurrentCall().getLastStatusCode());
		// The call screen closes itself and leaves the same Home instance on top.
		assertEquals(home, Host.waitFor(HomeActivity.class, 30000));

		SipService.ringIncomingCall("13700001111");
		CallActivity second = Host.waitFor(CallActivity.class, 10000);
		assertTrue(waitForState(second, R.string.income_call));
		// Rejecting from the ringing state ends in a different call state code than answering and
		// hanging up.
		Pages.click(second, R.id.ivReject);
		assertTrue(waitForState(second, R.string.call_finish));
		assertEquals(6, stack.getCurrentCall().getCallState());
		assertEquals(home, Host.waitFor(HomeActivity.class, 30000));
	}

	/**
	 * Polls for up to 15 s until the header shows the given state title. It returns false on
	 * timeout, so the assertions fail instead of hanging.
	 */
	private static boolean waitForState(CallActivity call, int title) {
		String expected = call.getString(title);
		return Host.runUntil(() -> expected.equals(Pages.text(call, R.id.tvModule)), 15000);
	}
}
