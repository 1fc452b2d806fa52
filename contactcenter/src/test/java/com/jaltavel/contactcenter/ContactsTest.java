/*
 * Checks the Contacts tab built from DeviceStore phone rows. The tests cover the list's letter
 * sections, side-bar jumps and the overlay letter, and the detail screen's numbers by type with
 * message and call buttons. They also cover search by name, pinyin and number, ContactsTree's
 * number matching, and ContentManager keeping each contact once across a reload and a resort. The
 * static helpers build the shared device data, open the tab, read rows through the adapter, and
 * find views in the window manager or in a view tree.
 */
package com.jaltavel.contactcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltavel.contactcenter.contact.ContactsTree;
import com.jaltavel.contactcenter.contact.SideBar;
import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.entity.Contact;
import com.jaltavel.contactcenter.entity.Contact.ContactType;
import com.jaltavel.contactcenter.entity.utils.ContactUtils;
import com.jaltavel.contactcenter.ui.activity.ContactDetailsActivity;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.jaltavel.contactcenter.ui.activity.SearchContactsActivity;
import com.jaltavel.contactcenter.ui.activity.SmsMsgsConversationsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/** Device contacts: "110" (#), 张三 (Z, three numbers), 李四 (L), and one "<letter>x" for most letters. */
	static DeviceStore deviceContacts() {
		// Contact 2 gets three phone rows with different types and formats, so it is one contact
		// with three numbers.
		DeviceStore store = DeviceStore.contacts().phone(1, "110", "110", 2)
				.phone(2, "张三", "138 0000 1234", 2).phone(2, "张三", "010-12345678", 1)
				.phone(2, "张三", "+86 21 5555 6666", 3).phone(3, "李四", "13900005678", 2);
		int id = 10;
		// 20 letters with ids 10 to 29, so "Ax" is 137000010 and "Bx" is 137000011; together with
		// the three named contacts that makes 23.
		for (char c : "ABCDEFGHIJKLMNOPRSTW".toCharArray()) {
			store.phone(id, c + "x", "1370000" + id, 2);
			id++;
		}
		return store;
	}

	/** The contacts tab's list (the dial tab has a list of the same id). */
	static ListView contactsTab(LeaderActivity leader) {
		AppHost.click(leader, R.id.rlMiddleLeftTitle);
		Host.runUntil(() -> leader.findViewById(R.id.sideBar) != null, 5000);
		// Searching from the side bar's grandparent, the tab's page, rather than from the activity
		// finds this page's lvContacts and not the Dial tab's.
		View page = (View) leader.findViewById(R.id.sideBar).getParent().getParent();
		ListView list = (ListView) page.findViewById(R.id.lvContacts);
		Host.runUntil(() -> list.getChildCount() > 0, 5000);
		return list;
	}

	/** Row texts as the list's adapter builds them: catalog letter (when shown) and name. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convert view builds every row fresh, so rows off screen are read
			// too; a row without its letter header reads as just the name, such as "Lx".
			rows.add(String.join(" ", Host.texts(list.getAdapter().getView(i, null, list))));
		}
		return rows;
	}

	@Test
	public void contactsListedByLetterSideBarJumpsAndRowOpensDetails() {
		deviceContacts();
		LeaderActivity leader = AppHost.login();
		ListView list = contactsTab(leader);

		List<String> rows = rows(list);
		// 3 named contacts plus the 20 letter contacts.
		assertEquals(23, rows.size());
		assertEquals(Arrays.asList("# 110", "A Ax", "B Bx"), rows.subList(0, 3));
		int l = rows.indexOf("L 李四");
		// "Lx" shares section L, so no letter is shown above it.
		assertEquals("Lx", rows.get(l + 1));
		assertEquals("Z 张三", rows.get(rows.size() - 1));

		// Touching M on the side bar scrolls the list to Mx and shows M in the overlay window
		SideBar sideBar = (SideBar) leader.findViewById(R.id.sideBar);
		// The bar is split into 27 equal slots, "#" then A to Z, and M is index 13, so y = 13.5 ×
		// height / 27 is the middle of M's slot; a 540-pixel bar gives y = 270.
		float y = ("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('M') + 0.5f) * sideBar.getHeight() / 27;
		sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		int m = rows.indexOf("M Mx");
		// Counting "# 110", A to K, "L 李四" and "Lx" puts "M Mx" at index 14, the position the list
		// must scroll to first.
		assertTrue(Host.runUntil(() -> list.getFirstVisiblePosition() == m, 3000));
		TextView overlay = overlay(leader, "M");
		assertNotNull(overlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// Lifting the finger hides the overlay without removing it.
		sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
		assertEquals(View.INVISIBLE, overlay.getVisibility());

		// After the jump, the first laid-out child is the Mx row.
		list.getChildAt(0).performClick();
		Host.follow();
		ContactDetailsActivity details = Host.waitFor(ContactDetailsActivity.class, 3000);
		assertTrue(Host.texts(details.getWindow().getDecorView()).contains("Mx"));
	}

	@Test
	public void detailsGroupNumbersByTypeWithCallAndMessage() {
		deviceContacts();
		LeaderActivity leader = AppHost.login();
		ListView list = contactsTab(leader);
		// The last adapter row is the Z section's contact with three numbers; clicking a freshly
		// built view of it opens its details.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		ContactDetailsActivity details = Host.waitFor(ContactDetailsActivity.class, 3000);
		Host.runUntil(() -> Host.texts(details.getWindow().getDecorView()).contains("02155556666"), 3000);

		List<String> texts = Host.texts(details.getWindow().getDecorView());
		// each number follows the name of its type (numbers as ContactUtils.extractNumber keeps them)
		assertEquals("12345678", texts.get(texts.indexOf("住宅") + 1));
		assertEquals("13800001234", texts.get(texts.indexOf("手机") + 1));
		assertEquals("02155556666", texts.get(texts.indexOf("单位") + 1));

		// The parent of the number's text view is that number's row, which holds its own ivMsg and
		// ivCall.
		View mobileRow = (View) find(details.getWindow().getDecorView(), "13800001234").getParent();
		mobileRow.findViewById(R.id.ivMsg).performClick();
		SmsMsgsConversationsActivity compose = Host.waitFor(SmsMsgsConversationsActivity.class, 3000);
		EditText recvers = (EditText) compose.findViewById(R.id.etRecvers);
		// The recipient field shows the chosen number as a single image chip.
		assertEquals(1, recvers.getText().getSpans(0, recvers.length(), ImageSpan.class).length);
		compose.finish();
		Host.follow();

		mobileRow.findViewById(R.id.ivCall).performClick();
		Host.follow();
		assertTrue(Host.sipService().getCurrentCall().getRemoteContact().contains("13800001234"));
	}

	@Test
	public void searchFiltersByNamePinyinAndNumber() {
		deviceContacts();
		LeaderActivity leader = AppHost.login();
		((View) contactsTab(leader).getParent().getParent()).findViewById(R.id.etKeyword).performClick();
		SearchContactsActivity search = Host.waitFor(SearchContactsActivity.class, 3000);
		EditText keyword = (EditText) search.findViewById(R.id.etKeyword);
		ListView list = (ListView) search.findViewById(R.id.lvContacts);

		assertEquals(0, list.getAdapter().getCount());
		keyword.setText("张");
		// Rows are read right after setText without running Host frames.
		assertEquals(Arrays.asList("Z 张三"), rows(list));
		keyword.setText("lisi");
		assertEquals(Arrays.asList("L 李四"), rows(list));
		keyword.setText("5555");
		// "5555" is the middle of the third number of the contact with three numbers.
		assertEquals(Arrays.asList("Z 张三"), rows(list));
		keyword.setText("137000010");
		// Only "Ax" has a number starting with 137000010; "Bx" ends in 11.
		assertEquals(Arrays.asList("A Ax"), rows(list));
		keyword.setText("nobody");
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void numberMatchNeedsFourTrailingDigitsOrTheWholeNumber() {
		AppHost.reset();
		Contact police = new Contact();
		police.addContactNumber(1, 2, "110");
		Contact zhang = new Contact();
		zhang.addContactNumber(2, 2, "13800001234");
		Contact four = new Contact();
		four.addContactNumber(3, 2, "5566");
		ContactsTree tree = new ContactsTree();
		tree.addContact(police);
		tree.addContact(zhang);
		tree.addContact(four);

		// Each lookup below only passes with these results: a longer number ending in 110, and a
		// shorter piece of 110, both return null.
		assertSame(police, tree.match("110"));
		assertNull(tree.match("9110"));
		assertNull(tree.match("10"));
		// A leading +86 before the whole number still finds it, but its last four digits alone do
		// not, while a four-digit stored number matches in full.
		assertSame(zhang, tree.match("+8613800001234"));
		assertSame(zhang, tree.match("13800001234"));
		assertNull(tree.match("1234"));
		assertSame(four, tree.match("5566"));
	}

	@Test
	public void reloadAndResortKeepEachContactOnceInItsLists() {
		deviceContacts();
		AppHost.login();
		ContentManager cm = ContentManager.get();
		Contact mine = new Contact();
		mine.setName("Wang");
		mine.setServerId(7);
		mine.setContactType(ContactType.REMOTE_MY);
		mine.addContactNumber(4, 2, "13300001111");
		mine.saveOrUpdate();
		// groups have no server id of their own: each is still saved
		assertNotEquals(-1, ContactUtils.parseHxGroup("g1").getId());
		assertNotEquals(-1, ContactUtils.parseHxGroup("g2").getId());

		cm.loadContacts(false);
		// 23 device contacts plus the saved Wang; the two groups are not in this list.
		assertEquals(24, cm.getAllContacts().size());
		Contact wang = cm.getMyContacts().get(0);
		cm.reSortContact(wang);
		// Resorting a contact that is already listed leaves it in the my-contacts list exactly
		// once.
		assertEquals(Arrays.asList(wang), cm.getMyContacts());

		// a renamed contact is sorted again under its new letter, once in each list
		Contact ax = ContactUtils.getByUserIdAndContactType("10", ContactType.LOCAL);
		assertEquals('A', ax.getFirstChar());
		ax.setName("Zed");
		cm.reSortContact(ax);
		assertEquals('Z', ax.getFirstChar());
		// Renaming and resorting moves the contact to Z without adding a copy, so both list sizes
		// stay the same.
		assertEquals(23, cm.getLocalContacts().size());
		assertEquals(24, cm.getAllContacts().size());
	}

	static TextView overlay(Activity activity, String letter) {
		WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
		// The shadow window manager lists the views added as windows; the side bar's letter
		// overlay is one of them.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (view instanceof TextView && letter.equals(((TextView) view).getText().toString())) {
				return (TextView) view;
			}
		}
		return null;
	}

	/**
	 * Depth-first search for a TextView whose text equals the given text exactly; returns the
	 * first match, or null.
	 */
	static TextView find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
