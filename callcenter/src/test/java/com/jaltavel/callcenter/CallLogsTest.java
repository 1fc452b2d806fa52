/*
 * Robolectric tests of the call log module. The first test checks that records from the server are
 * listed under both the all and missed tabs. It also checks that they are stored so a restart
 * without the server still shows them, and that an entry opens its details, from which a call goes
 * through the SIP stack. The second test makes, rejects and ends calls on the dial page and checks
 * that each becomes a new log, newest first, opening its own details. Pages and Host drive the
 * screens and pump the main looper, and numbers reads only the rows laid out on screen.
 */
package com.jaltavel.callcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltavel.callcenter.ui.activity.CallActivity;
import com.jaltavel.callcenter.ui.activity.CallLogActivity;
import com.jaltavel.callcenter.ui.activity.HomeActivity;
import com.jaltavel.callcenter.ui.activity.MainActivity;
import com.normetix.service.SipService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp") // all four logs on the screen at once
public class CallLogsTest {
	/**
	 * The server's records in the order the all list shows them. The second test counts new logs
	 * against its size.
	 */
	private static final List<String> ALL = Arrays.asList("13600002222", "13700001111", "02187654321",
			"13912345678");

	@After
	public void closeActivities() {
		// Closing every screen keeps one test's activities and timers from leaking into the next.
		Pages.closeAll();
	}

	@Test
	public void serverRecordsAreStoredListedAllAndMissedAndOpenTheirCall() throws IOException {
		// The device contact gives the last server record a name, which the detail check below
		// relies on.
		MainActivity main = Pages.open(Pages.home(new String[] { "Wang Wei", "13912345678" }),
				R.string.module_calllog);
		ListView all = (ListView) main.findViewById(R.id.lvAllCallLogs);
		// numbers sees only laid-out rows, so all four match only because the tall screen
		// qualifier fits them.
		assertTrue(Host.runUntil(() -> numbers(all).equals(ALL), 20000));
		Pages.click(main, R.id.tvMissedCallLogs);
		ListView missed = (ListView) main.findViewById(R.id.lvMissedCallLogs);
		// Choosing the missed tab hides the all list instead of filling it.
		assertEquals(View.GONE, all.getVisibility());
		// Only the 137… record is a missed call.
		assertTrue(Host.runUntil(() -> numbers(missed).equals(Arrays.asList("13700001111")), 5000));

		// the app starts again with the server out of reach: the stored logs show
		String server = System.getProperty("cc.server");
		// The finally block restores the server address so later tests in this JVM reach the
		// server again.
		try {
			// Nothing listens on this port, so the restarted app's requests fail and only stored
			// logs can appear.
			System.setProperty("cc.server", "http://127.0.0.1:" + Pages.closedPort());
			HomeActivity home = (HomeActivity) Pages.restart();
			MainActivity again = Pages.open(home, R.string.module_calllog);
			ListView stored = (ListView) again.findViewById(R.id.lvAllCallLogs);
			assertTrue(Host.runUntil(() -> numbers(stored).equals(ALL), 20000));
			// Child 3 is the last row, the 139… number of ALL.
			View wangWei = stored.getChildAt(3);
			assertEquals("Wang Wei", ((TextView) wangWei.findViewById(R.id.tvName)).getText().toString());

			wangWei.performClick();
			CallLogActivity log = Host.waitFor(CallLogActivity.class, 10000);
			assertNotNull(log);
			// name, number; day, time, state, talk time; then the recent calls by day
			List<String> call = Arrays.asList("Wang Wei", "13912345678", "2015-03-05", "10:02", "Incoming", "3'21''");
			List<String> recent = Arrays.asList("2015-03-05", "10:02", "Incoming", "3'21''");
			// The name starts the call fields. Six fields plus four recent-call texts need at
			// least ten texts from the name's index on, and the recent entry must be the window's
			// last four texts.
			assertTrue(Host.runUntil(() -> {
				List<String> texts = Host.texts(log.getWindow().getDecorView());
				int at = texts.indexOf("Wang Wei");
				return at >= 0 && texts.size() >= at + 10 && texts.subList(at, at + 6).equals(call)
						&& texts.subList(texts.size() - 4, texts.size()).equals(recent);
			}, 10000));
			Pages.click(log, R.id.ivCall);
			assertNotNull(Host.waitFor(CallActivity.class, 10000));
			// The SIP URI is built from the dialled number and the host 127.0.0.1.
			assertEquals("<sip:13912345678@127.0.0.1>", Host.sipService().getCurrentCall().getRemoteContact());
		} finally {
			System.setProperty("cc.server", server);
		}
	}

