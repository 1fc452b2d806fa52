/*
 * Checks the notices module. Three notices from the server appear in order. After a restart with
 * cc.server pointed at a port that refuses connections, the same three still show. A keyword
 * search narrows the list by title, and clearing it restores all three. Tapping a row opens its
 * detail screen. titles reads the list through row, which counts only rows holding a tvTitle view.
 */
package com.jaltavel.callcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltavel.callcenter.ui.activity.HomeActivity;
import com.jaltavel.callcenter.ui.activity.MainActivity;
import com.jaltavel.callcenter.ui.activity.NoticeDetailActivity;
import com.jaltavel.callcenter.ui.view.CcListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
	@After
	public void closeActivities() {
		Pages.closeAll();
	}

	/**
	 * Listed in the order the notice list shows them; the equality checks compare order too.
	 */
	private static final List<String> ALL = Arrays.asList("Quality review results", "System maintenance",
			"Shift rota for next week");

	@Test
	public void noticesFetchedStoredSearchedByTitleAndOpened() throws IOException {
		MainActivity main = Pages.open(Pages.home(), R.string.module_notice);
		assertTrue(Host.runUntil(() -> titles(main).equals(ALL), 20000));

		// the app starts again with the server out of reach: the stored notices show
		String server = System.getProperty("cc.server");
		MainActivity again;
		try {
			// closedPort binds a free port and releases it, so connecting to it is refused.
			System.setProperty("cc.server", "http://127.0.0.1:" + Pages.closedPort());
			again = Pages.open((HomeActivity) Pages.restart(), R.string.module_notice);
			assertTrue(Host.runUntil(() -> titles(again).equals(ALL), 20000));
		} finally {
			System.setProperty("cc.server", server);
		}

		EditText keyword = (EditText) again.findViewById(R.id.etKeyword);
		keyword.setText("maintenance");
		Pages.click(again, R.id.ivSearch);
		// Only "System maintenance" contains "maintenance".
		assertTrue(Host.runUntil(() -> titles(again).equals(Arrays.asList("System maintenance")), 5000));
		keyword.setText("");
		Pages.click(again, R.id.ivSearch);
		assertTrue(Host.runUntil(() -> titles(again).equals(ALL), 5000));

		// Row 1 is "System maintenance" in ALL's order, so the detail must show that notice.
		row(again, 1).performClick();
		NoticeDetailActivity detail = Host.waitFor(NoticeDetailActivity.class, 10000);
		assertNotNull(detail);
		assertEquals("System maintenance", text(detail.findViewById(R.id.tvTitle)));
		assertEquals("2015-03-04 17:30", text(detail.findViewById(R.id.tvTime)));
		assertTrue(text(detail.findViewById(R.id.tvContent)).startsWith("The call system will be down"));
	}

	/**
	 * Collects titles from row 0 upward until row returns null. Only rows the ListView currently
	 * holds as children are seen.
	 */
	private static List<String> titles(MainActivity main) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; row(main, i) != null; i++) {
			titles.add(text(row(main, i).findViewById(R.id.tvTitle)));
		}
		return titles;
	}

	/** The i-th notice row on the list, or null. */
	private static View row(MainActivity main, int i) {
		// getRefreshableView gives the plain ListView inside the refreshable wrapper.
		ListView list = ((CcListView) main.findViewById(R.id.lvNotices)).getRefreshableView();
		for (int child = 0; child < list.getChildCount(); child++) {
			View row = list.getChildAt(child);
			// Children without tvTitle are skipped and not counted, and i counts down over the
			// title rows. For i = 1, the first title row lowers i to 0 and the second is returned.
			if (row.findViewById(R.id.tvTitle) != null && i-- == 0) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Assumes the view is a TextView; any other view throws ClassCastException.
	 */
	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
