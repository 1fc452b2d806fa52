package com.jaltavel.callcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltavel.callcenter.ui.activity.CallActivity;
import com.jaltavel.callcenter.ui.activity.CallLogActivity;
import com.jaltavel.callcenter.ui.activity.HomeActivity;
import com.jaltavel.callcenter.ui.activity.MainActivity;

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
	private static final List<String> ALL = Arrays.asList("13600002222", "13700001111", "02187654321",
			"13912345678");

	@After
	public void closeActivities() {
		Pages.closeAll();
	}

	@Test
	public void serverRecordsAreStoredListedAllAndMissedAndOpenTheirCall() throws IOException {
		MainActivity main = Pages.open(Pages.home(new String[] { "Wang Wei", "13912345678" }),
				R.string.module_calllog);
		ListView all = (ListView) main.findViewById(R.id.lvAllCallLogs);
		assertTrue(Host.runUntil(() -> numbers(all).equals(ALL), 20000));
		Pages.click(main, R.id.tvMissedCallLogs);
		ListView missed = (ListView) main.findViewById(R.id.lvMissedCallLogs);
		assertEquals(View.GONE, all.getVisibility());
		assertTrue(Host.runUntil(() -> numbers(missed).equals(Arrays.asList("13700001111")), 5000));

		// the app starts again with the server out of reach: the stored logs show
		String server = System.getProperty("cc.server");
		try {
			System.setProperty("cc.server", "http://127.0.0.1:" + Pages.closedPort());
			HomeActivity home = (HomeActivity) Pages.restart();
			MainActivity again = Pages.open(home, R.string.module_calllog);
			ListView stored = (ListView) again.findViewById(R.id.lvAllCallLogs);
			assertTrue(Host.runUntil(() -> numbers(stored).equals(ALL), 20000));
			View wangWei = stored.getChildAt(3);
			assertEquals("Wang Wei", ((TextView) wangWei.findViewById(R.id.tvName)).getText().toString());

			wangWei.performClick();
			CallLogActivity log = Host.waitFor(CallLogActivity.class, 10000);
			assertNotNull(log);
			// name, number; day, time, state, talk time; then the recent calls by day
			List<String> call = Arrays.asList("Wang Wei", "13912345678", "2015-03-05", "10:02", "Incoming", "3'21''");
			List<String> recent = Arrays.asList("2015-03-05", "10:02", "Incoming", "3'21''");
			assertTrue(Host.runUntil(() -> {
				List<String> texts = Host.texts(log.getWindow().getDecorView());
				int at = texts.indexOf("Wang Wei");
				return at >= 0 && texts.size() >= at + 10 && texts.subList(at, at + 6).equals(call)
						&& texts.subList(texts.size() - 4, texts.size()).equals(recent);
			}, 10000));
			Pages.click(log, R.id.ivCall);
			assertNotNull(Host.waitFor(CallActivity.class, 10000));
			assertEquals("<sip:13912345678@127.0.0.1>", Host.sipService().getCurrentCall().getRemoteContact());
		} finally {
			System.setProperty("cc.server", server);
		}
	}

	private static List<String> numbers(ListView list) {
		List<String> numbers = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			numbers.add(((TextView) list.getChildAt(i).findViewById(R.id.tvNumber)).getText().toString());
		}
		return numbers;
	}
}