	@Test
	public void finishedCallsBecomeCallLogsNewestFirstEachOpeningItsOwnDetails() {
		HomeActivity home = Pages.home();
		MainActivity dial = Pages.open(home, R.string.module_dial);
		// Dials 1390, the first of the three new logs.
		dialAndHangUp(dial, R.id.ivNumber1, R.id.ivNumber3, R.id.ivNumber9, R.id.ivNumber0);

		SipService.ringIncomingCall("13512340000");
		CallActivity in = Host.waitFor(CallActivity.class, 10000);
		// The reject button may show only after the screen's setup, so the test waits before
		// tapping it.
		assertTrue(Host.runUntil(() -> in.findViewById(R.id.ivReject).isShown(), 10000));
		Pages.click(in, R.id.ivReject);
		// The call screen closes on its own and leaves the dial page on top again.
		assertTrue(Host.runUntil(() -> Host.top() == dial, 30000));

		// Dials 1391, the newest of the three.
		dialAndHangUp(dial, R.id.ivNumber1, R.id.ivNumber3, R.id.ivNumber9, R.id.ivNumber1);

		dial.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		MainActivity main = Pages.open(Host.waitFor(HomeActivity.class, 10000), R.string.module_calllog);
		ListView all = (ListView) main.findViewById(R.id.lvAllCallLogs);
		// Four server records plus three calls give seven rows.
		assertTrue(Host.runUntil(() -> numbers(all).size() == ALL.size() + 3, 20000));
		// Newest first: the second outgoing call, the rejected incoming call, then the first
		// outgoing call.
		assertEquals(Arrays.asList("1391", "13512340000", "1390"), numbers(all).subList(0, 3));

		String[][] details = { { "1391", main.getString(R.string.call_out) },
				{ "13512340000", main.getString(R.string.call_in) }, { "1390", main.getString(R.string.call_out) } };
		// Rows 0 to 2 follow the order just asserted, and each detail screen is closed so the list
		// is on top for the next tap.
		for (int i = 0; i < details.length; i++) {
			all.getChildAt(i).performClick();
			CallLogActivity log = Host.waitFor(CallLogActivity.class, 10000);
			assertEquals(details[i][0], Pages.text(log, R.id.tvNumber));
			assertEquals(details[i][1], Pages.text(log, R.id.tvState));
			Pages.close(log);
		}
	}

	/** Types the number on the dial page, calls it and hangs up. */
	private static void dialAndHangUp(MainActivity dial, int... keys) {
		// A long press clears the number, so the second call does not append its digits to 1390.
		dial.findViewById(R.id.ivDelNumber).performLongClick();
		for (int key : keys) {
			Pages.click(dial, key);
		}
		Pages.click(dial, R.id.ivDial);
		CallActivity out = Host.waitFor(CallActivity.class, 10000);
		Pages.click(out, R.id.ivHangup);
		// The next call or Back must start from the dial page.
		assertTrue(Host.runUntil(() -> Host.top() == dial, 30000));
	}

	/**
	 * Reads the child views, not the adapter, so rows off screen are not counted.
	 */
	private static List<String> numbers(ListView list) {
		List<String> numbers = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			numbers.add(((TextView) list.getChildAt(i).findViewById(R.id.tvNumber)).getText().toString());
		}
		return numbers;
	}
}
