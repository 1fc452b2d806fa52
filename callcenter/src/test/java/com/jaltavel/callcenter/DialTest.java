/*
 * Robolectric tests of the dial module. The first test checks that the keypad fits the window and
 * that Dial with no number warns. It then checks that the keys, delete and long-press clear edit
 * the number. With the agent's SIP account inactive Dial gives a warning and starts no call; with
 * it active the call goes through the stack and opens the call screen. The second test rebuilds
 * the dial screen from a saved Bundle, as the system does after a rotation, and checks that the
 * keypad still types.
 */
package com.jaltavel.callcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.ui.activity.HomeActivity;
import com.jaltavel.callcenter.ui.activity.CallActivity;
import com.jaltavel.callcenter.ui.activity.MainActivity;
import com.jaltavel.callcenter.ui.component.CcHeader;
import com.normetix.api.SipCallSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class DialTest {
	@After
	public void closeActivities() {
		Pages.closeAll();
	}

	@Test
	public void keysBuildTheNumberAndDialCallsThroughTheStack() {
		MainActivity main = Pages.open(Pages.home(), R.string.module_dial);
		TextView number = (TextView) main.findViewById(R.id.tvNumber);
		// the whole keypad shows above the Dial button: the 0 key lies inside the window, none of it cut off
		View zero = main.findViewById(R.id.ivNumber0);
		Rect visible = new Rect();
		assertTrue(zero.getGlobalVisibleRect(visible));
		// A visible rect as tall as the view shows the 0 key is not clipped at the bottom.
		assertEquals(zero.getHeight(), visible.height());

		Pages.click(main, R.id.ivDial);
		assertEquals(main.getString(R.string.warning_number_is_null), Pages.toast());

		for (int key : new int[] { R.id.ivNumber9, R.id.ivNumberStar, R.id.ivNumber2, R.id.ivNumberSharp }) {
			Pages.click(main, key);
		}
		assertEquals("9*2#", number.getText().toString());
		// One tap removes only the last character. The long press below empties the number.
		Pages.click(main, R.id.ivDelNumber);
		assertEquals("9*2", number.getText().toString());
		main.findViewById(R.id.ivDelNumber).performLongClick();
		assertEquals("", number.getText().toString());

		for (int key : new int[] { R.id.ivNumber1, R.id.ivNumber3, R.id.ivNumber9, R.id.ivNumber0 }) {
			Pages.click(main, key);
		}
		// the stack takes the agent's account off: no call, a warning
		Agent agent = Agent.getLoggedAgent();
		setAccountActive(agent, false);
		Pages.click(main, R.id.ivDial);
		assertEquals(main.getString(R.string.warning_no_available_sip_account), Pages.toast());
		// No current call in the stack shows that the warning came instead of a call.
		assertNull(Host.sipService().getCurrentCall());

		setAccountActive(agent, true);
		Pages.click(main, R.id.ivDial);
		CallActivity call = Host.waitFor(CallActivity.class, 10000);
		assertNotNull(call);
		SipCallSession session = Host.sipService().getCurrentCall();
		assertEquals("<sip:1390@127.0.0.1>", session.getRemoteContact());
		// The call carries the call centre's own id as well as the SIP session.
		assertNotNull(session.getCcCallId());
		assertTrue(Host.runUntil(() -> main.getString(R.string.calling_).equals(Pages.text(call, R.id.tvModule)), 10000));
		assertEquals("1390", Pages.text(call, R.id.tvNumber));
	}

	/** The system re-creates the dial screen from its saved state (a rotation): the keypad still dials. */
	@Test
	public void keypadWorksOnTheRecreatedScreen() {
		HomeActivity home = Pages.home();
		// The extra picks the dial page when MainActivity starts.
		Intent intent = new Intent(home, MainActivity.class).putExtra(MainActivity.RES_ID_KEY, R.string.module_dial);
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// The condition is never true, so this only pumps the looper for 300 ms and lets startup
		// work finish.
		Host.runUntil(() -> false, 300);
		Bundle state = new Bundle();
		// Saves the state first and then tears the screen down, in the order the system uses
		// before re-creating it.
		first.saveInstanceState(state).pause().stop().destroy();
		// setup(state) hands the saved Bundle to the new screen's create and restore steps.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup(state).get();
		Host.runUntil(() -> false, 300);
		Pages.click(main, R.id.ivNumber5);
		assertEquals("5", Pages.text(main, R.id.tvNumber));
		// Both screens' headers keep their own timers running, so both are stopped before the test
		// ends.
		for (MainActivity screen : new MainActivity[] { first.get(), main }) {
			((CcHeader) screen.findViewById(R.id.chHeader)).hideStatus();
		}
	}

	/**
	 * The agent's state changes only after the stack reports it, so this waits until the agent
	 * matches.
	 */
	private static void setAccountActive(Agent agent, boolean active) {
		Pages.setAccountActive(active);
		Agent.SipState state = active ? Agent.SipState.ACTIVE : Agent.SipState.INACTIVE;
		assertTrue(Host.runUntil(() -> agent.getSipState() == state, 10000));
	}
}
