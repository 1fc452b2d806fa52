/*
 * Robolectric tests of the contact module. The first test seeds 23 contacts and checks the A-to-Z
 * list, where only the first row of each letter shows its header. It then uses the side bar to
 * jump to the end, checks the toast for a contact without numbers, and checks the number choice
 * for a contact with two numbers, whose pick is dialled through the SIP stack. The second test
 * checks that a name with no letter lists under '#' after the letters, and that the side bar's
 * letter overlay window is added with the screen and removed when it closes. The helpers read row
 * texts, send touches and find views by text.
 */
package com.jaltavel.callcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltavel.callcenter.ui.activity.CallActivity;
import com.jaltavel.callcenter.ui.activity.HomeActivity;
import com.jaltavel.callcenter.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	@After
	public void closeActivities() {
		Pages.closeAll();
	}

	@Test
	public void contactsListedAToZAndTappedContactIsCalledOnTheChosenNumber() {
		List<String[]> contacts = new ArrayList<>();
		// Two numbers here make the app ask which number to call.
		contacts.add(new String[] { "Zoe", "13800001111", "02112345678" });
		// No numbers: tapping this contact only gives a toast.
		contacts.add(new String[] { "Bella" });
		// The test expects this name to list under L, between Bella and Zoe.
		contacts.add(new String[] { "\u674e\u96f7", "13600003333" });
		// Twenty Adams, from Adam 10 to Adam 29, each with an 11-digit number, bring the total to
		// 23 and push B, L and Z off the first screen.
		for (int i = 10; i < 30; i++) {
			contacts.add(new String[] { "Adam " + i, "137000022" + i });
		}
		MainActivity main = Pages.open(Pages.home(contacts.toArray(new String[0][])), R.string.module_contact);
		ListView list = (ListView) main.findViewById(R.id.lvContact);
		// A child count above 1 shows that the rows are laid out, not only that the adapter is
		// filled.
		assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 23 && list.getChildCount() > 1, 10000));
		assertEquals("A", catalog(list, 0));
		assertEquals("Adam 10", nick(list, 0));
		// The second Adam shares the first row's letter, so its header is hidden.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.contactitem_catalog).getVisibility());

		// a touch on the side bar's last letter brings Z's contacts up
		View sideBar = main.findViewById(R.id.sideBar);
		// One pixel above the bottom edge hits the side bar's last letter. Down and up are sent as
		// a pair, as a real tap would be.
		touch(sideBar, MotionEvent.ACTION_DOWN, sideBar.getHeight() - 1);
		touch(sideBar, MotionEvent.ACTION_UP, sideBar.getHeight() - 1);
		assertTrue(Host.runUntil(() -> list.getFirstVisiblePosition() > 0, 5000));
		// After the jump the list's end is in view: Bella, the L name, then Zoe as the last child.
		int last = list.getChildCount() - 1;
		assertEquals("Zoe", nick(list, last));
		assertEquals("L", catalog(list, last - 1));
		assertEquals("Bella", nick(list, last - 2));
		list.getChildAt(last - 2).performClick();
		assertEquals(main.getString(R.string.warning_no_numbers_in_this_contact), Pages.toast());

		// Host.follow runs the posted work so the number-choice window exists before it is
		// searched.
		list.getChildAt(last).performClick();
		Host.follow();
		assertNotNull(findText(main, main.getString(R.string.please_choose_number)));
		assertNotNull(findText(main, "13800001111"));
		// Picking the second number dials it, not the contact's first number.
		findText(main, "02112345678").performClick();
		assertNotNull(Host.waitFor(CallActivity.class, 10000));
		assertEquals("<sip:02112345678@127.0.0.1>", Host.sipService().getCurrentCall().getRemoteContact());
	}

	/** A name that gives no letter lists under '#'; the side bar's letter overlay goes with the screen. */
	@Test
	public void nameWithoutLetterListsUnderHashAndOverlayGoesWithScreen() {
		HomeActivity home = Pages.home(new String[] { "\u2605", "13800001111" }, new String[] { "Bob" });
		// Counts the overlays before the screen opens, so the comparison holds whatever other
		// windows are present.
		int overlays = overlays();
		MainActivity main = Pages.open(home, R.string.module_contact);
		ListView list = (ListView) main.findViewById(R.id.lvContact);
		assertTrue(Host.runUntil(() -> list.getChildCount() == 2, 10000));
		assertEquals("B", catalog(list, 0));
		// The '#' group sorts after the letter groups.
		assertEquals("#", catalog(list, 1));
		assertEquals(overlays + 1, overlays());
		Pages.close(main);
		// The overlay may be removed after the close returns, so the test polls rather than checks
		// once.
		assertTrue(Host.runUntil(() -> overlays() == overlays, 2000));
	}

	/** The letter overlays in the window manager: its windows that are a bare TextView. */
	private static int overlays() {
		int n = 0;
		for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
			n += view instanceof TextView ? 1 : 0;
		}
		return n;
	}

	/**
	 * A single event at the view's horizontal centre. recycle hands the event back to the pool
	 * once it has been dispatched.
	 */
	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static String nick(ListView list, int child) {
		return ((TextView) list.getChildAt(child).findViewById(R.id.contactitem_nick)).getText().toString();
	}

	private static String catalog(ListView list, int child) {
		return ((TextView) list.getChildAt(child).findViewById(R.id.contactitem_catalog)).getText().toString();
	}

	/**
	 * Searches the whole window, including dialogs added to it, and returns the first view whose
	 * text contains the string, or null.
	 */
	private static View findText(MainActivity main, String text) {
		ArrayList<View> found = new ArrayList<>();
		main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}
}
