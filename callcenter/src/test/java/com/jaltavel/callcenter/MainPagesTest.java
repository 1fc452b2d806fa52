/*
 * Checks the main screen's pager and its three title tabs. The tabs label a window of three
 * consecutive pages, and tapping one jumps the pager to that page. assertPage checks the page
 * index, the header, the three labels, and that only the tapped tab is green. The test also checks
 * which fragment class the adapter gives for the later pages.
 */
package com.jaltavel.callcenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltavel.callcenter.ui.activity.MainActivity;
import com.jaltavel.callcenter.ui.fragment.AboutFragment;
import com.jaltavel.callcenter.ui.fragment.RecordFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
	@After
	public void closeActivities() {
		// Runs after each test, failed or not, so no screen from one test stays open into the
		// next.
		Pages.closeAll();
	}

	@Test
	public void titleTabsMoveThePagerAndHeaderShowsAgentState() {
		// Pages.home logs in with no device contacts; open then taps the Dial tile.
		MainActivity main = Pages.open(Pages.home(), R.string.module_dial);
		ViewPager pager = (ViewPager) main.findViewById(R.id.vpModules);
		assertPage(main, 0, "Dial", "Dial", "Contacts", "Call logs", R.id.tvLeftTitle);
		ImageView status = (ImageView) main.findViewById(R.id.ivStatus);
		// getCreatedFromResId gives the resource the header icon was inflated from; idle is
		// expected at the start.
		assertEquals(R.drawable.idle, shadowOf(status.getDrawable()).getCreatedFromResId());

		Pages.click(main, R.id.rlMiddleTitle);
		assertPage(main, 1, "Contacts", "Dial", "Contacts", "Call logs", R.id.tvMiddleTitle);
		// Each right-tab tap moves exactly one page. At page 1 the window is pages 0 to 2, so
		// right goes to 2; the window becomes 1 to 3, so right goes to 3, and so on up to 7.
		for (int page = 2; page <= 7; page++) {
			Pages.click(main, R.id.rlRightTitle);
			assertEquals(page, pager.getCurrentItem());
		}
		assertPage(main, 7, "About", "Status", "Recordings", "About", R.id.tvRightTitle);
		Pages.click(main, R.id.rlLeftTitle);
		// At page 7 the window is 5 to 7, so the left tab is page 5. The window then becomes 4 to
		// 6 with the middle tab green.
		assertPage(main, 5, "Status", "Agent settings", "Status", "Recordings", R.id.tvMiddleTitle);

		// the setting and state pages hold the about page for now; recordings have their own page
		FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
		// getItem builds a fragment for the position; only its class is compared.
		assertEquals(AboutFragment.class, adapter.getItem(4).getClass());
		assertEquals(AboutFragment.class, adapter.getItem(5).getClass());
		assertEquals(RecordFragment.class, adapter.getItem(6).getClass());
		assertEquals(AboutFragment.class, adapter.getItem(7).getClass());
	}

	private static void assertPage(MainActivity main, int page, String header, String left, String middle,
			String right, int greenTab) {
		assertEquals(page, ((ViewPager) main.findViewById(R.id.vpModules)).getCurrentItem());
		assertEquals(header, Pages.text(main, R.id.tvModule));
		assertEquals(left, Pages.text(main, R.id.tvLeftTitle));
		assertEquals(middle, Pages.text(main, R.id.tvMiddleTitle));
		assertEquals(right, Pages.text(main, R.id.tvRightTitle));
		// The green color is read as a resolved int so it can be compared with
		// getCurrentTextColor.
		int green = main.getResources().getColor(R.color.green);
		for (int tab : new int[] { R.id.tvLeftTitle, R.id.tvMiddleTitle, R.id.tvRightTitle }) {
			// Each tab must be green exactly when it is greenTab, so exactly one tab is green.
			assertEquals(tab == greenTab, ((TextView) main.findViewById(tab)).getCurrentTextColor() == green);
		}
	}
}
