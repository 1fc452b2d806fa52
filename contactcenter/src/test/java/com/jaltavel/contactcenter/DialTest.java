/*
 * Checks dialing from the Dial tab. The number field filters the contacts list by name, pinyin and
 * number. A tapped match fills in its number, and the dial key starts a call through the stack
 * while CacheCallActivity shows the launch until CallActivity takes over. The second test checks
 * the toasts for an empty number, an invalid number, an inactive SIP account and a launch that
 * finds the account deleted. setActive switches the account through CallJobs and waits until the
 * logged agent's state follows.
 */
package com.jaltavel.contactcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.ui.activity.CacheCallActivity;
import com.jaltavel.contactcenter.ui.activity.CallActivity;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.jaltavel.contactcenter.ui.view.CcListView;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipProfile;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class DialTest {
	@Test
	public void typingFindsContactsAndTheDialKeyCallsThroughTheStack() {
		DeviceStore.contacts().phone(1, "张三", "13912345678", 2).phone(2, "Alice", "02187654321", 2);
		LeaderActivity leader = CallJobs.loginToDial();
		// The Dial tab's list is a CcListView; its inner ListView has header views, which are
		// skipped below.
		ListView list = ((CcListView) leader.findViewById(R.id.lvContacts)).getRefreshableView();

		// name, pinyin and number all find the contact
		CallJobs.type(leader, R.id.etNumber, "Ali");
		assertTrue(CallJobs.shows(list, "Alice"));
		// "2187" is a piece from the middle of Alice's number.
		CallJobs.type(leader, R.id.etNumber, "2187");
		assertTrue(CallJobs.shows(list, "02187654321"));
		CallJobs.type(leader, R.id.etNumber, "zhang");
		assertTrue(CallJobs.shows(list, "张三"));
		// The pinyin search keeps only the matching contact.
		assertFalse(Host.texts(list).contains("Alice"));

		// a tap on the row fills in its number; the dial key calls it through the stack
		list.getChildAt(list.getHeaderViewsCount()).performClick();
		EditText number = (EditText) leader.findViewById(R.id.etNumber);
		assertEquals("13912345678", number.getText().toString());
		AppHost.click(leader, R.id.tvDial);
		SipCallSession call = Host.sipService().getCurrentCall();
		assertTrue(call.getRemoteContact().startsWith("<sip:13912345678@"));
		assertNotNull(call.getCcCallId());
		// The number field is cleared once the call is placed.
		assertEquals("", number.getText().toString());

		// the launching screen shows number and name, and closes once the in-call screen is up
		CacheCallActivity launching = CallJobs.find(CacheCallActivity.class);
		assertEquals("13912345678", CallJobs.text(launching, R.id.tvNumber));
		assertEquals("张三", CallJobs.text(launching, R.id.tvName));
		assertTrue(Host.runUntil(() -> launching.isDestroyed(), 20000));
		assertTrue(Host.top() instanceof CallActivity);
	}

	@Test
	public void badNumbersAnUnregisteredAccountAndAFailedLaunchAreTold() {
		LeaderActivity leader = CallJobs.loginToDial();
		AppHost.click(leader, R.id.tvDial);
		assertEquals(leader.getString(R.string.warning_number_is_null), ShadowToast.getTextOfLatestToast());
		CallJobs.type(leader, R.id.etNumber, "abc");
		AppHost.click(leader, R.id.tvDial);
		assertEquals(leader.getString(R.string.warning_invalid_number), ShadowToast.getTextOfLatestToast());

		// the stack's account is no longer registered
		Uri account = ContentUris.withAppendedId(SipProfile.ACCOUNT_URI, Agent.getLoggedAgent().getSipProfileId());
		setActive(false);
		CallJobs.type(leader, R.id.etNumber, "10086");
		AppHost.click(leader, R.id.tvDial);
		assertEquals(leader.getString(R.string.warning_no_available_sip_account), ShadowToast.getTextOfLatestToast());
		assertNull(Host.sipService().getCurrentCall());

		// registered again, but the stack has lost the account: the launching screen gives up
		setActive(true);
		leader.getContentResolver().delete(account, null, null);
		// The refused dial left 10086 in the field, so the dial key tries that number again.
		AppHost.click(leader, R.id.tvDial);
		CacheCallActivity launching = CallJobs.find(CacheCallActivity.class);
		assertEquals("10086", CallJobs.text(launching, R.id.tvNumber));
		// Idles the main looper for the launching screen's timeout so that it gives up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CacheCallActivity.FINISH_ON_RECEIVED_NOTHING));
		Host.follow();
		assertTrue(launching.isDestroyed());
		assertEquals(leader.getString(R.string.call_launch_failed), ShadowToast.getTextOfLatestToast());
		assertNull(Host.sipService().getCurrentCall());
	}

	private static void setActive(boolean active) {
		CallJobs.sipAccountActive(active);
		Agent.SipState state = active ? Agent.SipState.ACTIVE : Agent.SipState.INACTIVE;
		// The agent's state follows the account change only after frames run, so this waits up to
		// 20 seconds.
		assertTrue(Host.runUntil(() -> Agent.getLoggedAgent().getSipState() == state, 20000));
	}
}
