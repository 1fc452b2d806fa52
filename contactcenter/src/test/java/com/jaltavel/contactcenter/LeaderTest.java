/*
 * Checks the main LeaderActivity after login. The tests cover the SIP service binding, switching
 * tabs by tapping a footer title and by swiping the ViewPager, and the back-key rule that leads
 * from another tab to the first and from the first to the home launcher. Starting the activity
 * again with a module string selects that tab. assertSelected is the shared check: it waits for
 * the pager page, then requires that footer title to be green and the other three gray.
 */
package com.jaltavel.contactcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jaltavel.contactcenter.ui.activity.LeaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class LeaderTest {
	/**
	 * Footer title ids in page order, so index i here matches pager page i in assertSelected.
	 */
	private static final int[] TITLES = { R.id.tvLeftTitle, R.id.tvMiddleLeftTitle, R.id.tvMiddleRightTitle,
			R.id.tvRightTitle };

	@Test
	public void tabsSwitchByTapAndSwipeServiceBoundBackLeavesHome() {
		LeaderActivity leader = AppHost.login();
		assertNotNull(leader);
		Host.runUntil(() -> Config.mSipService != null, 5000);
		assertNotNull("SIP service bound", Config.mSipService);
		ViewPager pager = (ViewPager) leader.findViewById(R.id.vpModules);
		assertSelected(leader, pager, 0);

		AppHost.click(leader, R.id.rlMiddleLeftTitle);
		assertSelected(leader, pager, 1);

		// From page 1, one leftward swipe moves to page 2.
		swipeLeft(pager);
		assertSelected(leader, pager, 2);

		// Back on another tab goes to the first tab; back on the first tab leaves to the launcher
		back(leader);
		assertSelected(leader, pager, 0);
		// peek leaves the started-activity queue untouched, so a null here shows the first back
		// press launched nothing, and the next get still sees the second press's intent.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		back(leader);
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(home);
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// Going home must not finish the activity; it stays alive behind the launcher.
		assertTrue(!leader.isFinishing());

		// Started again with a module: the running screen shows it
		LeaderActivity.startActivity(leader, R.string.sms);
		Host.follow();
		// Checking the same pager object proves the running instance handled the new start.
		assertSelected(leader, pager, 2);
	}

	private static void assertSelected(LeaderActivity leader, ViewPager pager, int index) {
		// The wait's result is ignored; the assertEquals below reports the actual page if the
		// limit passes.
		Host.runUntil(() -> pager.getCurrentItem() == index, 2000);
		assertEquals(index, pager.getCurrentItem());
		// the activity's footer (the dial tab has a footer with the same ids)
		View footer = (View) leader.findViewById(R.id.rlMiddleLeftTitle).getParent();
		for (int i = 0; i < TITLES.length; i++) {
			int color = ((TextView) footer.findViewById(TITLES[i])).getCurrentTextColor();
			assertEquals("title " + i, i == index ? LeaderActivity.GREEN : LeaderActivity.GRAY, color);
		}
	}

	/** A finger moving from the right side of the pager to its left side. */
	private static void swipeLeft(ViewPager pager) {
		// Touch points are derived from the pager size, so the swipe waits for layout; at width 0
		// every point would be 0 and no page could change.
		Host.runUntil(() -> pager.getWidth() > 0, 2000);
		assertTrue("pager laid out", pager.getWidth() > 0);
		float y = pager.getHeight() / 2f;
		float from = pager.getWidth() * 0.9f;
		float to = pager.getWidth() * 0.1f;
		// For a 1000-pixel width the finger goes from x 900 to x 100 in ten 80-pixel moves 10 ms
		// apart, then lifts at 110 ms.
		long down = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
					from + (to - from) * i / 10, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, to, y, 0));
		Host.follow();
	}

	private static void back(LeaderActivity leader) {
		// A full press, down then up, as a hardware key delivers it.
		leader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		leader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
